/*
 * Shows a cover picker with three sources: a grid of built-in raw image covers, a page chosen from
 * another binder, or a photo from the gallery. All three report back to the target fragment rather
 * than to this one, under request codes 103, 102 and 101. The built-in covers are resolved once
 * into a static name-to-resource map, which every later instance reuses. For a tapped tile, the
 * tag holds the cover name, which leads to the map lookup, then a file copy, then a direct
 * onActivityResult call on the target. A gallery pick may first need a storage permission request,
 * and on grant the same pick method runs again.
 */
package com.belrazo.binder.ui.timeline.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoverChooseFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {

    private static final String TAG = CoverChooseFragment.class.getSimpleName();
    /**
     * Static, so the map outlives any one fragment and is filled only while empty. LinkedHashMap
     * keeps the order of coverNames, which is the order the tiles are added to the grid.
     */
    public static Map<String, Integer> coverResIds = new LinkedHashMap<>();

    private static final String[] coverNames = new String[]{
            // Only built-in covers
            "binder_cover_group1",
            "binder_cover_educations1",
            "binder_cover_educations2",
            "binder_cover_educations3",
            "binder_cover_educations4",
            "binder_cover_educations5",
            "binder_cover_educations6",
            "binder_cover_projects1",
            "binder_cover_projects2",
            "binder_cover_projects3",
            "binder_cover_sales1",
            "binder_cover_sales2",
            "binder_cover_sales3",
            "binder_cover_marketing1",
            "binder_cover_marketing2",
            "binder_cover_marketing3",
            "binder_cover_marketing4",
            "binder_cover_marketing5",
            "binder_cover_marketing6",
            "binder_cover_constructions1",
            "binder_cover_constructions2",
            "binder_cover_constructions3",
            "binder_cover_geo1",
            "binder_cover_geo2",
            "binder_cover_geo3",
    };

    /**
     * Resolves each name to a raw resource id through getIdentifier. That call returns 0 for a
     * name with no matching resource, and such a 0 is stored like any other id.
     */
    private void loadCoverResources() {
        for (int i = 0; i < coverNames.length; i++) {
            coverResIds.put(coverNames[i], getResources().getIdentifier(coverNames[i], "raw", getContext().getPackageName()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choose_cover, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View vChooseFromBinders = view.findViewById(R.id.layout_choose_from_binder);
        vChooseFromBinders.setOnClickListener(this);
        View vChooseFromPhotos = view.findViewById(R.id.layout_choose_from_photos);
        vChooseFromPhotos.setOnClickListener(this);

        List<ImageView> imageViewList = new ArrayList<>();
        final ViewGroup flCovers = (ViewGroup) view.findViewById(R.id.fl_cover_templates);

        // Only the first fragment to reach here fills the map; later instances skip the lookup and
        // reuse the stored ids.
        if (coverResIds.isEmpty()) {
            loadCoverResources();
        }


        // Every tile is a square of 88 dp converted to pixels, used for both width and height.
        int size = ActivityUtils.dpToPx(getContext(), 88);

        Set<String> keys = coverResIds.keySet();
        for (String key : keys) {
            ImageView img = new ImageView(getContext());
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set below is the only link from a clicked view back to its cover
                    // name, so the tag and the map keys must stay in step.
                    String name = (String) v.getTag();
                    if (name != null && coverResIds.containsKey(name)) {
                        Fragment target = getTargetFragment();
                        if (target != null) {
                            Intent intent = new Intent();
                            Integer resId = coverResIds.get(name);
                            // Copies the raw image into a "cover_images" file named after the
                            // cover, for example binder_cover_geo1.png. The file path, not the
                            // resource id, is what the target receives.
                            String path = KeyboardUtils.copyRawResourceToFile(BinderAppDelegate.getContext(), resId
                                    , String.format("%s.png", name), "cover_images");
                            // An empty path from the copy means nothing is delivered, so the
                            // target sees no result at all.
                            if (!TextUtils.isEmpty(path)) {
                                intent.setData(Uri.parse(path));
                                // The target's onActivityResult is called directly with code 103
                                // and RESULT_OK, so the target handles a built-in cover the same
                                // way it handles an activity result.
                                getTargetFragment().onActivityResult(103,
                                        Activity.RESULT_OK, intent);
                            }
                        }
                    }
                }
            });
            img.setTag(key);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size, size);
            img.setLayoutParams(layoutParams);
            flCovers.addView(img);
            imageViewList.add(img);
        }
        // Images are loaded only after every tile has been added, so each view already carries its
        // tag when the loader reads it.
        loadCoverImages2(imageViewList);
    }

    /**
     * Loads each tagged view's resource id from the map, with a placeholder shown meanwhile.
     * Untagged views are skipped, and an empty list only logs an error.
     */
    private void loadCoverImages2(List<ImageView> imageViewList) {
        if (imageViewList == null || imageViewList.isEmpty()) {
            Log.e(TAG, "loadCoverImages(), no cover templates.");
            return;
        }
        for (ImageView v: imageViewList) {
            String tag = (String) v.getTag();
            if (tag != null) {
                ImageLoader.loadImageResWithPlaceholder(v, coverResIds.get(tag),
                        R.drawable.cover_image_place_holder, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back text closes the whole hosting activity, not just this fragment.
        if (id == R.id.btn_left_text) {
            ActivityUtils.closeActivity(getActivity());
        } else if (id == R.id.layout_choose_from_binder) {
            pickFromBinder();
        } else if (id == R.id.layout_choose_from_photos) {
            pickFromPhotos();
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Choose_Cover);
                actionbar.setLeftText(R.string.Back);
                actionbar.showLeftSwitcher();
            }
        };
    }

    /**
     * The arguments configure the selection screen to pick pages, in choice mode 1, with the
     * create and current binder entries hidden. The screen is started for the target fragment, so
     * code 102 is delivered there.
     */
    private void pickFromBinder() {
        Bundle args = new Bundle();
        args.putInt("page_choice_mode", 1);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putBoolean("show_pages", true);
        ActivityUtils.startFragmentForResult(getActivity(), getTargetFragment(),
                102,
                ActivityNavigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    private void pickFromPhotos() {
        // When the permission is still needed, the pick is deferred: the request goes out with
        // code 107 and this method returns, to be re-entered from onRequestPermissionsResult.
        if (KeyboardUtils.shouldRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            super.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 107);
            return;
        }

        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        // Started from the target fragment, so the chosen image arrives there under code 101.
        getTargetFragment().startActivityForResult(i, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 107:
                // Only a grant of the first requested permission retries the pick. A denial, an
                // empty result or any other code does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromPhotos();
                }
                break;
            default:
                break;
        }
    }
}
