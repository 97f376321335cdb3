// Stand-in for Google Play's in-app billing service, which no registry serves: it holds the items
// on sale that its caller lists and answers MainActivity's calls from them. It answers unpaid:
// nothing is owned until a test's own call to pay() buys an item.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String[]> onSale = new LinkedHashMap<>(); // id -> price, currency code
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // purchase token -> id, purchase data

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public void sell(String productId, String price, String currencyCode) {
        onSale.put(productId, new String[] {price, currencyCode});
    }

    /** Records a purchase paid for by the test itself and returns its purchase data. */
    public String pay(String productId) {
        String token = UUID.randomUUID().toString();
        // Purchase data here holds only productId and purchaseToken; the store's data also carries
        // orderId, packageName, purchaseTime and developerPayload.
        String data = new JSONObject(Map.of("productId", productId, "purchaseToken", token)).toString();
        owned.put(token, new String[] {productId, data});
        return data;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] item = onSale.get(id);
            if (item != null) {
                // Only three fields are given here; the store's details also carry type, title and
                // description.
                details.add(new JSONObject(Map.of("productId", id, "price", item[0], "price_currency_code", item[1])).toString());
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // An item already owned still gets a buy intent here, unlike the store, which answers item
        // already owned (7).
        if (!onSale.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // type and continuationToken are ignored, so every owned item comes back in one page.
        for (String[] purchase : owned.values()) {
            ids.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(sign(purchase[1]));
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    /** The store signs purchase data; this stand-in signs it with its SHA-256 digest. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
