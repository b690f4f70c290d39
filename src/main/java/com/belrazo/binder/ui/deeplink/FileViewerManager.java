package com.belrazo.binder.ui.deeplink;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.files.ItemListProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The share sheet for a file, page, folder or resource: the caller resets it, sets the activity
 * and what is shared, and shows it with the link. The sheet offers to send the link with
 * another app, to copy it, or to open it.
 */
public class FileViewerManager {
    private static FileViewerManager instance;

    private Activity activity;
    private Object entity;
    private Resource resource;
    private ItemListProvider listProvider;
    private String url;

    private FileViewerManager() {
    }

    public static synchronized FileViewerManager getInstance() {
        if (instance == null) {
            instance = new FileViewerManager();
        }
        return instance;
    }

    /**
     * Forgets what was set for the last share.
     */
    public void reset() {
        activity = null;
        entity = null;
        resource = null;
        listProvider = null;
        url = null;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The file, page or folder shared, or a list of them.
     */
    public void setEntity(Object entity) {
        this.entity = entity;
    }

    /**
     * The resource shared instead of the entity's own, e.g. the PDF of a signed file.
     */
    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * Lists the annotations of the shared pages.
     */
    public void setListProvider(ItemListProvider provider) {
        this.listProvider = provider;
    }

    /**
     * Shows the sheet for the link.
     *
     * @param multiple       whether several pages or files are shared
     * @param hasAnnotations whether the pages carry annotations
     * @param source         where the share started (1 page, 2 feed, 3 file)
     */
    public void show(boolean multiple, boolean hasAnnotations, String url, int source) {
        show(url, source);
    }

    /**
     * Shows the sheet for the link set before.
     */
    public void show() {
        show(url, 0);
    }

    public void show(String url, int source) {
        this.url = url;
        final Activity host = activity;
        if (host == null || host.isFinishing() || TextUtils.isEmpty(url)) {
            return;
        }
        final String link = url;
        final List<Runnable> actions = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        labels.add(host.getText(R.string.Share));
        actions.add(new Runnable() {
            @Override
            public void run() {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, link);
                host.startActivity(Intent.createChooser(send, host.getText(R.string.Share)));
            }
        });
        labels.add(host.getText(R.string.Copy));
        actions.add(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, link));
                }
            }
        });
        labels.add(host.getText(R.string.Open_in));
        actions.add(new Runnable() {
            @Override
            public void run() {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                host.startActivity(Intent.createChooser(view, host.getText(R.string.Open_in)));
            }
        });
        new AlertDialog.Builder(host)
                .setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        actions.get(which).run();
                    }
                })
                .show();
    }
}
