/*
 * Bridges Google Play in-app billing to Unity. The controller binds to the Play Store billing
 * service, queries item details and owned purchases, starts purchases and consumes them. It
 * reports each outcome to the Unity object "Main Model" through UnitySendMessage as a
 * semicolon-separated string. The service field is set and cleared by the connection callbacks,
 * and every request checks it first, so initialize must have connected before requests succeed. A
 * purchase finishes in two steps: buyItem opens the purchase screen, and the owning activity must
 * forward its result to onActivityResult, which sends the buy result.
 */
package com.PelreVex.oCraft;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingController {

    /**
     * Connection callbacks arrive on the main thread; a disconnect sets service back to null so
     * later requests report failure.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The outer field is named through BillingController.this because the parameter of the
            // same name hides it.
            BillingController.this.service = IInAppBillingService.Stub.asInterface(service);
        }
    };

    private final Activity unityActivity;
    /**
     * volatile because the connection callbacks write it on the main thread and requestItems reads
     * it from a worker thread.
     */
    private volatile IInAppBillingService service;

    public BillingController(Activity unityActivity) {
        this.unityActivity = unityActivity;
    }

    public void initialize() {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only binds while no service is connected; isReady stays false until
                // onServiceConnected has run.
                if (service == null) {
                    final Intent bindIntent =
                            new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    // Setting the package restricts the intent to the Play Store app's billing
                    // service.
                    bindIntent.setPackage("com.android.vending");
                    unityActivity.bindService(bindIntent,
                            serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        });
    }

    public boolean isReady() {
        return service != null;
    }

    public void unbind() {
        // Unbinding is skipped when no service is connected, for example when initialize was never
        // called.
        if (service != null) {
            unityActivity.unbindService(serviceConnection);
        }
    }

    public void requestItems(final String skuList) {
        // Runs on a new thread because the two service queries are blocking binder calls;
        // itemsCallback then moves back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (service == null) {
                    itemsCallback(null, null, false);
                    return;
                }

                try {
                    // skuList is comma-separated, so "gems,coins" becomes ["gems", "coins"];
                    // spaces are kept as part of the ids.
                    final ArrayList<String> items = new ArrayList<String>(
                            Arrays.asList(skuList.split(",")));
                    final Bundle queryBundle = new Bundle();
                    queryBundle.putStringArrayList("ITEM_ID_LIST", items);
                    final Bundle details = service.getSkuDetails(3, unityActivity.getPackageName(),
                            "inapp", queryBundle);
                    // Owned items are fetched alongside the details so each SKU can be marked
                    // purchased and given its token.
                    final Bundle purchases = service.getPurchases(3,
                            unityActivity.getPackageName(), "inapp", null);
                    itemsCallback(details, purchases, true);
                } catch (RemoteException e) {
                    Log.w("unity/oCraft", "Failed to get SKU details", e);
                    itemsCallback(null, null, false);
                }
            }
        }).start();
    }

    /**
     * Turns the two bundles into one message: "true" followed by one ";id:price:purchased:token"
     * record per detail entry, or just "false" on any failure, including a single JSON entry that
     * fails to parse.
     */
    private void itemsCallback(final Bundle details, final Bundle purchases,
            final boolean success) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing RESPONSE_CODE reads as 0 and so counts as success.
                if (!success || details == null || purchases == null
                        || details.getInt("RESPONSE_CODE", 0) != 0
                        || purchases.getInt("RESPONSE_CODE", 0) != 0) {
                    UnityPlayer.UnitySendMessage("Main Model", "OnBillingItemsResult", "false");
                    return;
                }
                ArrayList<String> list = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                // Absent lists are treated as empty, so a user with no purchases still gets a
                // successful result with every item marked false.
                final Set<String> purchased = new HashSet<String>(list == null
                        ? new ArrayList<String>() : list);
                final ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                final ArrayList<String> skuDetailsList = detailsList == null
                        ? new ArrayList<String>() : detailsList;
                list = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final Map<String, String> tokens = new HashMap<String, String>();
                final ArrayList<String> purchasesList = list == null
                        ? new ArrayList<String>() : list;
                // Maps each owned product id to its purchase token; if a product id repeats, the
                // later entry wins.
                for (String p : purchasesList) {
                    try {
                        final JSONObject obj = new JSONObject(p);
                        tokens.put(obj.getString("productId"), obj.getString("purchaseToken"));
                    } catch (JSONException e) {
                        Log.e("unity/oCraft", "Failed to parse JSON", e);
                        UnityPlayer.UnitySendMessage("Main Model", "OnBillingItemsResult", "false");
                        return;
                    }
                }
                final StringBuilder sb = new StringBuilder();
                sb.append(true);
                for (String s : skuDetailsList) {
                    try {
                        final JSONObject obj = new JSONObject(s);
                        final String product = obj.getString("productId");
                        final String price = obj.getString("price");
                        // Example: a details entry with productId gems and price 0.99, owned under
                        // token t1, appends ";gems:0.99:true:t1", giving "true;gems:0.99:true:t1";
                        // an unowned item ends in ":false:".
                        sb.append(';')
                                .append(product)
                                .append(':')
                                .append(price)
                                .append(':')
                                .append(purchased.contains(product))
                                .append(':')
                                .append(tokens.containsKey(product) ? tokens.get(product) : "");
                    } catch (JSONException e) {
                        Log.e("unity/oCraft", "Failed to parse JSON", e);
                        UnityPlayer.UnitySendMessage("Main Model", "OnBillingItemsResult", "false");
                        return;
                    }
                }
                // With no detail entries the message is just "true".
                UnityPlayer.UnitySendMessage("Main Model", "OnBillingItemsResult", sb.toString());
            }
        });
    }

    /**
     * Only starts the purchase: each early failure is reported here as "false", while success is
     * reported later by onActivityResult.
     */
    public void buyItem(final String sku) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (service == null) {
                        Log.w("unity/oCraft", "Can't buy, disconnected from service");
                        buyCallback(false, null, null);
                        return;
                    }

                    Log.i("unity/oCraft", "Buying: " + sku);
                    // The last argument is the developer payload string attached to the purchase.
                    final Bundle buy = service.getBuyIntent(3, unityActivity.getPackageName(),
                            sku, "inapp", "ocraft07711");
                    if (buy == null || buy.getInt("RESPONSE_CODE", 0) != 0) {
                        Log.w("unity/oCraft", "Failed to buy: " + sku);
                        buyCallback(false, null, null);
                        return;
                    }
                    final PendingIntent pendingIntent =
                            (PendingIntent) buy.getParcelable("BUY_INTENT");
                    // This request code must equal the one onActivityResult checks, or the
                    // purchase result is never reported.
                    unityActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            7755101, new Intent(), 0, 0, 0);
                } catch (RemoteException e) {
                    Log.w("unity/oCraft", "Failed to buy", e);
                    buyCallback(false, null, null);
                } catch (IntentSender.SendIntentException e) {
                    Log.w("unity/oCraft", "Failed to buy", e);
                    buyCallback(false, null, null);
                }
            }
        });
    }

    /**
     * Consumption goes by purchase token, such as one reported in OnBillingBuyResult or
     * OnBillingItemsResult; sku is used only for logging and the success message.
     */
    public void consumeItem(final String sku, final String purchaseToken) {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (service == null) {
                        Log.w("unity/oCraft", "Can't consume, disconnected from service");
                        consumeCallback(false, null);
                        return;
                    }

                    Log.i("unity/oCraft", "Consuming: " + sku);
                    final int response = service.consumePurchase(
                            3, unityActivity.getPackageName(), purchaseToken);
                    // Any nonzero response counts as failure; the code is logged, but Unity only
                    // receives "false".
                    if (response != 0) {
                        Log.i("unity/oCraft", "Failed to consume: " + sku
                                + " with error code " + response);
                        consumeCallback(false, null);
                    } else {
                        consumeCallback(true, sku);
                    }
                } catch (RemoteException e) {
                    Log.w("unity/oCraft", "Failed to buy", e);
                    consumeCallback(false, null);
                }
            }
        });
    }

    /**
     * Success sends "true;<sku>;<token>", for example "true;gems;t1"; failure sends just "false".
     */
    private void buyCallback(boolean success, String skuId, String purchaseToken) {
        if (success) {
            UnityPlayer.UnitySendMessage("Main Model", "OnBillingBuyResult", "true;"
                    + skuId + ";" + purchaseToken);
        } else {
            UnityPlayer.UnitySendMessage("Main Model", "OnBillingBuyResult", "false");
        }
    }

    /**
     * Success sends "true;<sku>", for example "true;gems"; failure sends just "false".
     */
    private void consumeCallback(boolean success, String skuId) {
        if (success) {
            UnityPlayer.UnitySendMessage("Main Model", "OnBillingConsumeResult", "true;"
                    + skuId);
        } else {
            UnityPlayer.UnitySendMessage("Main Model", "OnBillingConsumeResult", "false");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so the activity can forward every result
        // here.
        if (requestCode == 7755101) {
            // A cancelled or failed purchase screen reports "false" without reading data.
            if (resultCode != Activity.RESULT_OK) {
                buyCallback(false, null, null);
                return;
            }

            try {
                // The purchased product id and token come from the purchase JSON carried in the
                // result intent.
                final String json = data.getStringExtra("INAPP_PURCHASE_DATA");
                final JSONObject obj = new JSONObject(json);
                buyCallback(true, obj.getString("productId"), obj.getString("purchaseToken"));
            } catch (JSONException e) {
                Log.e("unity/oCraft", "Failed to parse JSON", e);
                buyCallback(false, null, null);
            }

        }
    }
}
