/*
 * Drives each activity's BillingController against a BillingStore registered as the billing
 * service, and reads the answers that reach Unity from the "Unity" log. launch registers the store
 * for the bind intent before the activity starts, and connect calls initialize and idles so the
 * binding completes. buy plays the purchase screen by taking the store's result and handing it to
 * the activity. JUnit builds a new instance for each test, so each test gets fresh stores with
 * nothing owned.
 */
package com.PelreVex.oCraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingControllerTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();

    {
        // The initializer block runs among the field initializers in textual order, so the
        // catalogue is filled before either store below is constructed.
        catalogue.put("sword", "$1.00");
        catalogue.put("shield", "$2.00");
    }

    private final BillingStore unpaidStore = new BillingStore(application, catalogue);

    /** The store with a player who pays: only this test may make it so. */
    private final BillingStore paidStore = new BillingStore(application, catalogue) {
        // With paid returning true, finishPurchase records the SKU as owned under a random token
        // and returns RESULT_OK with JSON purchase data.
        @Override
        protected boolean paid() {
            return true;
        }
    };

    @Test
    public void connectsToTheStoreAndUnbindsWhenDestroyed() {
        final ActivityController<NativeActivity> controller = launch(NativeActivity.class, unpaidStore);
        final BillingController billing = controller.get().billingController;
        // Nothing is bound before initialize, so the controller must not report ready.
        assertFalse(billing.isReady());
        billing.initialize();
        idle();
        assertTrue(billing.isReady());

        controller.pause().stop().destroy();
        // Destroying the activity is expected to unbind exactly the one connection that initialize
        // bound.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }

    @Test
    public void listsTheStoresItems() {
        final BillingController billing = connect(NativeActivity.class, unpaidStore).billingController;
        billing.requestItems("sword,shield");
        awaitUi();
        // Each item reads sku:price:owned:token; the unpaid store owns nothing, so owned is false
        // and the token is empty.
        assertEquals("Main Model.OnBillingItemsResult: true;sword:$1.00:false:;shield:$2.00:false:",
                lastUnityMessage());
    }

    @Test
    public void buysAnItem() throws Exception {
        final SimpleActivity activity = connect(SimpleActivity.class, paidStore);
        final String token = token(buy(activity, paidStore, activity.billingController, "shield"));
        assertEquals("Main Model.OnBillingBuyResult: true;shield;" + token, lastUnityMessage());

        activity.billingController.requestItems("sword,shield");
        awaitUi();
        // After the purchase the store's getPurchases lists shield, so it shows as owned with its
        // token, e.g. "shield:$2.00:true:" followed by the token.
        assertEquals("Main Model.OnBillingItemsResult: true;sword:$1.00:false:;shield:$2.00:true:"
                + token, lastUnityMessage());
    }

    @Test
    public void consumesABoughtItemOnce() throws Exception {
        final NativeActivity activity = connect(NativeActivity.class, paidStore);
        final BillingController billing = activity.billingController;
        final String token = token(buy(activity, paidStore, billing, "sword"));

        billing.consumeItem("sword", token);
        idle();
        assertEquals("Main Model.OnBillingConsumeResult: true;sword", lastUnityMessage());
        // The first consume removed the token from the store's owned map, so this one gets code 8,
        // and the controller reports false with no SKU.
        billing.consumeItem("sword", token);
        idle();
        assertEquals("Main Model.OnBillingConsumeResult: false", lastUnityMessage());
    }

    @Test
    public void unpaidStoreCancelsPurchasesAndRefusesUnknownOnes() {
        final NativeActivity activity = connect(NativeActivity.class, unpaidStore);
        final BillingController billing = activity.billingController;
        buy(activity, unpaidStore, billing, "sword");
        // The unpaid store's finishPurchase returns RESULT_CANCELED with null data, which reaches
        // Unity as a false buy result.
        assertEquals("Main Model.OnBillingBuyResult: false", lastUnityMessage());

        // Reset so the next assertion sees only this step's message; otherwise the previous false
        // answer would still be the last entry and the check could pass without any new message.
        ShadowLog.reset();
        // "armour" is not in the catalogue, so getBuyIntent answers code 4 with no BUY_INTENT.
        billing.buyItem("armour");
        idle();
        assertEquals("Main Model.OnBillingBuyResult: false", lastUnityMessage());

        ShadowLog.reset();
        // RESULT_OK whose purchase data isn't JSON must still be reported as a failed buy.
        shadowOf(activity).callOnActivityResult(7755101, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        idle();
        assertEquals("Main Model.OnBillingBuyResult: false", lastUnityMessage());
    }

    @Test
    public void answersFalseWhenNotConnected() {
        final BillingController billing =
                launch(NativeActivity.class, unpaidStore).get().billingController;
        billing.requestItems("sword");
        awaitUi();
        assertEquals("Main Model.OnBillingItemsResult: false", lastUnityMessage());
        billing.buyItem("sword");
        assertEquals("Main Model.OnBillingBuyResult: false", lastUnityMessage());
        billing.consumeItem("sword", "token");
        assertEquals("Main Model.OnBillingConsumeResult: false", lastUnityMessage());
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> activity, BillingStore store) {
        // The action and package must match the intent the controller binds with; the shadow then
        // hands the store's binder to that connection.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        return Robolectric.buildActivity(activity).setup();
    }

    private <T extends Activity> T connect(Class<T> activity, BillingStore store) {
        final T started = launch(activity, store).get();
        // Both activity types expose a billingController field but share no type here, hence the
        // choice by class and the casts.
        final BillingController billing = started instanceof SimpleActivity
                ? ((SimpleActivity) started).billingController
                : ((NativeActivity) started).billingController;
        billing.initialize();
        idle();
        return started;
    }

    /** Buys through the store's purchase screen, whose result Android hands to the activity. */
    private static ActivityResult buy(Activity activity, BillingStore store,
            BillingController billing, String sku) {
        billing.buyItem(sku);
        idle();
        // finishPurchase clears the pending SKU, so each call pairs with the buyItem just before
        // it.
        final ActivityResult result = store.finishPurchase();
        shadowOf(activity).callOnActivityResult(7755101, result.getResultCode(), result.getResultData());
        idle();
        return result;
    }

    private static String token(ActivityResult paid) throws Exception {
        // Only usable on a paid result: a cancelled one has null data, and getStringExtra would
        // then throw NullPointerException.
        return new JSONObject(paid.getResultData().getStringExtra("INAPP_PURCHASE_DATA"))
                .getString("purchaseToken");
    }

    private static String lastUnityMessage() {
        final List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        // Throws IndexOutOfBoundsException if nothing was logged under "Unity".
        return messages.get(messages.size() - 1).msg;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an answer that requestItems posts from its own thread. */
    private static void awaitUi() {
        ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(5000);
        // The 5000 ms bound on poll keeps a missing answer from hanging the test; idle then runs
        // whatever is queued.
        idle();
    }
}
