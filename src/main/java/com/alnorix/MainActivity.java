/*
 * Hosts the web app in a WebView and connects it to native services: Google Play billing,
 * location, the Firebase push token, the advertising id, ads, file and camera picking, and deep
 * links. Page script calls into the activity through the object exposed as "android". The activity
 * sends values back by loading javascript: URLs when a page finishes. The page confirms what it
 * stored by logging console messages prefixed "webview", which set the synced flags so those
 * values stop being resent. A page opening a new window gets a second WebView stacked in the same
 * frame, which back presses, resume checks and the page itself can close. Purchases run from the
 * script click through IabHelper into consumeItem, and ad visibility follows the combined
 * subscription state.
 */
package com.alnorix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import bolts.AppLinks;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.alnorix.async.AdvertisingIdTask;
import com.alnorix.helpers.AdMobHelper;
import com.alnorix.helpers.VipSubscriptionHelper;
import com.alnorix.helpers.WebDataHelper;
import com.alnorix.helpers.WebviewResourceMappingHelper;
import com.alnorix.interfaces.AsyncResponse;
import com.alnorix.util.IabHelper;
import com.alnorix.util.IabResult;
import com.alnorix.util.Inventory;
import com.alnorix.util.Purchase;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the Play services callbacks itself so buildGoogleApiClient can register this activity
 * for connect, suspend and failure events of the location client.
 */
public class MainActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Billing helper; null before initIabHelper runs and after onDestroy, and checkPurchasedItems
     * builds a new one whenever it finds it null.
     */
    private IabHelper mHelper;
    private FirebaseAnalytics mFirebaseAnalytics;
    private WebviewResourceMappingHelper mWebResourceHelper;
    private VipSubscriptionHelper mVipSubscriptionHelper;
    private AdMobHelper mAdMobHelper;
    private WebDataHelper mWebDataHelper;
    private ProgressBar progressBar;
    private FrameLayout progressBarHolder;
    private FrameLayout frameLayout;
    private WebView webView;
    /**
     * Popup WebView created in onCreateWindow; it is non-null exactly while a popup is stacked
     * over webView and only closeWebViewPop clears it, so back handling, deep links and resume
     * checks test it to choose which view to act on.
     */
    private WebView webViewPop;

    private static final String TAG = "alnorix_debug";
    private ImageView splashView;
    /**
     * Set from the page's console acknowledgement; while false, every finished page resends the
     * key, and tokenReceiver resets it when a new token arrives.
     */
    private Boolean pushNotificationKeySynced = false;
    /**
     * Limits the storage and camera permission prompt to once per activity instance; after that an
     * image input just goes without the camera option when either permission is missing.
     */
    private boolean fileInputPermissionChecked = false;
    private ActionMode mActionMode;

    /**
     * Pending file chooser callback from the WebView; it must receive exactly one value, URIs or
     * null, before being cleared, otherwise the page's file input keeps waiting.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * A file: URI of the temp file given to the camera; onActivityResult uses it as the result
     * when the returned intent has neither clip data nor a data string.
     */
    private String mCameraPhotoPath;
    private WebChromeClient.FileChooserParams mFileChooserParams;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Static, so the last known fix is shared by every instance and outlives activity recreation;
     * getDeviceLocation reads it from the script bridge.
     */
    private static Location mLastLocation;
    /**
     * Request codes that let the result callbacks tell the chooser result apart from the two
     * permission prompts; the purchase flows pass their own code to IabHelper.
     */
    private final int INPUT_FILE_REQUEST_CODE = 1;
    private final int PERMISSION_LOCATION_REQUEST_CODE = 10;
    private final int PERMISSION_FILE_INPUT_REQUEST_CODE = 11;
    private static final boolean DEBUG = false;
    /**
     * May be null until Firebase has issued a token; tokenReceiver replaces it when a new one is
     * broadcast.
     */
    private static String pushNotificationKey = null;
    /**
     * Filled asynchronously by AdvertisingIdTask, so onPageFinished sends it only once it is
     * non-null.
     */
    private static String deviceId = null;
    /**
     * Store product ids; onIabClick maps the page's names to these, and the prefix "credit" or
     * "sub" chooses between a one-time purchase and a subscription flow.
     */
    private final String SKU_CREDIT_SINGLE = "credit_single_v1";
    private final String SKU_CREDIT_STAGE1 = "credit_stage1_v1";
    private final String SKU_CREDIT_STAGE2 = "credit_stage2_v1";
    private final String SKU_CREDIT_STAGE3 = "credit_stage3_v1";
    private final String SKU_SUB_MONTHLY = "sub_monthly_v1";
    private final String SKU_SUB_YEARLY = "sub_yearly_v1";
    /**
     * Same pattern as pushNotificationKeySynced: false until the page logs
     * "webview:deviceId:true".
     */
    private Boolean deviceIdSynced = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised first so crash reporting is active for everything else set up here.
        Fabric.with(this, new Crashlytics());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main);

        /**
         ** Chrome Debugging
         **/
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            // Remote inspection of web contents is turned on only when the installed build carries
            // the debuggable flag.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        frameLayout = (FrameLayout) findViewById(R.id.webviewFrame);
        progressBarHolder = (FrameLayout) findViewById(R.id.progressBarContainer);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        splashView = (ImageView) findViewById(R.id.splash);
        webView = (WebView)findViewById(R.id.webview);

        // Push Notification Key
        pushNotificationKey = FirebaseInstanceId.getInstance().getToken();

        // Location
        mGoogleApiClient = buildGoogleApiClient();

        // Advertising identifier
        new AdvertisingIdTask(this, new AsyncResponse() {
            // Receives the advertising id; an empty string leaves deviceId unchanged, so an id
            // already obtained is kept.
            public void processFinish(String output) {

                if (output.isEmpty() == false) {
                    deviceId = output;
                }
            }
        }).execute();

        // Settings, clients and the script bridge must be attached before the first loadUrl so the
        // first page already sees them.
        setWebViewSettings(webView);
        webView.loadUrl(getString(R.string.base_url) + "/app");

        // The receiver registered here is unregistered in onDestroy.
        initBroadcastReceiver();
        // Billing setup is asynchronous; once it succeeds it queries inventory, which consumes
        // leftover credit purchases.
        initIabHelper();

        // WebView client callbacks arrive on the main thread, so they cannot run before onCreate
        // returns and these helpers exist.
        mVipSubscriptionHelper = new VipSubscriptionHelper();
        mAdMobHelper = new AdMobHelper(this, (LinearLayout)findViewById(R.id.parentView));
        mWebDataHelper = new WebDataHelper();
        mWebResourceHelper = new WebviewResourceMappingHelper(this);
    }

    @Override
    public void onResume() {
        // A stale popup is dropped first, so that a deep link read next loads into the main view
        // and not into a popup that is about to close; purchases are checked last.
        super.onResume();
        checkBlankWebViewResume();
        checkIntentUrl();
        checkPurchasedItems();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that checkIntentUrl in the following onResume reads its path or
        // link instead of the launch intent.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first navigates inside the popup, closes it once its history is empty, then
        // navigates the main view, and only leaves the activity when neither can go back.
        if (webViewPop != null) {
            if (webViewPop.canGoBack()) {
                webViewPop.goBack();
            } else {
                closeWebViewPop();
            }
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Chooser results are handled only while a callback is waiting; every other request code,
        // the purchase flow's included, goes to the billing helper, and to the default handler
        // when the helper does not claim it.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                // Several picked files arrive as ClipData and a single pick as the data string;
                // when neither is present, the photo path saved before the camera was launched
                // becomes the result.
                if (data != null && data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    results = new Uri[clip.getItemCount()];

                    for (int i = 0; i < clip.getItemCount(); i++) {
                        results[i] = clip.getItemAt(i).getUri();
                    }
                } else if (data != null && data.getDataString() != null) {
                    results = new Uri[] {Uri.parse(data.getDataString())};
                } else {
                    if(mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        mCameraPhotoPath = null;
                    }
                }
            }

            // If the result is not OK, results stays null and the page sees no file chosen; the
            // callback is cleared so the next chooser starts fresh.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        // The location client is connected while the activity is started and disconnected in
        // onStop; onConnected then reads the last location.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);

        if (mHelper != null) {
            mHelper.dispose();
        }

        mHelper = null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // This may start a permission prompt and return null; in that case the location is read
        // again in onRequestPermissionsResult.
        mLastLocation = checkLocationPermission();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The connection to Google Play services was lost for some reason.
        // We call connect() to attempt to re-establish the connection.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FILE_INPUT_REQUEST_CODE: {
                // A single grant, storage or camera, is enough to rebuild the chooser; the flag
                // set before the prompt stops a second prompt, and the camera option still needs
                // both permissions.
                for (int x : grantResults) {
                    if (x == PackageManager.PERMISSION_GRANTED) {
                        onFileInputClick();
                        return;
                    }
                }

                // With every permission denied, the pending chooser is answered with null so the
                // page's file input is released.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }

                break;
            }
            case PERMISSION_LOCATION_REQUEST_CODE: {
                // Only the first result is checked; coarse is listed first in the request, so a
                // coarse grant is enough to read the location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLastLocation = checkLocationPermission();
                }

                break;
            }
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Kept so that onPause can finish an open text selection menu; onActionModeFinished clears
        // it again.
        mActionMode = mode;
    }

    @Override
    protected void onPause() {
        super.onPause();
        endActionMode();
    }

    private void endActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        mActionMode = null;
    }

    /**
     * When neither fine nor coarse location is granted, starts a permission request and returns
     * null; with either one granted, returns the fused provider's last known fix, which can itself
     * be null.
     */
    private Location checkLocationPermission() {
        Location location = null;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_LOCATION_REQUEST_CODE);
        } else {
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        return location;
    }

    /**
     * Methods exposed to page script under the name "android"; they run on a background thread,
     * not the main thread, so view work is posted with runOnUiThread.
     */
    private class AlnorixWebAppInterface {
        @JavascriptInterface
        public String getDeviceLocation() {
            // Formats the fix as latitude:longitude, for example "52.5:13.4", or returns null when
            // no fix is known.
            return (mLastLocation != null) ?
                    mLastLocation.getLatitude() + ":" + mLastLocation.getLongitude() :
                    null;
        }

        @JavascriptInterface
        public void onIabClick(String sku, String params) {
            String skuId = null;

            // Names not listed here leave skuId null, and the call does nothing; params goes to
            // the purchase flow unchanged.
            switch (sku) {
                case "credit_single":
                    skuId = SKU_CREDIT_SINGLE;
                    break;
                case "credit_stage_1":
                    skuId = SKU_CREDIT_STAGE1;
                    break;
                case "credit_stage_2":
                    skuId = SKU_CREDIT_STAGE2;
                    break;
                case "credit_stage_3":
                    skuId = SKU_CREDIT_STAGE3;
                    break;
                case "subscription_monthly":
                    skuId = SKU_SUB_MONTHLY;
                    break;
                case "subscription_yearly":
                    skuId = SKU_SUB_YEARLY;
                    break;
            }

            if (skuId != null) {
                // For example "subscription_yearly" maps to sub_yearly_v1 and takes the
                // subscription flow, while "credit_stage_2" maps to credit_stage2_v1 and takes the
                // one-time flow.
                if (skuId.startsWith("credit")) {
                    mHelper.launchPurchaseFlow(MainActivity.this, skuId, 10001, mPurchaseFinishedListener, params);
                } else if (skuId.startsWith("sub")) {
                    mHelper.launchSubscriptionPurchaseFlow(MainActivity.this, skuId, 10001, mPurchaseFinishedListener, params);
                }
            }
        }

        @JavascriptInterface
        public void returnToMainWebView() {
            if (webViewPop != null) {
                // Lets the popup's page close itself; the close is posted because WebView must be
                // touched on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeWebViewPop();
                    }
                });
            }
        }

        @JavascriptInterface
        public void onShowInterstitialAd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // VIP users never get interstitials; the check runs on the main thread using
                    // the helper's state at that moment.
                    if (mVipSubscriptionHelper.isVip() == false) {
                        mAdMobHelper.showInterstitialAd();
                    }
                }
            });
        }
    }

    private void onFileInputClick() {
        Intent takePictureIntent = null;

        if (mFileChooserParams.getAcceptTypes()[0].startsWith("image")) {
            // check permission
            if (fileInputPermissionChecked == false) {
                List<String> stringList = new ArrayList<>();

                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    stringList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    stringList.add(android.Manifest.permission.CAMERA);
                }

                // Set before prompting, so the call back from onRequestPermissionsResult, or the
                // direct call below, takes the else branch and cannot prompt again.
                fileInputPermissionChecked = true;

                if (stringList.size() > 0) {
                    String[] permissions = new String[stringList.size()];
                    ActivityCompat.requestPermissions(this, stringList.toArray(permissions), PERMISSION_FILE_INPUT_REQUEST_CODE);
                    return;
                } else {
                    // Nothing left to ask, so build the chooser again, now with the flag set, to
                    // include the camera option.
                    onFileInputClick();
                    return;
                }
            } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera is offered only if some app handles image capture and the target file
                // could be created; otherwise the chooser shows only the picker.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile;

                    try {
                        photoFile = createImageFile();
                        // Stored as a file: URI so onActivityResult can give it to the page when
                        // the capture returns no data.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } catch (IOException e) {
                        takePictureIntent = null;
                    }
                } else {
                    takePictureIntent = null;
                }
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // Cleared after use; each new chooser request brings fresh params through
        // onShowFileChooser.
        if (mFileChooserParams != null) {
            contentSelectionIntent.setType(mFileChooserParams.getAcceptTypes()[0]);
            // Multiple selection follows the input's mode, and such results come back as ClipData
            // in onActivityResult.
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mFileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

            mFileChooserParams = null;
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

        // EXTRA_INITIAL_INTENTS puts the camera next to the content pickers in a single chooser.
        if (takePictureIntent != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        }

        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    private void checkBlankWebViewResume() {
        // On resume, a popup that has no URL or has left the app's own origin is discarded, so the
        // user comes back to the main view.
        if (webViewPop != null) {
            String url = webViewPop.getUrl();

            if (url == null || isAppUrl(url) == false) {
                closeWebViewPop();
            }
        }
    }

    private void checkIntentUrl() {
        String url = null;
        Intent intent = getIntent();

        // A "path" extra is appended to base_url, so "/app/profile" loads base_url plus
        // "/app/profile"; removing the extra stops the next resume from loading it again.
        if (intent.getStringExtra("path") != null) {
            url = getString(R.string.base_url) + intent.getStringExtra("path");
            intent.removeExtra("path");
        } else if (intent.getData() != null && intent.getData().isHierarchical()) {
            // For a link intent the App Links target URL wins over the raw data; the data is
            // cleared so the link is handled only once.
            Uri uri = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());

            if (uri != null) {
                url = uri.toString();
            } else {
                url = intent.getDataString();
            }

            intent.setData(null);
        }

        // Only URLs on the app's own origin are loaded, and into the popup when one is open.
        if (url != null && isAppUrl(url)) {
            if (webViewPop != null) {
                webViewPop.loadUrl(url);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    private boolean isAppUrl(String url) {
        Uri base = Uri.parse(getString(R.string.base_url));
        Uri target = Uri.parse(url);

        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme()) &&
                base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost()) &&
                base.getPort() == target.getPort() &&
                target.getUserInfo() == null;
    }

    private void checkPurchasedItems() {
        // A missing helper is rebuilt, and its setup queries inventory; an existing one is queried
        // only after setup and while no other async billing operation is running.
        if (mHelper == null) {
            initIabHelper();
        } else if (mHelper.isSetupDone() && !mHelper.isAsyncInProgress()) {
            // query inventory - pick up missed purchases
            mHelper.queryInventoryAsync(mReceivedInventoryListener);
        }
    }

    private void closeWebViewPop() {
        // Callers must make sure webViewPop is non-null; the view is destroyed, removed from the
        // frame and the field cleared so the rest of the code sees no popup.
        webViewPop.destroy();
        frameLayout.removeView(webViewPop);
        webViewPop = null;
    }

    private void initBroadcastReceiver() {
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
    }

    private void initIabHelper() {
        String base64EncodedPublicKey = getString(R.string.rsa_pub);

        // A new helper replaces any earlier one; the key comes from the rsa_pub string resource.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // query inventory - pick up missed consumption
                    mHelper.queryInventoryAsync(mReceivedInventoryListener);
                }
            }
        });
    }

    private class AlnorixWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true keeps a URL out of the WebView: only app-origin URLs and the two
            // configured sign-in URL prefixes load in place, and everything else goes to other
            // apps.
            boolean shouldOverride = true;
            String url = String.valueOf(request.getUrl());

            // Navigating to the app's entry page closes an open popup, so the flow ends in the
            // main view.
            if (url.equals(getString(R.string.base_url) + "/app") && webViewPop != null) {
                closeWebViewPop();
            }

            if (!isAppUrl(url) &&
                !url.startsWith(getString(R.string.auth_fb_url)) &&
                !url.startsWith(getString(R.string.auth_google_url))) {

                // sms: and mailto: go to a SENDTO handler; if none exists, the error is ignored
                // and the URL is still not loaded.
                if (url.startsWith("sms:") || url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) { }
                } else if (url.startsWith("instagram:")) {
                    // Reads the "url" query parameter of the instagram: link and uses it as a
                    // drawable name in shareImage.
                    UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(url);
                    String title = urlQuerySanitizer.getValue("url");

                    shareImage(title);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) { }
                }
            } else {
                shouldOverride = false;
            }

            return shouldOverride;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Fallback: if no page has finished 6000 ms after this start, the splash is hidden
            // anyway; the check inside skips the work when onPageFinished already hid it.
            if (splashView.isShown()) {
                splashView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (splashView.isShown()) {
                            splashView.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 6000);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (splashView.isShown()) {
                splashView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            // Resent on every finished page until the page logs
            // "webview:pushNotificationKey:true".
            if (MainActivity.pushNotificationKey != null && pushNotificationKeySynced == false) {
                webView.loadUrl("javascript:window.storePushNotificationKey('" + MainActivity.pushNotificationKey + "', 0);");
            }

            // Resent the same way until the page logs "webview:deviceId:true".
            if (MainActivity.deviceId != null && deviceIdSynced == false) {
                webView.loadUrl("javascript:window.storeMobileDeviceId('" + MainActivity.deviceId + "');");
            }

            // A subscription found in inventory is reported again through consumeItem until the
            // page logs a message whose key starts with "sub" and whose value is "true".
            if (mVipSubscriptionHelper.getGooglePlaySubscription() != null && mVipSubscriptionHelper.isGooglePlaySubscriptionSynced() == false) {
                // set google play subscription
                consumeItem(mVipSubscriptionHelper.getGooglePlaySubscription());
            }

            // Asks the page for its data; the answer comes back as a "webview:data:..." console
            // message.
            if (mWebDataHelper.isWebDataSynced() == false) {
                // call request web data
                webView.loadUrl("javascript:window.onRequestWebData();");
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String requestUrl = request.getUrl().toString();

            // Requests for /assets/ on the base or asset host with an overridable extension are
            // served from local files; any exception falls through to the normal network load.
            if (   (requestUrl.startsWith(getString(R.string.base_url)) ||
                    requestUrl.startsWith(getString(R.string.asset_url))) &&
                    requestUrl.contains("/assets/")) {

                String ext = WebviewResourceMappingHelper.getFileExt(requestUrl);

                if (WebviewResourceMappingHelper.getOverridableExtensions().contains(ext)) {
                    try {
                        return mWebResourceHelper.getWebResourceResponseFromLocalFilePath(requestUrl);
                    } catch (Exception e) { }
                }
            }

            return super.shouldInterceptRequest(view, request);
        }

        private void shareImage(String title) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");

            if (launchIntent != null) {
                // Shares a bundled drawable: dashes become underscores to form the resource name,
                // so "my-photo" points at drawable/my_photo.
                Uri imageUri = Uri.parse("android.resource://com.alnorix/drawable/" + title.replace("-", "_"));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setPackage("com.instagram.android");
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                sendIntent.setType("image/jpg");

                startActivity(sendIntent);
            } else {
                // Without the Instagram app installed, opens its store page instead; a missing
                // store app is ignored.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.instagram.android"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) { }
            }
        }
    }

    private class AlnorixChromeClient extends WebChromeClient {
        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // Handles a page's request for a new window by creating a full-size WebView stacked
            // over the main one in the same frame; sending the message gives the new view to
            // WebView.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            webViewPop = new WebView(MainActivity.this);
            // Same settings, bridge and clients as the main view, so a popup follows the same URL
            // rules and can call returnToMainWebView.
            setWebViewSettings(webViewPop);
            webViewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frameLayout.addView(webViewPop);
            transport.setWebView(webViewPop);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage.message();

            // Channel from page to app: messages shaped "webview:key:value" are split on ':', so
            // "webview:deviceId:true" sets deviceIdSynced; only the third field is read, so a
            // value must not contain another colon.
            if (message.startsWith("webview")) {
                String[] messages = message.split(":");

                if (messages[1].startsWith("sub")) {
                    mVipSubscriptionHelper.setGooglePlaySubscriptionSynced(messages[2].equals("true"));
                } else if (messages[1].equals("pushNotificationKey")) {
                    pushNotificationKeySynced = messages[2].equals("true");
                } else if (messages[1].equals("deviceId")) {
                    deviceIdSynced = messages[2].equals("true");
                } else if (messages[1].equals("data")) {
                    mWebDataHelper.setWebData(messages[2]);

                    // vipStatus from the web data feeds the subscription helper alongside the Play
                    // inventory result.
                    String vipStatus = (String) mWebDataHelper.getValue("vipStatus");
                    if (vipStatus != null) {
                        mVipSubscriptionHelper.setWebDataSubscription(vipStatus);

                        // Ads change only once the helper reports that both sources have been
                        // checked: VIP removes them, otherwise they start.
                        if (mVipSubscriptionHelper.isAllChecked()) {
                            if (mVipSubscriptionHelper.isVip()) {
                                mAdMobHelper.destroy();
                            } else {
                                mAdMobHelper.initialize();
                            }
                        }
                    }
                } else if (messages[1].equals("debug")) {

                }
            }

            // Returning true marks every console message as handled, so none reaches the default
            // console log.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Both views share one progress bar: it shows while a load is below 100 and hides at
            // 100, and the isShown checks avoid setting the same visibility again.
            if (newProgress == 100 && progressBarHolder.isShown()) {
                progressBarHolder.setVisibility(View.GONE);
            } else if (newProgress < 100 && !progressBarHolder.isShown()) {
                progressBarHolder.setVisibility(View.VISIBLE);
            }

            progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A chooser still pending is answered with null first, because each callback expects
            // exactly one answer.
            if(mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;
            mFileChooserParams = fileChooserParams;

            onFileInputClick();

            // Returning true tells WebView the app owns the callback and will answer it later.
            return true;
        }
    }

    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A token sent by local broadcast under the action "tokenReceiver" replaces the key
            // and clears the synced flag, so the next finished page sends it again.
            String data = intent.getStringExtra("token");
            if (data != null) {
                pushNotificationKey = data;
                pushNotificationKeySynced = false;
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // On success the purchase is reported to the page; a failure does nothing.
            if (result.isFailure()) {
                return;
            } else if (result.isSuccess()){
                // consume item
                consumeItem(info);
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (!result.isFailure()) {
                // check for each types of purchases and consume them
                if (inv.hasPurchase(SKU_CREDIT_SINGLE)) {
                    mHelper.consumeAsync(inv.getPurchase(SKU_CREDIT_SINGLE), mConsumeFinishedListener);
                }

                if (inv.hasPurchase(SKU_CREDIT_STAGE1)) {
                    mHelper.consumeAsync(inv.getPurchase(SKU_CREDIT_STAGE1), mConsumeFinishedListener);
                }

                if (inv.hasPurchase(SKU_CREDIT_STAGE2)) {
                    mHelper.consumeAsync(inv.getPurchase(SKU_CREDIT_STAGE2), mConsumeFinishedListener);
                }

                if (inv.hasPurchase(SKU_CREDIT_STAGE3)) {
                    mHelper.consumeAsync(inv.getPurchase(SKU_CREDIT_STAGE3), mConsumeFinishedListener);
                }

                // Monthly is taken when both subscriptions are owned; owning either one removes
                // ads straight away.
                if (inv.hasPurchase(SKU_SUB_MONTHLY) || inv.hasPurchase(SKU_SUB_YEARLY)) {
                    if (inv.hasPurchase(SKU_SUB_MONTHLY)) {
                        mVipSubscriptionHelper.setGooglePlaySubscription(inv.getPurchase(SKU_SUB_MONTHLY));
                    } else if (inv.hasPurchase(SKU_SUB_YEARLY)) {
                        mVipSubscriptionHelper.setGooglePlaySubscription(inv.getPurchase(SKU_SUB_YEARLY));
                    }

                    mAdMobHelper.destroy();
                } else {
                    // Without a Play subscription, ads start only once the helper reports all
                    // sources checked and no VIP, so a VIP status from web data still keeps them
                    // off.
                    mVipSubscriptionHelper.setGooglePlaySubscription();

                    if (mVipSubscriptionHelper.isAllChecked() && !mVipSubscriptionHelper.isVip()) {
                        mAdMobHelper.initialize();
                    }
                }
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase info, IabResult result) {
            if (result.isSuccess()) {
            }
        }
    };

    public void consumeItem(Purchase item) {
        try {
            // Reports the purchase to the page as JSON through onAppItemPurchased, e.g.
            // {"sku":"credit_single_v1","token":...,"deviceType":0,"verify":...}, then queries
            // inventory again, where the listener does the actual consumption of credit products;
            // any exception is printed and also skips that query.
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("sku", item.getSku());
            jsonObject.put("token", item.getToken());
            jsonObject.put("deviceType", 0);
            jsonObject.put("verify", item.getDeveloperPayload());

            webView.loadUrl("javascript:window.onAppItemPurchased(" + jsonObject.toString() + ");");
            mHelper.queryInventoryAsync(mReceivedInventoryListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    private GoogleApiClient buildGoogleApiClient() {
        return new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewSettings(WebView view) {
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        // The bridge name is what page script calls, for example
        // window.android.onIabClick("credit_single", params).
        view.addJavascriptInterface(new AlnorixWebAppInterface(), "android");
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        // Needed so that window.open in the page reaches onCreateWindow and gets a popup.
        view.getSettings().setSupportMultipleWindows(true);

        // Enable app cache
        File dir = getCacheDir();

        if(!dir.exists()) {
            dir.mkdirs();
        }

        view.getSettings().setAppCachePath(dir.getPath());
        view.getSettings().setAppCacheEnabled(true);
        view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        view.setWebViewClient(new AlnorixWebViewClient());
        view.setWebChromeClient(new AlnorixChromeClient());

        try {
            // Found by reflection so that, where the method is missing, only a printed exception
            // results; compatibility mode lets some insecure subresources load on secure pages.
            Method m = WebSettings.class.getMethod("setMixedContentMode", int.class);
            if (m != null) {
                m.invoke(view.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private File createImageFile() throws IOException {
        // The prefix has the shape JPEG_yyyyMMdd_HHmmss_ with US-locale digits; createTempFile
        // adds a unique number and ".jpg" inside the public Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }
}
