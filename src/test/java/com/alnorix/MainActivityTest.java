/*
 * Drives MainActivity under Robolectric. Each test builds the activity, plays the web page's part
 * by calling the web view's clients, console and JavaScript bridge directly, and checks what the
 * activity loads, starts or shows. LoadRecorder captures every loadUrl so tests can see the
 * JavaScript the app injects. Before each test the setup clears that list, runs AsyncTask work
 * inline and registers PlayBillingService as the billing service to bind. start must run before
 * any helper that reads webView, and getNextStartedActivity consumes intents, so tests drain the
 * ones they don't check.
 */
package com.alnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.PlayBillingService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadRecorder.class)
public class MainActivityTest {

    /** Keeps every URL that the app loads into a web view; Robolectric's shadow keeps the last. */
    @Implements(WebView.class)
    public static class LoadRecorder extends ShadowWebView {
        /**
         * Static, so the main view and pop-ups record into one list. Because it outlives a single
         * test, registerPlayStore clears it.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling through keeps getLastLoadedUrl working for the tests that read it.
            super.loadUrl(url);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every expected URL is built from this resource, so the tests follow whatever base the build
     * configures.
     */
    private final String base = app.getString(R.string.base_url);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void registerPlayStore() {
        LoadRecorder.loaded.clear();
        // Background AsyncTask work runs inline on the calling thread, so only the onPostExecute
        // steps wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Makes a bind with the billing action and Play package succeed and return
        // PlayBillingService's binder, so IabHelper setup can complete.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingService.ACTION_BIND).setPackage(PlayBillingService.PACKAGE),
                new ComponentName(PlayBillingService.PACKAGE, "InAppBillingService"), new PlayBillingService(app));
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webview);
        // Runs main-thread work posted during startup, so tests start from a settled activity.
        idle();
    }

    private void start() {
        start(new Intent(app, MainActivity.class));
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android pauses a resumed activity before it hands it a new intent. */
    private void newIntent(Intent intent) {
        controller.pause().newIntent(intent).resume();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    private void log(String message) {
        // Page console output goes through the chrome client. The tests use it to send the app's
        // "webview:key:value" messages as the page would.
        chrome().onConsoleMessage(new ConsoleMessage(message, "", 0, ConsoleMessage.MessageLevel.LOG));
    }

    private void pageFinished() {
        LoadRecorder.loaded.clear();
        // Reports the app page as finished; because the list was emptied first, it then holds only
        // the JavaScript that this event injected.
        client().onPageFinished(webView, base + "/app");
    }

    /** Calls the page's "android" object as the page's JavaScript does. */
    private Object js(WebView view, String name, Object... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("android");
        // The first public method with a matching name is called, whatever its arity, so arguments
        // must fit that method.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // setAccessible lets the call go through even when the bridge's class is not
                // public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new AssertionError(name);
    }

    private static WebResourceRequest request(final String url) {
        // Each request is a main-frame GET with a gesture and no headers, enough for the override
        // and intercept checks.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private WebView openPopUp() {
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.webviewFrame);
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // Asks for a non-dialog window opened by a user gesture; the transport rides in the
        // message that the activity receives.
        chrome().onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        idle();
        // The new pop-up is taken to be the last child the activity added to the frame.
        WebView popUp = (WebView) frame.getChildAt(frame.getChildCount() - 1);
        popUp.loadUrl(base + "/popup");
        return popUp;
    }

    /** The person's answer to the permission dialog. */
    private void answerPermissions(int requestCode, int answer, String... permissions) {
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Only a granted answer changes the app's permissions, just as a denied dialog leaves
            // them unchanged.
            shadowOf(app).grantPermissions(permissions);
        }
        int[] answers = new int[permissions.length];
        java.util.Arrays.fill(answers, answer);
        activity.onRequestPermissionsResult(requestCode, permissions, answers);
    }

    private String lastStarted() {
        // Pops the next started intent off Robolectric's queue, so each call reads a different
        // intent.
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    @Test
    public void startLoadsTheWebApp() {
        start();
        View splash = activity.findViewById(R.id.splash);
        View progress = activity.findViewById(R.id.progressBarContainer);

        assertEquals(base + "/app", shadowOf(webView).getLastLoadedUrl());
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());

        // Full progress hides the bar, and partial progress shows it again.
        chrome().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        chrome().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());

        pageFinished();
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void linksStayInTheAppOrOpenOutside() {
        start();

        // false means the web view keeps the load: the app's own paths and the Google sign-in URL
        // stay inside.
        assertFalse(client().shouldOverrideUrlLoading(webView, request(base + "/profile")));
        assertFalse(client().shouldOverrideUrlLoading(webView, request(app.getString(R.string.auth_google_url) + "signin")));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("mailto:help@alnorix.example")));
        assertEquals(Intent.ACTION_SENDTO, lastStarted());
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")));
        assertEquals(Intent.ACTION_VIEW, lastStarted());
        // A host that only begins with the base's text, or with the Google host's, counts as
        // outside.
        assertTrue(client().shouldOverrideUrlLoading(webView, request(base + ".elsewhere.example/app")));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://accounts.google.com.elsewhere.example/")));

        // A device with no app for the link: the link is dropped and the app keeps running.
        shadowOf(app).checkActivities(true);
        // After checkActivities(true) no activity resolves these, and the test only requires that
        // the link is consumed without a crash.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("sms:5550100")));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("unknown-scheme:x")));
    }

    @Test
    public void instagramLinkSharesTheDrawableOrOpensTheStore() {
        start();
        shadowOf(app).checkActivities(true);
        // Runs once while no activity can take intents, and must not throw; checks are then turned
        // off again.
        client().shouldOverrideUrlLoading(webView, request("instagram://share?url=ic-stat-pedal"));
        shadowOf(app).checkActivities(false);

        // With no launchable Instagram package registered, the link opens the store page instead.
        client().shouldOverrideUrlLoading(webView, request("instagram://share?url=ic-stat-pedal"));
        assertEquals("market://details?id=com.instagram.android", shadowOf(app).getNextStartedActivity().getDataString());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android");
        // Registering a launcher entry makes Instagram look installed, which switches the link to
        // a share.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, resolveInfo("com.instagram.android"));
        client().shouldOverrideUrlLoading(webView, request("instagram://share?url=ic-stat-pedal"));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The url parameter's dashes become underscores in the drawable name that is shared.
        assertEquals(Uri.parse("android.resource://com.alnorix/drawable/ic_stat_pedal"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Gives the package manager just enough to resolve the launcher intent to a package.
     */
    private static android.content.pm.ResolveInfo resolveInfo(String packageName) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        return info;
    }

    @Test
    public void popUpOpensAndClosesWithBackAndJavaScript() throws Exception {
        start();
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.webviewFrame);
        int views = frame.getChildCount();

        WebView popUp = openPopUp();
        assertEquals(views + 1, frame.getChildCount());
        // returnToMainWebView closes the pop-up only after idle, so its work is posted to the main
        // thread.
        js(popUp, "returnToMainWebView");
        idle();
        assertEquals(views, frame.getChildCount());

        popUp = openPopUp();
        shadowOf(popUp).setCanGoBack(true);
        // Back goes back inside the pop-up while it has history, and closes the pop-up once it has
        // none.
        activity.onBackPressed();
        assertEquals(1, shadowOf(popUp).getGoBackInvocations());
        shadowOf(popUp).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(views, frame.getChildCount());

        openPopUp();
        // Navigating the main view to the app closes an open pop-up.
        client().shouldOverrideUrlLoading(webView, request(base + "/app"));
        assertEquals(views, frame.getChildCount());

        popUp = openPopUp();
        popUp.loadUrl(base + ".elsewhere.example/");
        // After the pop-up loads a foreign address, a pause and resume leaves the frame without
        // it.
        controller.pause().resume();
        assertEquals(views, frame.getChildCount());

        // With the pop-ups gone, back first walks the main view's history and then finishes the
        // activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksLoadOnlyTheAppsOwnUrls() {
        // The path extra is appended to the base URL.
        start(new Intent(app, MainActivity.class).putExtra("path", "/inbox"));
        assertEquals(base + "/inbox", shadowOf(webView).getLastLoadedUrl());

        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/event/5")));
        assertEquals(base + "/event/5", shadowOf(webView).getLastLoadedUrl());

        // Each refused link leaves the last loaded URL at /event/5: a foreign host, another port,
        // user info in the URL, and plain http.
        for (String url : new String[] {"https://elsewhere.example/event/5", base + ":8443/event/5",
                base.replace("://", "://user@") + "/event/5", base.replace("https:", "http:") + "/event/5"}) {
            newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            assertEquals(base + "/event/5", shadowOf(webView).getLastLoadedUrl());
        }

        Bundle appLink = new Bundle();
        appLink.putString("target_url", base + "/event/6");
        // For app-link data, target_url is followed rather than the intent's own URL.
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://applinks.example/e6")).putExtra("al_applink_data", appLink));
        assertEquals(base + "/event/6", shadowOf(webView).getLastLoadedUrl());

        WebView popUp = openPopUp();
        // While a pop-up is open, a new deep link loads into the pop-up, not the main view.
        newIntent(new Intent(app, MainActivity.class).putExtra("path", "/chat"));
        assertEquals(base + "/chat", shadowOf(popUp).getLastLoadedUrl());
    }

    @Test
    public void pushKeyGoesToThePageUntilItIsStored() {
        start();
        // The device id is already stored and user data is known, so only the push key is still
        // owed to the page.
        log("webview:deviceId:true");
        log("webview:data:userId=7");
        String token = "javascript:window.storePushNotificationKey('" + FirebaseInstanceId.getInstance().getToken() + "', 0);";

        pageFinished();
        // The injected call carries the current token followed by 0.
        assertEquals(List.of(token), LoadRecorder.loaded);

        log("webview:pushNotificationKey:true");
        // A refreshed token from the messaging service makes the key owed again, even though the
        // page had confirmed the old one.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("refreshed-token");
        idle();
        pageFinished();
        assertEquals(List.of("javascript:window.storePushNotificationKey('refreshed-token', 0);"), LoadRecorder.loaded);

        log("webview:pushNotificationKey:true");
        pageFinished();
        assertEquals(List.of(), LoadRecorder.loaded);
    }

    @Test
    public void deviceIdGoesToThePageUntilItIsStored() {
        start();
        log("webview:pushNotificationKey:true");
        log("webview:data:userId=7");

        // With the push key stored, the finished page receives storeMobileDeviceId with the
        // advertising id instead.
        pageFinished();
        assertEquals(List.of("javascript:window.storeMobileDeviceId('" + AdvertisingIdClient.getAdvertisingIdInfo(app).getId() + "');"),
                LoadRecorder.loaded);

        log("webview:deviceId:true");
        pageFinished();
        assertEquals(List.of(), LoadRecorder.loaded);
    }

    @Test
    public void webDataDecidesBetweenAdsAndVip() {
        start();
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.parentView);
        int views = parent.getChildCount();
        log("webview:pushNotificationKey:true");
        log("webview:deviceId:true");

        // With both ids stored but no user data yet, the page is asked for its data.
        pageFinished();
        assertEquals(List.of("javascript:window.onRequestWebData();"), LoadRecorder.loaded);

        log("webview:data:userId=7&vipStatus=1");
        // vipStatus=1 adds two views to the parent, and the request for data stops once data has
        // arrived.
        assertEquals(views + 2, parent.getChildCount());
        pageFinished();
        assertEquals(List.of(), LoadRecorder.loaded);

        log("webview:data:userId=7&vipStatus=3");
        // vipStatus=3 removes those two views again.
        assertEquals(views, parent.getChildCount());
    }

    @Test
    public void interstitialIsShownToNonVipAndLoadedAgain() throws Exception {
        start();
        log("webview:data:userId=7&vipStatus=1");

        // Each call with vipStatus=1 logs a close, so two are counted; after vipStatus=3 the third
        // call adds none.
        js(webView, "onShowInterstitialAd");
        js(webView, "onShowInterstitialAd");
        log("webview:data:userId=7&vipStatus=3");
        js(webView, "onShowInterstitialAd");
        assertEquals(2, ShadowLog.getLogsForTag("alnorix_debug").stream().filter(l -> l.msg.equals("Interstitial Ad Closed.")).count());
    }

    @Test
    public void purchaseStartsThePlayFlowAndAnUnverifiedResultIsRefused() throws Exception {
        start();

        js(webView, "onIabClick", "unknown_sku", "{}");
        // An unknown sku starts no purchase screen.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        js(webView, "onIabClick", "credit_single", "{\"user\":7}");
        // A known sku starts Play's purchase screen with request code 10001, and the product and
        // payload come from the page's arguments.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        LoadRecorder.loaded.clear();
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"credit_single_v1\",\"purchaseToken\":\"t1\",\"developerPayload\":\"{\\\"user\\\":7}\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // Hands the result back for the intent the purchase flow started; the test expects this
        // signature to be refused, so nothing reaches the page.
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, result);
        idle();
        assertEquals(List.of(), LoadRecorder.loaded);
    }

    @Test
    public void locationIsAskedForThenAnsweredToThePage() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(9.25);
        location.setTime(System.currentTimeMillis());
        // The last known GPS fix is in place before start, so the answer can come from it as soon
        // as permission is granted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        start();
        assertEquals(permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        answerPermissions(10, PackageManager.PERMISSION_GRANTED, permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION);
        // The location comes back as latitude and longitude joined by a colon.
        assertEquals("48.5:9.25", js(webView, "getDeviceLocation"));
    }

    /**
     * Each test gets a fresh instance, so indexes into this list start at 0 in every test.
     */
    private final List<Uri[]> picked = new ArrayList<>();

    private void showFileChooser(final String type) {
        // Every callback value, including null, is appended to picked in arrival order.
        chrome().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) { picked.add(value); }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    @Test
    public void fileInputAsksForCameraPermissionAndHandsBackThePick() {
        // Fine location is granted beforehand, and whatever start launches is drained, so the next
        // requests and intents belong to the file chooser.
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION);
        start();
        shadowOf(app).getNextStartedActivity();

        showFileChooser("image/*");
        // An image input asks for storage and camera under request code 11 before anything opens.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(11, PackageManager.PERMISSION_GRANTED, permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // After the grant a chooser opens, and a single returned data Uri comes back as a
        // one-element array.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked.get(0)[0]);

        showFileChooser("application/pdf");
        Intent files = new Intent();
        files.setClipData(ClipData.newRawUri("", Uri.parse("content://docs/1")));
        files.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        // Several picks arrive as clip data, and each item becomes one array entry.
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, files);
        assertEquals(2, picked.get(1).length);
    }

    @Test
    public void deniedPermissionOrCancelGivesNull() {
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION);
        start();
        shadowOf(app).getNextStartedActivity();

        showFileChooser("image/*");
        // Both a denied permission and a cancelled chooser end the request with null, so the page
        // is never left waiting.
        answerPermissions(11, PackageManager.PERMISSION_DENIED, permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA);
        showFileChooser("image/*");
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertNull(picked.get(0));
        assertNull(picked.get(1));
    }

    @Test
    public void cachedAssetIsAnsweredFromTheFilesDir() throws Exception {
        start();
        // A file under files/assets stands in for an asset the app has cached.
        File cached = new File(app.getFilesDir(), "assets/app-3f9a.css");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write("body{}".getBytes("UTF-8"));
        }

        WebResourceResponse response = client().shouldInterceptRequest(webView, request(base + "/assets/app-3f9a.css"));
        // The response is served from the file with a MIME type derived from its extension.
        assertEquals("text/css", response.getMimeType());
        assertEquals("body{}", new String(response.getData().readAllBytes(), "UTF-8"));
        // Requests outside the cached assets return null and go to the network as usual.
        assertNull(client().shouldInterceptRequest(webView, request(base + "/api/user.json")));
    }

    @Test
    public void textSelectionEndsWhenTheAppPauses() {
        start();
        final boolean[] finished = {false};

        activity.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { finished[0] = true; }
        });
        // Pausing the activity finishes an open action mode, so its destroy callback runs.
        controller.pause();
        assertTrue(finished[0]);
    }
}
