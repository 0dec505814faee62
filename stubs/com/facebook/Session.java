/*
 * Stand-in for the Facebook SDK's login Session; Facebook's sign-in is not here. The host's part makes
 * a session active, and the session logs each activity result that it receives (tag "Session").
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Session {

    private static Session activeSession;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i("Session", activity.getClass().getSimpleName() + " result: request " + requestCode
                + ", result " + resultCode + ", " + data);
    }
}
