/*
 * Stand-in for the Google Mobile Ads SDK's ad request, which no registry here serves: it carries
 * nothing, since the stand-in AdView fetches no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * Builds an empty request; the SDK's builder also takes targeting such as keywords, which
         * this stub lacks.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
