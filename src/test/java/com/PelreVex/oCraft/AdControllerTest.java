/*
 * Checks where the banner from AdController lands in the view tree, which request it loads and how
 * disable hides it. AdController is driven through static calls and its adView field is read
 * directly. Each test therefore starts an activity, calls initialize and then createBanner, and
 * idles the main looper so the posted view work runs.
 */
package com.PelreVex.oCraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    @Test
    public void bannerForItsUnitIsAddedOverTheGameAtTheTop() {
        final Activity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        AdController.initialize("unit-1");
        AdController.createBanner("device-1");
        // Without idling the paused main looper the posted work never runs, and adView would still
        // have no parent.
        shadowOf(Looper.getMainLooper()).idle();

        // The banner is expected inside a LinearLayout that is itself added to the activity's
        // content frame, over the game's own view.
        final LinearLayout layout = (LinearLayout) AdController.adView.getParent();
        assertSame(activity.findViewById(android.R.id.content), layout.getParent());
        // Masking keeps only the vertical part of the gravity, so a horizontal setting such as
        // CENTER_HORIZONTAL doesn't affect the check.
        assertEquals(Gravity.TOP, layout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(0, AdController.adView.getTop());
        assertEquals(View.VISIBLE, AdController.adView.getVisibility());
        assertEquals("loading unit-1, test devices [device-1]", lastAdsLog());
    }

    @Test
    public void bannerWithoutTestDeviceHidesOnDisable() {
        Robolectric.buildActivity(SimpleActivity.class).setup().get();
        AdController.initialize("unit-2");
        AdController.createBanner(null);
        shadowOf(Looper.getMainLooper()).idle();
        // A null device id is expected to add no test device, so the logged set prints as "[]".
        assertEquals("loading unit-2, test devices []", lastAdsLog());

        AdController.disable();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stopped loading unit-2", lastAdsLog());
        // INVISIBLE keeps the banner in the layout with its space; the test expects disable to
        // hide it this way rather than remove it.
        assertEquals(View.INVISIBLE, AdController.adView.getVisibility());
    }

    private static String lastAdsLog() {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
        // Throws IndexOutOfBoundsException if nothing was logged under "Ads".
        return logs.get(logs.size() - 1).msg;
    }
}
