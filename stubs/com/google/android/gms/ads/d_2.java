// Stand-in for the ad library's banner size, under the obfuscated name Main uses; no ad service
// runs here.
package com.google.android.gms.ads;

public final class d_2 {
    /** The banner size. */
    public static final d_2 g = new d_2();
}
