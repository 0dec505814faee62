/*
 * Checks, under Robolectric, that both game activities register themselves as Unity's current
 * activity, report the device's language from the configured qualifiers, and pass activity results
 * on. A result goes to the Facebook session when one is active, and to billing as a failed
 * purchase. Each test runs the activity's whole start-up through setup() before asserting
 * anything.
 */
package com.PelreVex.oCraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Test
    @Config(qualifiers = "de")
    public void launcherStartsNativeActivityWithDeviceLanguage() {
        final Application application = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the merged manifest, so this assertion fails if the
        // launcher category moves to another activity.
        final Intent launch = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        assertEquals(NativeActivity.class.getName(), launch.getComponent().getClassName());

        final NativeActivity activity =
                Robolectric.buildActivity(NativeActivity.class, launch).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        // The "de" qualifier in @Config sets the configuration locale, so getLocale is expected to
        // return just the language code.
        assertEquals("de", activity.getLocale());
        assertEquals("com.PelreVex.oCraft", activity.getPackageName());
    }

    @Test
    @Config(qualifiers = "fr")
    public void simpleActivityStartsWithDeviceLanguage() {
        final SimpleActivity activity = Robolectric.buildActivity(SimpleActivity.class).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("fr", activity.getLocale());
    }

    @Test
    public void activityResultReachesActiveSessionAndBilling() {
        // Both variants go through the same sequence, and ShadowLog.reset at the top of each pass
        // keeps the first variant's entries out of the second pass's counts.
        for (Class<? extends Activity> type : Arrays.asList(NativeActivity.class, SimpleActivity.class)) {
            ShadowLog.reset();
            final Activity activity = Robolectric.buildActivity(type).setup().get();
            shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK, new Intent());
            shadowOf(Looper.getMainLooper()).idle();
            // No session is active yet, so this result is expected to leave no "Session" entry at
            // all.
            assertTrue(ShadowLog.getLogsForTag("Session").isEmpty());

            Session.setActiveSession(new Session());
            try {
                shadowOf(activity).callOnActivityResult(7755101, Activity.RESULT_CANCELED, null);
                shadowOf(Looper.getMainLooper()).idle();
            } finally {
                // The active session is static, so it is cleared in finally to keep it out of the
                // next pass and later tests, even if the call throws.
                Session.setActiveSession(null);
            }
            final List<ShadowLog.LogItem> session = ShadowLog.getLogsForTag("Session");
            assertEquals(1, session.size());
            // The prefix is built from the activity's simple name, e.g. "SimpleActivity result:
            // request 7755101, result 0", since RESULT_CANCELED is 0.
            assertTrue(session.get(0).msg.startsWith(
                    type.getSimpleName() + " result: request 7755101, result 0"));
            final List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
            // The cancelled result with this request code is expected to reach billing and come
            // out as a false buy result; the last "Unity" entry is read so earlier messages don't
            // matter.
            assertEquals("Main Model.OnBillingBuyResult: false", unity.get(unity.size() - 1).msg);
        }
    }
}
