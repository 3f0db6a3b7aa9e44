/*
 * Runs BillingManager's static commands against a BillingClient whose product store the test seeds
 * and whose purchases succeed only for products marked paid. Every command answers through a
 * UnityCallback. Commands before connect answer ERROR, only one purchase may be pending at a time,
 * and owned purchases can be queried by type and consumed once.
 */
package com.calrilin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /** The Unity script's side: keeps the last answer. */
    static class Answer implements UnityCallback {
        /**
         * -100 means no answer yet, so checking code shows whether onResult ran.
         */
        int code = -100;
        Object data;

        @Override
        public void onResult(int resultCode, Object data) {
            this.code = resultCode;
            this.data = data;
        }
    }

    @Before
    public void startUnity() {
        // BillingManager keeps its client for the process: each test starts from a new game.
        ReflectionHelpers.setStaticField(BillingManager.class, "mBillingClient", null);
        ReflectionHelpers.setStaticField(BillingManager.class, "mConnected", false);
        ReflectionHelpers.setStaticField(BillingManager.class, "mPurchaseCallback", null);
        // Two one-time products and one subscription are known; other SKUs are not.
        BillingClient.resetStore();
        BillingClient.addProduct("gems", "inapp");
        BillingClient.addProduct("coins", "inapp");
        BillingClient.addProduct("vip", "subs");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    private static Answer connect() {
        final Answer answer = new Answer();
        BillingManager.connect(answer);
        assertEquals(BillingClient.BillingResponse.OK, answer.code);
        return answer;
    }

    private static Answer purchase(String sku) {
        final Answer answer = new Answer();
        BillingManager.requestPurchase(sku, null, "inapp", answer);
        // The purchase answer arrives only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void commandsBeforeConnectAnswerError() {
        final Answer answer = new Answer();
        BillingManager.querySkuDetails(new String[] {"gems"}, "inapp", answer);
        assertEquals(BillingClient.BillingResponse.ERROR, answer.code);
        // The code is reset between commands so each check sees that command's own answer.
        answer.code = -100;
        BillingManager.requestPurchase("gems", null, "inapp", answer);
        assertEquals(BillingClient.BillingResponse.ERROR, answer.code);
        answer.code = -100;
        BillingManager.consumePurchase("token", answer);
        assertEquals(BillingClient.BillingResponse.ERROR, answer.code);
        answer.code = -100;
        BillingManager.queryPurchases("inapp", answer);
        assertEquals(BillingClient.BillingResponse.ERROR, answer.code);
        assertNull(answer.data);
    }

    @Test
    public void querySkuDetailsGivesTheKnownProductsAsked() {
        connect();
        final Answer answer = new Answer();
        // The unknown SKU is left out, and the others come back in the order asked.
        BillingManager.querySkuDetails(new String[] {"gems", "unknown", "coins"}, "inapp", answer);
        assertEquals(BillingClient.BillingResponse.OK, answer.code);
        final List<?> details = (List<?>) answer.data;
        assertEquals(2, details.size());
        assertEquals("gems", ((SkuDetails) details.get(0)).getSku());
        assertEquals("coins", ((SkuDetails) details.get(1)).getSku());
    }

    @Test
    public void purchaseOneAtATime() {
        connect();
        Answer answer = purchase("gems");
        // An unpaid product answers USER_CANCELED with no data.
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, answer.code);
        assertNull(answer.data);

        BillingClient.setPaid("gems");
        answer = new Answer();
        // The looper is not idled yet, so this purchase is still pending when the next one is
        // asked, and that one answers ERROR. The first then completes with OK and its Purchase.
        BillingManager.requestPurchase("gems", new String[] {"coins"}, "inapp", answer);
        final Answer second = purchase("coins");
        assertEquals(BillingClient.BillingResponse.ERROR, second.code);
        assertEquals(BillingClient.BillingResponse.OK, answer.code);
        assertEquals("gems", ((Purchase) answer.data).getSku());

        // Unknown SKUs give ITEM_UNAVAILABLE, and gems being paid does not make coins paid.
        assertEquals(BillingClient.BillingResponse.ITEM_UNAVAILABLE, purchase("unknown").code);
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, purchase("coins").code);
    }

    @Test
    public void consumeAndQueryOwnedPurchases() {
        connect();
        BillingClient.setPaid("gems");
        final Purchase gems = (Purchase) purchase("gems").data;
        BillingClient.setPaid("vip");
        // The subscription is bought so the later inapp query can show that it is left out.
        BillingManager.requestPurchase("vip", null, "subs", new Answer());
        shadowOf(Looper.getMainLooper()).idle();

        Answer answer = new Answer();
        BillingManager.queryPurchases("inapp", answer);
        assertEquals(BillingClient.BillingResponse.OK, answer.code);
        assertEquals(1, ((List<?>) answer.data).size());
        assertEquals("gems", ((Purchase) ((List<?>) answer.data).get(0)).getSku());

        answer = new Answer();
        BillingManager.consumePurchase(gems.getPurchaseToken(), answer);
        assertEquals(BillingClient.BillingResponse.OK, answer.code);
        // Consuming a token a second time answers ITEM_NOT_OWNED, and the consumed purchase no
        // longer appears.
        BillingManager.consumePurchase(gems.getPurchaseToken(), answer);
        assertEquals(BillingClient.BillingResponse.ITEM_NOT_OWNED, answer.code);
        BillingManager.queryPurchases("inapp", answer);
        assertEquals(0, ((List<?>) answer.data).size());
    }
}
