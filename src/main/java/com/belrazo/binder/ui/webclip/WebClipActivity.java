/*
 * Lets the user type an address. The Clip button adds a scheme if needed, checks the address and
 * starts ClipTask, which downloads the page into the cache folder. onPostExecute hands the file,
 * or null, to onClipped on the main thread. onClipped either uploads the file to the binder
 * through WebNotePresenter or returns it as the activity result. The task field is the only guard
 * against a second download starting while one is running.
 */
package com.belrazo.binder.ui.webclip;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webnote.WebNotePresenter;
import com.belrazo.binder.ui.webnote.WebNotePresenterImpl;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.parceler.Parcels;

/**
 * Clips a web page (activity code 9, started by WebClipper). The page at the address entered is
 * saved as an HTML file. Started for a binder ("UserBinderVO", "BinderFolderVO") the clip is
 * added to it as a web file; started for a result it comes back as "web_clip_path", or, when the
 * page could not be fetched, as the address alone ("web_url").
 */
public class WebClipActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = WebClipActivity.class.getSimpleName();

    private EditText urlView;
    private View progress;
    /**
     * Set while a download runs and cleared in onClipped, so it is non-null exactly while a clip
     * is in flight.
     */
    private ClipTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_clip);
        ActionBarView actionBar = (ActionBarView) findViewById(R.id.action_bar);
        actionBar.setTitle(R.string.Web_Page);
        actionBar.setBackButton(R.string.Cancel);
        actionBar.setRightText(R.string.Clip);
        actionBar.showRightFlipper();
        // One listener serves both buttons of the bar; onClick tells them apart by view id.
        actionBar.setOnClickListener(this);
        urlView = (EditText) findViewById(R.id.et_url);
        progress = findViewById(R.id.pb_loading);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) makes isCancelled stop the copy loop. AsyncTask then does not call
        // onPostExecute, so onClipped never runs on a destroyed activity.
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            finish();
        } else if (id == R.id.btn_right_text && task == null) {
            String url = urlView.getText().toString().trim();
            if (!TextUtils.isEmpty(url) && !url.contains("://")) {
                url = "http://" + url;
            }
            // An address that does not match shows a toast and leaves the screen as it is, with no
            // task started.
            if (!Patterns.WEB_URL.matcher(url).matches()) {
                ActivityUtils.showToast(this, R.string.URL);
                return;
            }
            progress.setVisibility(View.VISIBLE);
            task = new ClipTask(url);
            task.execute();
        }
    }

    private void onClipped(String url, File clip) {
        task = null;
        progress.setVisibility(View.GONE);
        Intent intent = getIntent();
        // Whether a UserBinderVO extra is present decides the mode: upload to that binder, or
        // return a result.
        UserBinderVO binderVO = intent.hasExtra("UserBinderVO")
                ? (UserBinderVO) Parcels.unwrap(intent.getParcelableExtra("UserBinderVO")) : null;
        if (binderVO != null) {
            // In binder mode, a failure keeps the activity open with a toast. Because task is
            // already null, the user can press Clip again.
            if (clip == null) {
                ActivityUtils.showToast(this, R.string.Something_went_wrong_Please_try_again);
                return;
            }
            // The folder is optional; without the extra, null is passed on as the folder.
            BinderFolderVO folderVO = intent.hasExtra("BinderFolderVO")
                    ? (BinderFolderVO) Parcels.unwrap(intent.getParcelableExtra("BinderFolderVO")) : null;
            WebNotePresenter uploader = new WebNotePresenterImpl();
            uploader.initialize(binderVO.toEntity());
            // The upload is named after the page's host; the other arguments are passed exactly as
            // shown.
            uploader.uploadImage(folderVO != null ? folderVO.toEntity() : null, clip.getAbsolutePath(),
                    getClipName(url), 0, 0, null);
            // Finishes right after starting the upload, without waiting for it to complete.
            finish();
        } else {
            // The result keeps the action of the intent that started this activity.
            Intent data = new Intent(intent.getAction());
            if (clip != null) {
                data.putExtra("web_clip_path", clip.getAbsolutePath());
            } else {
                data.putExtra("web_url", url);
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private static String getClipName(String url) {
        String host = android.net.Uri.parse(url).getHost();
        return TextUtils.isEmpty(host) ? url : host;
    }

    /**
     * Fetches the page into the cache folder; null when it cannot be had.
     */
    private class ClipTask extends AsyncTask<Void, Void, File> {
        private final String url;

        ClipTask(String url) {
            this.url = url;
        }

        @Override
        protected File doInBackground(Void... params) {
            File dir = new File(getCacheDir(), "webclip");
            // A random name per clip means clips never overwrite each other.
            File file = new File(dir, UUID.randomUUID().toString() + ".html");
            HttpURLConnection connection = null;
            try {
                // Goes on if the folder already exists or is created; otherwise the clip fails
                // with null.
                if (!dir.exists() && !dir.mkdirs()) {
                    return null;
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting and each read may take up to 15 seconds. A timeout throws, and the
                // catch below turns it into null.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Both streams close before the method returns. An HTTP error status makes
                // getInputStream throw, so no file is returned for it.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Copies 8 KB at a time until the stream ends, signalled by -1, or the task is
                    // cancelled.
                    while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                        out.write(buffer, 0, n);
                    }
                }
                return file;
            } catch (Exception e) {
                Log.w(TAG, "clip failed: {}", e.getMessage());
                return null;
            } finally {
                // The connection is released on every path; it is still null when the folder could
                // not be created.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // Runs on the main thread, so onClipped can update views and finish the activity.
            onClipped(url, file);
        }
    }
}
