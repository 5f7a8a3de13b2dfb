/*
 * Combines two sources of VIP status, a Google Play subscription and a numeric status from web
 * data, and records whether each has reported yet. isAllChecked turns true only after both a
 * setGooglePlaySubscription overload and setWebDataSubscription have run.
 */
package com.alnorix.helpers;

import android.text.TextUtils;

import com.alnorix.util.Purchase;

public class VipSubscriptionHelper {

    private Boolean isGooglePlayChecked = false;
    private Boolean isGooglePlaySubscriptionSynced = false;
    private Boolean isWebDataChecked = false;
    private Purchase googlePlaySubscription;
    private int webVipStatus = -1;

    public Boolean isAllChecked() {
        return isGooglePlayChecked && isWebDataChecked;
    }

    public Boolean isGooglePlaySubscriptionSynced() {
        return isGooglePlaySubscriptionSynced;
    }

    public Boolean isVip() {
        // Either source suffices; webVipStatus starts at -1, so "3" or higher from the web makes
        // the user VIP and "2" does not.
        return googlePlaySubscription != null || webVipStatus >= 3;
    }

    public Purchase getGooglePlaySubscription() {
        return googlePlaySubscription;
    }

    public void setGooglePlaySubscription(Purchase subscription) {
        // A purchase with the same token keeps the current synced state; a new or different one
        // resets it so it gets synced again.
        if (googlePlaySubscription == null || !TextUtils.equals(googlePlaySubscription.getToken(), subscription.getToken())) {
            googlePlaySubscription = subscription;
            isGooglePlaySubscriptionSynced = false;
        }
        isGooglePlayChecked = true;
    }

    /**
     * Clears the Play purchase without touching the synced flag.
     */
    public void setGooglePlaySubscription() {
        googlePlaySubscription = null;
        isGooglePlayChecked = true;
    }

    public void setGooglePlaySubscriptionSynced(Boolean value) {
        isGooglePlaySubscriptionSynced = value;
    }

    public void setWebDataSubscription(String value) {
        try{
            webVipStatus = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isWebDataChecked = true;
    }

}
