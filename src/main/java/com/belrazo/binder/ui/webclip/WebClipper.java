/*
 * Builds the intent that opens the activity ActivityNavigator returns for 9, in one of two ways.
 * The binder form wraps the binder and the optional folder as Parceler value objects and starts it
 * as a new task from the application context, so no result comes back. The fragment form passes
 * only an intent action and starts it for a result, which arrives in that fragment's
 * onActivityResult with the given request code.
 */
package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

/**
 * Starts the web clipper (WebClipActivity, code 9): into a binder and folder, or for a result
 * that the flow or meet screen takes ("action").
 */
public class WebClipper {

    private WebClipper() {
    }

    /**
     * Clips a page into the binder, in folder when there is one.
     */
    public static void startWebClip(Board binder, Folder2 folder) {
        // The context is the application context rather than an activity, which is why the intent
        // needs FLAG_ACTIVITY_NEW_TASK before it is started.
        Context context = BinderAppDelegate.getContext();
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(9));
        UserBinderVO binderVO = new UserBinderVO();
        // Entities are copied into value objects because the extras are carried as Parceler
        // wrappers.
        binderVO.fromEntity(binder);
        intent.putExtra("UserBinderVO", Parcels.wrap(binderVO));
        // With no folder, the "BinderFolderVO" extra is simply absent, so the receiving activity
        // must handle its absence.
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.fromEntity(folder);
            intent.putExtra("BinderFolderVO", Parcels.wrap(folderVO));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Clips a page for fragment, which gets "web_clip_path" (or only "web_url") back.
     */
    public static void startWebClip(Fragment fragment, int requestCode, String action) {
        // No extras are set here; the intent action alone tells the clip screen which caller it
        // serves.
        Intent intent = new Intent(fragment.getContext(), ActivityNavigator.getActivityClass(9));
        intent.setAction(action);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the fragment form of startWebClip.
     */
    public static void startClipper(Fragment fragment, int requestCode, String action) {
        startWebClip(fragment, requestCode, action);
    }
}
