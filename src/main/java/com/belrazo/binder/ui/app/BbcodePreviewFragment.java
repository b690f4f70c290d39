/*
 * Shows content in a zoomable WebView: HTML from the "bbcode" argument if present, otherwise the
 * page at "img_url", otherwise nothing. The action bar gets a Close text button, and a click on
 * that button finishes the host activity.
 */
package com.belrazo.binder.ui.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class BbcodePreviewFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is stored in the base class's rootView field as well as returned.
        super.rootView = inflater.inflate(R.layout.fragment_bbcode_preview, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = (WebView)view.findViewById(R.id.webView);
        // Pinch zoom with the WebView's built-in zoom controls.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        String bbcode = getBbcodeArgument();
        // When both arguments are given, bbcode wins and img_url is ignored.
        if (!TextUtils.isEmpty(bbcode)) {
            // With a null base URL the WebView uses about:blank as the page origin.
            webView.loadDataWithBaseURL(null, bbcode, "text/html", "utf-8", null);
        } else {
            String url = getImgUrlArgument();
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setRightText(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the right text button, labelled Close in configure, is handled.
        if (id == R.id.btn_right_text) {
            ActivityUtils.finishActivity(this.getActivity());
        }
    }

    private String getBbcodeArgument() {
        // With no arguments bundle this gives null, which TextUtils.isEmpty treats as empty.
        return super.getArguments() == null ? null : super.getArguments().getString("bbcode");
    }

    private String getImgUrlArgument() {
        return super.getArguments() == null ? null : super.getArguments().getString("img_url");
    }
}
