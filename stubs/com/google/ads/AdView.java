/*
 * Stand-in for AdMob's old banner API (com.google.ads); the ad service is not here, so no ad is fetched.
 * Loading a request shows a plain placeholder banner of the ad's size, one solid colour, and logs
 * the ad unit and the request's test devices (tag "Ads").
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private final AdSize adSize;
    private final String adUnitId;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(255, 160, 0));
        Log.i("Ads", "loading " + adUnitId + ", test devices " + request.testDevices);
    }

    public void stopLoading() {
        Log.i("Ads", "stopped loading " + adUnitId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
    }
}
