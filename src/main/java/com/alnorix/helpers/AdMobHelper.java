/*
 * Adds a banner ad, a caption above it and a preloaded interstitial ad to a caller-supplied
 * LinearLayout, and can tear them down and rebuild them. The constructor only stores the context
 * and layout; nothing appears until initialize is called. Two flags steer the lifecycle:
 * isInitialized makes the SDK start once per helper, and isDestroyed, which starts true, decides
 * whether initialize builds the views or destroy removes them. So initialize, destroy, initialize
 * again is a valid sequence that rebuilds fresh views. showInterstitialAd only works between
 * initialize and destroy.
 */
package com.alnorix.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.alnorix.R;

/**
 * The AdMobHelper Class handles Initialization, Destruction, Showing, and Loading of Interstitial
 * Ads and Banner Ads.
 */
public class AdMobHelper {

    //context and parentLayout is passed as parameters in the constructor
    private Context context;
    private LinearLayout parentLayout;

    //interstitialAd holds the interstitial ad, adView and adText are dynamically
    //added to parentLayout
    private InterstitialAd interstitialAd;
    private AdView adView;
    private TextView adText;

    //Boolean to keep track of AdMob's object initialization
    private Boolean isInitialized;
    private Boolean isDestroyed;

    // Logging variables
    private final String TAG = "alnorix_debug";
    private final boolean DEBUG = true;

    //Constructor method is called upon AdMobHelper class instantiation
    public AdMobHelper(Context activityContext, LinearLayout activityLayout) {
        context = activityContext;
        parentLayout = activityLayout;
        isInitialized = false;
        // Starting as destroyed is what lets the first initialize call create the views.
        isDestroyed = true;
    }

    public void initialize() {
        //Boolean to make sure ads initialization is only happening once
        if (!isInitialized) {
            //Initializing Google AdMob SDK with app ID
            MobileAds.initialize(context, context.getString(R.string.admob_app_id));
            isInitialized = true;
        }

        if (isDestroyed) {
            // The caption is added before the banner, so it comes first in the layout's child
            // order.
            setUpAdText();
            setUpBannerAd();
            setUpInterstitialAd();
            isDestroyed = false;
        }

        if (DEBUG)
            Log.d(TAG, "adMobHelper initialized"); // Log something
    }

    public void destroy() {
        if (!isDestroyed) {
            // The banner is detached and its destroy method is called before the reference is
            // dropped; nulling interstitialAd is why showInterstitialAd checks isDestroyed first.
            parentLayout.removeView(adView);
            adView.destroy();
            parentLayout.removeView(adText);
            interstitialAd = null;
            isDestroyed = true;
        }

        if (DEBUG)
            Log.d(TAG, "adMobHelper destroyed"); // Log something
    }

    /**
     * Display's Interstitial Ad to screen.
     */
    public boolean showInterstitialAd() {
        if (DEBUG)
            Log.d(TAG, "adMobHelper showing interstitial ad"); // Log something

        // Short-circuit order matters: after destroy interstitialAd is null, so isDestroyed must
        // be tested before isLoaded; an ad still loading also yields false, letting the caller
        // carry on without one.
        if (isInitialized && !isDestroyed && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    /**
     * Creates a new AdRequest Object each time on demand.
     */
    private AdRequest requestAd() {
        return new AdRequest.Builder().build();
    }

    private void setUpAdText() {
        LinearLayout.LayoutParams adTextLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        adText = new TextView(context);
        adText.setLayoutParams(adTextLayout);
        adText.setBackgroundColor(context.getResources().getColor(R.color.colorBackground));
        adText.setTextColor(Color.WHITE);
        adText.setGravity(Gravity.CENTER);
        adText.setText(context.getString(R.string.ad_free_text));
        // Size 10 is in scaled pixels, the TextView default unit.
        adText.setTextSize(10);

        parentLayout.addView(adText);
    }

    /**
     * Initializes added AdView, which will display on the bottom
     * of the screen.
     */
    private void setUpBannerAd() {
        LinearLayout.LayoutParams adViewLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        adViewLayout.gravity = Gravity.CENTER_HORIZONTAL;

        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getString(R.string.admob_bottom_banner_ad_id));
        adView.setLayoutParams(adViewLayout);
        // The load request is started before the view is attached; the banner fills in once the ad
        // arrives.
        adView.loadAd(requestAd());

        parentLayout.addView(adView);
    }

    /**
     * Initializes Interstitial Ad and reloads it each time it is closed.
     */
    private void setUpInterstitialAd() {
        //setup ad to InterstitialAd
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.admob_interstitial_ad_id));
        interstitialAd.loadAd(requestAd());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                //Load a new ad upon current ad being closed
                if (DEBUG)
                    Log.d(TAG, "Interstitial Ad Closed.");
                // Reloading on close means each shown interstitial is replaced, so the next
                // showInterstitialAd call can find a loaded ad.
                interstitialAd.loadAd(requestAd());
            }
        });
    }
}
