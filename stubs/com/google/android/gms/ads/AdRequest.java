// Stand-in for the Google Mobile Ads SDK, which the registries here do not serve: no ad network.
package com.google.android.gms.ads;

/** A request for one ad; it carries no targeting. */
public final class AdRequest {
    /** The error code for a request that the ad network could not fill. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
