/*
 * Drives MainActivity's purchase flow against StandInBillingService bound as the billing service.
 * It reads what reaches Unity from the log lines UnityPlayer.UnitySendMessage writes under its
 * tag. A purchase either starts the store flow with request code 1299 and comes back through
 * onActivityResult, or, when the item is already owned, is consumed at once. Either way it ends in
 * an OnComplete or OnError message. OnComplete joins product id, purchase data, signature, price
 * and currency with ||| between them.
 */
package com.belvovo.friendsScpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private StandInBillingService billing;
    private MainActivity activity;

    @Before
    public void launch() {
        billing = new StandInBillingService(RuntimeEnvironment.getApplication());
        // Only gem10 is on sale, at the price text 1,100 in KRW, which reaches Unity unchanged.
        billing.sell("gem10", "1,100", "KRW");
        // Binds billing for any bindService call, not just for one intent as in MainActivityTest.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), billing);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Each UnitySendMessage call is one log entry "object.method: message", so this is the
        // ordered list of messages sent to Unity.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static Intent storeAnswer(String purchaseData, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private List<String> purchases(String list) throws Exception {
        // Asks the billing service directly what is still owned; an empty item list shows the
        // purchase was consumed.
        return billing.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList(list);
    }

    @Test
    public void newPurchaseStartsTheStoreAndCancelSendsError5() {
        activity.PurchaseItem("gem10", "payload");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1299, request.requestCode);
        assertEquals(List.of("PluginMessageReceiver.GOOGLE_OnProcess: -"), unityMessages());

        // A cancel (RESPONSE_CODE 1) for request 1299 becomes Error5, the message after OnProcess.
        activity.onActivityResult(1299, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("PluginMessageReceiver.GOOGLE_OnError: Error5", unityMessages().get(1));
    }

    @Test
    public void paidPurchaseIsConsumedAndCompletes() throws Exception {
        // pay() makes gem10 owned, so the result handled for request 1299 can be consumed.
        String data = billing.pay("gem10");
        activity.onActivityResult(1299, Activity.RESULT_OK, storeAnswer(data, "signed"));
        assertEquals(List.of("PluginMessageReceiver.GOOGLE_OnComplete: gem10|||" + data + "|||signed|||1,100|||KRW"), unityMessages());
        assertTrue(purchases("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void ownedPurchaseIsConsumedWithoutTheStore() throws Exception {
        String data = billing.pay("gem10");
        String signature = purchases("INAPP_DATA_SIGNATURE_LIST").get(0);
        activity.PurchaseItem("gem10", "payload");
        assertEquals(List.of("PluginMessageReceiver.GOOGLE_OnComplete: gem10|||" + data + "|||" + signature + "|||1,100|||KRW"), unityMessages());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(purchases("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void unreadablePurchaseDataAndItemNotOnSaleSendErrors() {
        activity.onActivityResult(1299, Activity.RESULT_OK, storeAnswer("not json", "signed"));
        activity.PurchaseItem("unknown", "payload");
        // Purchase data that is not JSON gives Error3, and an id that is not on sale gives Error1;
        // neither starts the store.
        assertEquals(List.of("PluginMessageReceiver.GOOGLE_OnError: Error3", "PluginMessageReceiver.GOOGLE_OnError: Error1"), unityMessages());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
