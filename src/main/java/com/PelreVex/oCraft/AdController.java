/*
 * Shows a banner ad over the Unity view through static calls. initialize lays a full-screen
 * vertical layout on top of the activity's content and puts a banner AdView in it. createBanner
 * loads an ad into that view, and disable stops loading and hides it. All three post their work to
 * the UI thread, and initialize must run first because the other two use the adView it sets.
 */
package com.PelreVex.oCraft;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.unity3d.player.UnityPlayer;

public final class AdController {

    /**
     * Shared by all three methods; it stays null until the runnable posted by initialize has run
     * on the UI thread.
     */
    static AdView adView;

    public static void initialize(final String adUnitId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LinearLayout layout = new LinearLayout(activity);
                layout.setGravity(android.view.Gravity.TOP);
                layout.setOrientation(LinearLayout.VERTICAL);
                // addContentView adds the layout on top of the existing content instead of
                // replacing it, so the Unity view stays and the banner sits at the top.
                activity.addContentView(layout, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                adView = new AdView(activity, AdSize.BANNER, adUnitId);
                layout.addView(adView);
            }
        });
    }

    public static void createBanner(final String testId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest();
                // A null testId gives a plain request; otherwise that device id is registered as a
                // test device.
                if (testId != null) {
                    adRequest.addTestDevice(testId);
                }
                adView.loadAd(adRequest);
            }
        });
    }

    public static void disable() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.stopLoading();
                adView.setVisibility(View.INVISIBLE);
            }
        });
    }

}
