/*
 * Wraps the Play in-app billing binder in a small state machine. startSetup binds the service, and
 * checkBillingSupported marks the helper ready once the service answers. After that only one
 * operation runs at a time. A purchase hands a pending intent to the activity and parks its
 * listener in fields until handleActivityResult receives the screen's answer. Inventory queries
 * and consumes run in AsyncTasks and report back on the main thread. mAsyncInProgress is the
 * shared lock for all three, and dispose unbinds the service and turns later calls into not-ready
 * results and late callbacks into no-ops.
 */
package com.alnorix.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, starts purchases,
 * reads owned items and consumes them. Every purchase must carry a signature that verifies
 * against the app's public key; one that doesn't is refused.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes made by the helper itself. getResponseDesc relies on them running without gaps from
     * -1001 down to -1008, in the same order as IABHELPER_DESCS.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1007;
    public static final int IABHELPER_NOT_READY = -1008;

    /**
     * Indexed directly by the service's response code, so entry i must describe code i (0 to 8).
     */
    private static final String[] RESPONSE_DESCS = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};
    /**
     * Entry i describes code -1001 - i, so a new helper code needs its text at the matching
     * position.
     */
    private static final String[] IABHELPER_DESCS = {"Remote exception", "Bad response received",
            "Purchase signature verification failed", "Send intent failed", "User cancelled",
            "Unknown purchase response", "Subscriptions not available",
            "Not set up, disposed, or another operation is in progress"};

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    private static final int API_VERSION = 3;

    private Context mContext;
    private String mSignatureBase64;
    /**
     * Null until onServiceConnected, and again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set only by a successful checkBillingSupported, and cleared by dispose.
     */
    private boolean mSetupDone = false;
    /**
     * Never reset, so a disposed helper cannot be set up again and startSetup answers not-ready.
     */
    private boolean mDisposed = false;
    /**
     * Decided once during setup and read by every later subscription purchase and inventory query.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * True from the start of a purchase, query or consume until its result is delivered; isReady
     * refuses new work while it is set.
     */
    private boolean mAsyncInProgress = false;

    /**
     * Together with the next two fields, describes the single pending purchase.
     * handleActivityResult matches on mRequestCode and builds the Purchase with
     * mPurchasingItemType.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, since the service binding it makes can outlive the
        // caller's activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * The result arrives later through the service connection, or right away when binding cannot
     * start.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone || mDisposed) {
            listener.onIabSetupFinished(new IabResult(IABHELPER_NOT_READY, "Setup already done or helper disposed."));
            return;
        }

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is dropped, and the listener is never
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // The support check makes two blocking binder calls from this main-thread callback
                // before the listener hears the result.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package restricts the bind to the Play Store's service; Android also
        // refuses implicit service intents from version 5 on.
        serviceIntent.setPackage("com.android.vending");

        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // The connection is cleared so that dispose does not try to unbind a service that was
            // never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * In-app billing support is required. Subscription support only sets mSubscriptionsSupported,
     * so a subs failure still lets setup succeed.
     */
    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service came back.");
        }

        try {
            String packageName = mContext.getPackageName();
            int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);

            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }

            mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                    == BILLING_RESPONSE_RESULT_OK;
            mSetupDone = true;
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Can be called more than once, because the second call finds mServiceConn null and skips the
     * unbind. A running AsyncTask is not stopped; its onPostExecute sees mDisposed and drops the
     * result.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }

        mDisposed = true;
        mSetupDone = false;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private boolean isReady() {
        return mSetupDone && !mDisposed && !mAsyncInProgress;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        // A purchase cannot start while another operation holds mAsyncInProgress, so two purchase
        // flows never overlap.
        if (!isReady()) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_READY, "Can't purchase " + sku + "."), null);
            return;
        }

        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, null), null);
            return;
        }

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            // BUY_INTENT is read only when the service answered OK.
            PendingIntent pendingIntent = (response == BILLING_RESPONSE_RESULT_OK) ?
                    buyIntentBundle.<PendingIntent>getParcelable("BUY_INTENT") : null;

            if (pendingIntent == null) {
                // The service's own code is passed on when there is one. For example, response 7
                // reaches the listener as 7, while response 0 with no intent in the bundle becomes
                // -1002.
                listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Unable to buy item " + sku + "."), null);
                return;
            }

            // State is stored before the purchase screen starts, so the result can be matched to
            // it. From here the helper owns the listener until endPurchaseFlow hands it back.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            mAsyncInProgress = true;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Pending state was already set, so endPurchaseFlow clears it and returns the same
            // listener.
            endPurchaseFlow().onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // Only getBuyIntent can throw this, and it runs before any state is set, so the
            // listener is called directly.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Clears the pending purchase and frees the lock. A second call returns null because the
     * listener field is already empty.
     */
    private OnIabPurchaseFinishedListener endPurchaseFlow() {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        return listener;
    }

    /**
     * Hands the result of the purchase screen to the pending purchase's listener.
     * Returns false when the result is not for the pending purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means no purchase is pending or its result was already handled, so a
        // repeated result returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }

        // Pending state is cleared before the checks, so every branch below, including a parse
        // failure, leaves the helper ready again.
        OnIabPurchaseFinishedListener listener = endPurchaseFlow();
        IabResult result;
        Purchase purchase = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Example: RESULT_OK with response 1 reports 1, while any other result code with
            // response 0 reports -1006.
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }

        // The listener is called once per matched result, and the purchase is non-null only on
        // success.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        if (!isReady()) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_NOT_READY, "Can't query inventory."), null);
            return;
        }

        mAsyncInProgress = true;
        new AsyncTask<Void, Void, IabResult>() {
            // A fresh Inventory is made per query. It is filled on the background thread and
            // handed over in onPostExecute.
            final Inventory inventory = new Inventory();

            @Override
            protected IabResult doInBackground(Void... params) {
                try {
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP);

                    // Subscriptions are queried only after in-app items succeed and only when
                    // setup found them supported. A subscription error replaces the earlier OK.
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    }

                    return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (Exception e) {
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory.");
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                // The lock is released on the main thread even after dispose, so a disposed helper
                // is not stuck busy.
                mAsyncInProgress = false;

                if (!mDisposed) {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            }
        }.execute();
    }

    /**
     * Pages through getPurchases until the continuation token runs out. Entries whose signature
     * fails are skipped rather than reported, and a later entry with the same sku replaces an
     * earlier one in the inventory.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws Exception {
        String continuationToken = null;

        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned);

            // An error on any page returns at once, but purchases added from earlier pages stay in
            // the inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }

            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }

            for (int i = 0; i < purchaseDataList.size(); i++) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                }
            }

            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (!isReady()) {
            listener.onConsumeFinished(purchase, new IabResult(IABHELPER_NOT_READY, "Can't consume " + purchase.getSku() + "."));
            return;
        }

        mAsyncInProgress = true;
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                try {
                    // The consume goes by purchase token, and the listener receives the same
                    // Purchase object back with the result.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
                } catch (Exception e) {
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.getSku() + ".");
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                mAsyncInProgress = false;

                if (!mDisposed) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        }.execute();
    }

    /** Checks the purchase data's SHA1withRSA signature against the app's public key. */
    private boolean verifyPurchase(String purchaseData, String dataSignature) {
        // Without a key or a signature nothing is decoded, and the answer is false.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(dataSignature)) {
            return false;
        }

        try {
            // The X.509 public key is decoded from Base64 again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact JSON string, so any reformatting
            // of purchaseData would make it fail.
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(dataSignature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad Base64, a bad key or an unavailable algorithm all read as a failed verification.
            return false;
        }
    }

    /**
     * A null bundle gives -1002. A RESPONSE_CODE stored as any Number type is read as int, and a
     * missing or non-numeric code counts as 0 (OK).
     */
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }

        Object code = bundle.get("RESPONSE_CODE");
        return (code instanceof Number) ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Example: 7 gives "7:Item already owned". -1003 gives index -1001 - (-1003) = 2, so
     * "-1003:Purchase signature verification failed". 9 gives "9:Unknown".
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCS.length) {
            return code + ":" + RESPONSE_DESCS[code];
        } else if (code <= IABHELPER_REMOTE_EXCEPTION && code >= IABHELPER_NOT_READY) {
            return code + ":" + IABHELPER_DESCS[IABHELPER_REMOTE_EXCEPTION - code];
        }

        return code + ":Unknown";
    }
}
