/*
 * Walks the game through one run, with all output on the console. It registers a BillingStore for
 * the billing bind intent, starts both activity variants, shows and hides a banner, and then
 * connects billing, lists items, buys and consumes. Last, it passes a result to a Facebook session
 * and destroys the activity. The steps share one NativeActivity, one store and static state such
 * as UnityPlayer.currentActivity and the active session, so their order matters: the store is
 * registered before any activity starts, and billing calls come after initialize. Nothing is
 * asserted.
 */
package com.PelreVex.oCraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.facebook.Session;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * The start: Android launches the game as its manifest says, then this plays Unity's part (and the store's
 * and Android's where a job needs them), once for each job. What Unity receives is logged under "Unity".
 * Run by the README's start command; surefire's own run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Sending ShadowLog to stdout prints every log entry, including the "Unity", "Ads" and
        // "Session" tags, under the step headings.
        ShadowLog.stream = System.out;
        final Application application = RuntimeEnvironment.getApplication();

        // The store's billing service, registered as Android's service manager would.
        final Map<String, String> catalogue = new LinkedHashMap<String, String>();
        catalogue.put("gems_100", "$0.99");
        catalogue.put("gems_500", "$3.99");
        final BillingStore store = new BillingStore(application, catalogue);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);

        // The Java variant starts first, so the launcher's NativeActivity is the one left as
        // UnityPlayer.currentActivity for the steps after it; the step numbers are labels, not the
        // order.
        step("2. start the game, Java variant");
        final SimpleActivity simple = Robolectric.buildActivity(SimpleActivity.class).setup().get();
        System.out.println("current activity " + UnityPlayer.currentActivity + ", locale " + simple.getLocale());

        step("1. start the game, Native variant: Android launches the manifest's launcher");
        final Intent launch = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        final NativeActivity activity = (NativeActivity) controller.setup().get();
        System.out.println("current activity " + UnityPlayer.currentActivity + ", locale " + activity.getLocale());

        step("3. show a banner ad");
        AdController.initialize("ca-app-pub-0000000000000000/1111111111");
        AdController.createBanner("TEST_DEVICE_ID");
        idle();
        // AdView measures 320x50 dp scaled by the display density and rounded, e.g. 640x100 px at
        // density 2.0.
        System.out.println("banner " + AdController.adView.getWidth() + "x" + AdController.adView.getHeight()
                + " px at the top of " + AdController.adView.getParent());

        step("4. hide the banner");
        AdController.disable();
        idle();
        // Printed as the int constant: View.INVISIBLE is 4 and View.VISIBLE is 0.
        System.out.println("banner visibility " + AdController.adView.getVisibility());

        step("5. connect to billing");
        activity.billingController.initialize();
        idle();
        System.out.println("billing ready: " + activity.billingController.isReady());

        step("6. list the items");
        // "unknown" is not in the catalogue, so the store's getSkuDetails leaves it out of
        // DETAILS_LIST.
        activity.billingController.requestItems("gems_100,gems_500,unknown");
        awaitUi();

        step("7. buy an item (the store answers unpaid)");
        activity.billingController.buyItem("gems_100");
        idle();
        // This store doesn't pay, so finishPurchase returns RESULT_CANCELED with null data, which
        // is then handed to the activity as the purchase screen's result.
        final ActivityResult result = store.finishPurchase();
        shadowOf(activity).callOnActivityResult(7755101, result.getResultCode(), result.getResultData());
        idle();

        step("8. consume an item (the store finds nothing to consume)");
        // The store's owned map has no such token, so consumePurchase answers code 8.
        activity.billingController.consumeItem("gems_100", "token-never-issued");
        idle();

        step("9. hand a Facebook login result on");
        // With a session active, the result is expected to be logged under "Session".
        Session.setActiveSession(new Session());
        shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK, new Intent());
        idle();

        step("the game closes: billing unbinds");
        controller.pause().stop().destroy();
        // Only the NativeActivity's billing was initialized and bound, so one unbound connection
        // is expected.
        System.out.println("unbound connections: " + shadowOf(application).getUnboundServiceConnections().size());
    }

    private static void step(String job) {
        // The blank line followed by the heading groups each step's log entries under it.
        System.out.println();
        System.out.println("== " + job);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an answer that a background thread posts to the UI thread. */
    private static void awaitUi() {
        ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(5000);
        // poll waits at most 5000 ms, so a missing answer can't hang the run; idle then runs
        // whatever is queued.
        idle();
    }
}
