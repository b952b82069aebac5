/*
 * Stand-in for the Google Mobile Ads SDK's banner view, which no registry here serves: a plain grey
 * strip that reads "Ad" once loaded and notes the lifecycle call it got last. It shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends TextView here, whereas the SDK's AdView is a ViewGroup.
 */
public class AdView extends TextView {
    /** The last call: loaded, resumed, paused or destroyed. */
    public String state = "";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only sets the text and the state; the SDK's loadAd requests an ad over the network and shows
     * it once it arrives.
     */
    public void loadAd(AdRequest request) {
        state = "loaded";
        setText("Ad");
    }

    public void resume() {
        state = "resumed";
    }

    public void pause() {
        state = "paused";
    }

    public void destroy() {
        state = "destroyed";
    }
}
