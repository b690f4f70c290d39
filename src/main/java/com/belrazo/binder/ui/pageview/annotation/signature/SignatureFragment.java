/*
 * Provides a finger-drawn signature pad inside a screen whose action bar offers Cancel and Done.
 * The PadView collects the strokes. On Done, a pad that is not empty is rendered to a bitmap,
 * written as signature.png in the app's files directory, and its path is stored in the preferences
 * before the activity finishes with RESULT_OK. Clear empties the pad, and Cancel finishes without
 * storing anything.
 */
package com.belrazo.binder.ui.pageview.annotation.signature;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the user's signature (AbsMeetFragment.pickSignature, request 202). Done saves it as a PNG
 * and keeps its path under "KEY_SIGNATURE_PATH", where the annotation tools read it.
 */
public class SignatureFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {
    private static final String TAG = SignatureFragment.class.getSimpleName();

    private PadView padView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_signature, container, false);
        // The pad is built in code and fills the signature_pad frame of the inflated layout.
        padView = new PadView(getActivity());
        ((FrameLayout) rootView.findViewById(R.id.signature_pad)).addView(padView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the clear button is registered here. The left and right action-bar ids are handled
        // by the same onClick.
        rootView.findViewById(R.id.btn_clear).setOnClickListener(this);
        return rootView;
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Signature);
                actionbar.setBackButton(R.string.Cancel);
                actionbar.setRightText(R.string.Done);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_clear) {
            padView.clear();
        } else if (id == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_right_text) {
            // Done on an empty pad does nothing and leaves the screen open.
            if (padView.isEmpty()) {
                return;
            }
            // save recycles the bitmap, so it cannot be used after this call.
            String path = save(padView.toBitmap());
            if (path == null) {
                ActivityUtils.showToast(getActivity(), R.string.Something_went_wrong_Please_try_again);
                return;
            }
            // The path is stored only after a successful write. Every save goes to the same file,
            // so a new signature replaces the old one.
            PrefUtils.putString("KEY_SIGNATURE_PATH", path);
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, null);
        }
    }

    /**
     * Returns the absolute path of the written file, or null if opening or writing throws an
     * IOException. The bitmap is recycled in every case.
     */
    private String save(Bitmap bitmap) {
        File file = new File(getActivity().getFilesDir(), "signature.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "save(), {}", e.getMessage());
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Keeps the strokes drawn with a finger
     */
    private static class PadView extends View {
        /**
         * One path holds every stroke. Each touch-down starts a new sub-path within it.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Becomes false on the first touch-down, even for a tap with no movement.
         */
        private boolean empty = true;

        PadView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // A 6 dp line scaled by screen density, which gives 12 px at density 2.
            paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Up and other actions add nothing to the path, but they still cause a redraw.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    empty = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    break;
            }
            invalidate();
            // Returning true on ACTION_DOWN is what makes the view receive the following move
            // events.
            return true;
        }

        void clear() {
            // Clears every stroke and marks the pad empty again, so Done will do nothing until the
            // user draws.
            path.reset();
            empty = true;
            invalidate();
        }

        boolean isEmpty() {
            return empty;
        }

        Bitmap toBitmap() {
            // At least 1×1 px, so a pad that has not been laid out still yields a valid bitmap.
            // The view draws itself, strokes included, at its own size.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
