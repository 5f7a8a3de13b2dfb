package com.alnorix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheWebApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);

        assertEquals(activity.getString(R.string.base_url) + "/app", shadowOf(webView).getLastLoadedUrl());
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
