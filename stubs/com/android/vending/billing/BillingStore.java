/*
 * Stand-in for the store's billing service, which the store app serves on a device; the store is not here.
 * It sells the SKUs of its catalogue and takes no payment: it answers unpaid. Nothing is owned, a purchase
 * ends cancelled, and a consume finds nothing to consume. Only code among the tests may make it paid,
 * by overriding paid().
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends IInAppBillingService.Stub {

    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> prices;
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private String buying;

    /** prices: the catalogue, each SKU with its price. */
    public BillingStore(Context context, Map<String, String> prices) {
        this.context = context;
        this.prices = prices;
    }

    /** Whether the player pays for a purchase; the store stand-in never does. */
    protected boolean paid() {
        return false;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                details.add(json(sku, "price", prices.get(sku)));
            }
        }
        final Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        final ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, String> item : owned.entrySet()) {
            data.add(json(item.getKey(), "purchaseToken", item.getValue()));
        }
        final Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        if (!prices.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        buying = sku;
        final Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku);
        final Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** The store's purchase screen closing: the result that it hands to the buyer's activity. */
    public synchronized ActivityResult finishPurchase() {
        final String sku = buying;
        buying = null;
        if (sku == null || !paid()) {
            return new ActivityResult(Activity.RESULT_CANCELED, null);
        }
        final String token = UUID.randomUUID().toString();
        owned.put(sku, token);
        return new ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", json(sku, "purchaseToken", token)));
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().remove(purchaseToken) ? 0 : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        final Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String sku, String key, String value) {
        try {
            return new JSONObject().put("productId", sku).put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
