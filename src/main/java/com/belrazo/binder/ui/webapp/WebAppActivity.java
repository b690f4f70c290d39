/*
 * Hosts up to three web-app fragments, one per launch type, in a single container and switches
 * between them as intents arrive. The static start methods pack url, title, from and an integer
 * type into the intent; handleIntent validates them, picks or creates the fragment for that type,
 * attaches a fresh presenter and shows it. Type 10 is a plain non-internal page, 20 an internal
 * page in the action-bar fragment, and 30 an internal page whose close returns to the type-20
 * fragment. Fragments are tagged with their type number so they can be found again after
 * recreation.
 */
package com.belrazo.binder.ui.webapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.subscription.ProfileBoundBase;
import com.belrazo.subscription.SubscriptionHub;
import com.belrazo.util.Log;

/**
 * <p>
 * This is an activity wrapper to be able to start a Web-App fragment.
 */
public class WebAppActivity extends BaseActivity {
    private static final String TAG = WebAppActivity.class.getSimpleName();

    /**
     * One cached fragment per type; each is created on first use and reused by later intents of
     * the same type.
     */
    private WebAppFragment webAppFragment;
    private WebAppFragment actionBarFragment;
    private WebAppFragment embeddedFragment;

    public WebAppActivity() { }

    public static void startApp(Context ctx, String url, String from, String title) {
        Intent intent = new Intent(ctx, WebAppActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("from", from);
        // Type 10 selects a plain WebAppFragment with a non-internal presenter.
        intent.putExtra("type", 10);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void startEmbeddedApp(Context ctx, String url, String title) {
        Intent intent = new Intent(ctx, WebAppActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // An empty, non-null from makes WebAppFragment show the back control with empty text
        // rather than hide it.
        intent.putExtra("from", "");
        intent.putExtra("type", 30);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void startInternalApp(Context ctx, String url, String from, String title) {
        Intent intent = new Intent(ctx, WebAppActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("from", from);
        intent.putExtra("type", 20);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webapp);
        Log.d(TAG, "onCreate(savedInstanceState={}, intent={})...", savedInstanceState, getIntent());

        // On first creation the launch intent is read. After recreation the retained fragments
        // already exist, so they are only looked up by their type tags.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            handleIntent(intent);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            webAppFragment = (WebAppFragment) fm.findFragmentByTag(String.valueOf(10));
            actionBarFragment = (WebAppFragment) fm.findFragmentByTag(String.valueOf(20));
            embeddedFragment = (WebAppFragment) fm.findFragmentByTag(String.valueOf(30));
            // The listeners are fields of this activity instance, so restored fragments need the
            // new instance's listeners to finish or switch screens.
            if (webAppFragment != null) {
                webAppFragment.setListener(finishListener);
            }
            if (actionBarFragment != null) {
                actionBarFragment.setListener(finishListener);
            }
            if (embeddedFragment != null) {
                embeddedFragment.setListener(backListener);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent...");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            String from = intent.getStringExtra("from");
            // A missing type defaults to 10; an empty url or title finishes the activity without
            // showing anything.
            int type = intent.getIntExtra("type", 10);
            if (TextUtils.isEmpty(url)) {
                Log.e(TAG, "handleIntent failed: invalid url({})", url);
                finish();
            } else if (TextUtils.isEmpty(title)) {
                Log.e(TAG, "handleIntent failed: invalid title({})", title);
                finish();
            } else {
                boolean isInternalUrl;
                ProfileBoundBase webAppManager;
                WebAppFragment newF;
                FragmentManager fm = getSupportFragmentManager();
                switch (type) {
                    case 10:
                        if (webAppFragment == null) {
                            webAppFragment = new WebAppFragment();
                            webAppFragment.setListener(finishListener);
                        }
                        newF = webAppFragment;
                        isInternalUrl = false;
                        // Type 10 takes credentials from the feature object while 20 and 30 use
                        // the manager; only internal types send those credentials as cookies.
                        webAppManager = SubscriptionHub.getInstance().getFeature();
                        break;
                    case 20:
                        if (actionBarFragment == null) {
                            actionBarFragment = new ActionBarWebAppFragment();
                            actionBarFragment.setListener(finishListener);
                        }
                        newF = actionBarFragment;
                        isInternalUrl = true;
                        webAppManager = SubscriptionHub.getInstance().getManager();
                        break;
                    case 30:
                        if (embeddedFragment == null) {
                            embeddedFragment = new WebAppFragment();
                            embeddedFragment.setListener(backListener);
                        }
                        newF = embeddedFragment;
                        isInternalUrl = true;
                        webAppManager = SubscriptionHub.getInstance().getManager();
                        break;
                    default:
                        Log.e(TAG, "handleIntent failed: invalid type({})", type);
                        finish();
                        return;
                }
                Log.d(TAG, "handleIntent(url={}, title={}, from={})...", url, title, from);
                WebAppContract.ViewData viewData = new WebAppContract.ViewData(
                        isInternalUrl, url, title, from);
                // A new presenter replaces the fragment's previous one on every intent, so a
                // reused fragment picks up the new url, title and from.
                WebAppPresenter p = new WebAppPresenter(viewData, webAppManager);
                p.attachView(newF);

                // Whatever fragment currently occupies the container, possibly the same one being
                // reused.
                WebAppFragment oldF = (WebAppFragment) fm.findFragmentById(R.id.webapp_content);
                FragmentTransaction ft = fm.beginTransaction();
                if (!newF.isAdded()) {
                    // The tag is the type number, matching the lookups in onCreate.
                    ft.add(R.id.webapp_content, newF, String.valueOf(type));
                }
                // A fragment already on screen will not rerun onViewCreated, so its page is
                // reloaded from the new presenter. Otherwise the previous fragment is hidden,
                // keeping its WebView state.
                if (oldF == newF) {
                    newF.reload();
                } else if (oldF != null) {
                    ft.hide(oldF).show(newF);
                }
                ft.commit();
            }
        } else {
            Log.e(TAG, "handleIntent failed: no intent!");
            finish();
        }
    }

    /**
     * Closes the whole activity; used by types 10 and 20.
     */
    private final WebAppFragment.Listener finishListener = new WebAppFragment.Listener() {
        @Override
        public void onClose() { finish(); }
    };

    private final WebAppFragment.Listener backListener = new WebAppFragment.Listener() {
        @Override
        public void onClose() {
            // Closing the embedded page removes it, which destroys its WebView, and returns to the
            // action-bar fragment if one exists; with none, the activity finishes.
            FragmentManager fm = getSupportFragmentManager();
            if (actionBarFragment == null) {
                finish();
            } else {
                fm.beginTransaction()
                        .remove(embeddedFragment)
                        .show(actionBarFragment)
                        .commit();
            }
        }
    };
}
