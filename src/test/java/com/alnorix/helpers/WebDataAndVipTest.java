/*
 * Checks two helpers that hold account values. WebDataHelper parses a query-style string and keeps
 * it only when it carries a userId. VipSubscriptionHelper combines a web VIP status with a Google
 * Play subscription once both sides have been set.
 */
package com.alnorix.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnorix.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebDataAndVipTest {

    @Test
    public void webDataIsKeptOnlyWithAUserId() {
        WebDataHelper webData = new WebDataHelper();

        webData.setWebData("userId=7&vipStatus=3");
        assertTrue(webData.isWebDataSynced());
        assertEquals("3", webData.getValue("vipStatus"));

        // A string without userId is expected to drop the earlier values as well, not merge with
        // them.
        webData.setWebData("vipStatus=1");
        assertFalse(webData.isWebDataSynced());
        assertNull(webData.getValue("userId"));
        assertNull(webData.getValue("vipStatus"));
    }

    @Test
    public void vipNeedsStatusThreeOrASubscriptionOnceBothAreChecked() throws Exception {
        VipSubscriptionHelper vip = new VipSubscriptionHelper();

        vip.setWebDataSubscription("2");
        assertFalse(vip.isAllChecked());
        // The no-argument call marks the Play side as checked with no subscription; only then does
        // isAllChecked turn true.
        vip.setGooglePlaySubscription();
        assertTrue(vip.isAllChecked());
        assertFalse(vip.isVip());

        // A status that does not parse counts as not VIP rather than throwing.
        vip.setWebDataSubscription("not a number");
        assertFalse(vip.isVip());
        vip.setGooglePlaySubscription(new Purchase("subs", "{\"productId\":\"sub_monthly_v1\",\"purchaseToken\":\"t\"}", ""));
        assertTrue(vip.isVip());
        vip.setGooglePlaySubscription();
        vip.setWebDataSubscription("3");
        assertTrue(vip.isVip());
    }
}
