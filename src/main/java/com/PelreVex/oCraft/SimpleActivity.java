/*
 * Plain Unity player activity with one BillingController and the device language code stored at
 * creation. Activity results are posted to the UI thread, for the active Facebook session when one
 * exists and always for the billing controller. Destroying the activity unbinds the controller.
 */
package com.PelreVex.oCraft;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;

public class SimpleActivity extends com.unity3d.player.UnityPlayerActivity {

    /**
     * Exposed publicly for other code to reach; the controller binds only when its initialize is
     * called.
     */
    public final BillingController billingController = new BillingController(this);
    public String locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force the AsyncTask class to load early
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            Log.i("unity/oCraft", "Can't load AsyncTask");
        }

        // Stores just the language code, for example "de" for a German locale, which getLocale
        // returns.
        locale = getResources().getConfiguration().locale.getLanguage();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Session session = Session.getActiveSession();
        if (session != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    session.onActivityResult(SimpleActivity.this, requestCode, resultCode, data);
                }
            });
        }
        // Each result is passed on, since the billing controller itself ignores request codes
        // other than its purchase code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billingController.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the billing service binding tied to this activity.
        billingController.unbind();
    }

    public String getLocale() {
        return locale;
    }
}
