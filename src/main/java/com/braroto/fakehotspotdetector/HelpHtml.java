/*
 * Shows the help page bundled with the app in a zoomable WebView, with a banner ad below it. Each
 * lifecycle callback looks the ad view up again, then resumes it, pauses it before the superclass
 * pause, or destroys it before the superclass destroy.
 */
package com.braroto.fakehotspotdetector;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HelpHtml extends Activity {

    WebView helpWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.helphtml);

        helpWebView = (WebView) findViewById(R.id.html_help_text);
        helpWebView.loadUrl("file:///android_asset/FakeHotspotDetectorHelpText.htm");
        helpWebView.getSettings().setBuiltInZoomControls(true);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdView mAdView = findViewById(R.id.adView);
        mAdView.resume();
    }

    @Override
    public void onPause() {
        AdView mAdView = findViewById(R.id.adView);
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AdView mAdView = findViewById(R.id.adView);
        mAdView.destroy();
        super.onDestroy();
    }

}
