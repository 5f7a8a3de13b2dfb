/*
 * Drives IabHelper against the in-process PlayBillingService under Robolectric. AsyncTasks run
 * inline and the main looper is idled after each call, so the helper's callbacks have landed in
 * results and inventories before the asserts. Results pile up across a test, so each index counts
 * the callbacks so far, with index 0 always the setup result. The tests cover setup with no bound
 * Play Store and owned items left out when their signature does not verify against rsa_pub. They
 * also cover handleActivityResult for a wrong request code, a failed check, a missing signature, a
 * second launch while one is pending, and a cancel.
 */
package com.alnorix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alnorix.R;
import com.android.vending.billing.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    /**
     * Purchase data for a one-off credit, used both as an owned item and as the data of a purchase
     * result.
     */
    private static final String CREDIT = "{\"productId\":\"credit_single_v1\",\"purchaseToken\":\"t1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<IabResult> results = new ArrayList<>();
    private final List<Inventory> inventories = new ArrayList<>();
    private PlayBillingService play;
    private IabHelper helper;

    @Before
    public void setUp() {
        // Running AsyncTask work on the calling thread leaves only callbacks posted to the main
        // looper waiting for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        play = new PlayBillingService(app);
        helper = new IabHelper(app, app.getString(R.string.rsa_pub));
    }

    private void registerPlayStore() {
        // Without this registration bindService finds no service for the billing intent, which is
        // the case the first test relies on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingService.ACTION_BIND).setPackage(PlayBillingService.PACKAGE),
                new ComponentName(PlayBillingService.PACKAGE, "InAppBillingService"), play);
    }

    private void setUpHelper() {
        helper.startSetup(result -> results.add(result));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void queryInventory() {
        helper.queryInventoryAsync((result, inventory) -> {
            results.add(result);
            inventories.add(inventory);
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutThePlayStoreNothingStarts() {
        setUpHelper();
        assertTrue(results.get(0).isFailure());
        assertFalse(helper.isSetupDone());

        queryInventory();
        assertTrue(results.get(1).isFailure());
    }

    @Test
    public void ownedItemWithoutAValidSignatureIsLeftOut() {
        registerPlayStore();
        // The credit carries a signature string that must fail against rsa_pub, and the
        // subscription has none; both are expected to be left out of the inventory.
        play.addOwnedPurchase("inapp", CREDIT, "c2lnbmF0dXJl");
        play.addOwnedPurchase("subs", "{\"productId\":\"sub_monthly_v1\",\"purchaseToken\":\"t2\"}", null);
        setUpHelper();
        assertTrue(results.get(0).isSuccess());

        queryInventory();
        assertTrue(results.get(1).isSuccess());
        assertFalse(inventories.get(0).hasPurchase("credit_single_v1"));
        assertFalse(inventories.get(0).hasPurchase("sub_monthly_v1"));
    }

    @Test
    public void purchaseResultIsRefusedUnlessItVerifies() {
        registerPlayStore();
        setUpHelper();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No result in this test verifies, so every purchase callback is expected to deliver a
        // null purchase.
        IabHelper.OnIabPurchaseFinishedListener listener = (result, purchase) -> {
            results.add(result);
            assertEquals(null, purchase);
        };
        Intent signed = new Intent().putExtra("INAPP_PURCHASE_DATA", CREDIT).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        Intent unsigned = new Intent().putExtra("INAPP_PURCHASE_DATA", CREDIT);

        helper.launchPurchaseFlow(activity, "credit_single_v1", 10001, listener, "payload");
        // A request code other than the launched one is not handled and returns false, leaving the
        // flow pending for the next call.
        assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, signed));
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, signed));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results.get(1).getResponse());

        helper.launchPurchaseFlow(activity, "credit_single_v1", 10001, listener, "payload");
        // Launching while the previous flow is still pending reports IABHELPER_NOT_READY to the
        // listener; the pending flow is then ended by the unsigned result.
        helper.launchSubscriptionPurchaseFlow(activity, "sub_monthly_v1", 10001, listener, "payload");
        assertEquals(IabHelper.IABHELPER_NOT_READY, results.get(2).getResponse());
        helper.handleActivityResult(10001, Activity.RESULT_OK, unsigned);
        assertEquals(IabHelper.IABHELPER_BAD_RESPONSE, results.get(3).getResponse());

        helper.launchSubscriptionPurchaseFlow(activity, "sub_monthly_v1", 10001, listener, "payload");
        // A cancelled result with null data is expected to report IABHELPER_USER_CANCELLED.
        helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, results.get(4).getResponse());
    }
}
