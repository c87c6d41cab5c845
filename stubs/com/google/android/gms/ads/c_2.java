// Stand-in for the ad library's ad request and its builder, under the obfuscated names Main
// uses; no ad service runs here.
package com.google.android.gms.ads;

public final class c_2 {
    public static final class a {
        /** Builds the request. */
        public c_2 a() {
            return new c_2();
        }
    }
}
