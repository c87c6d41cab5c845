// Stand-in for the ad library's banner view, under the obfuscated names Main uses: no ad
// service runs here, so a loaded banner is a plain placeholder that says so.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class e_2 extends TextView {
    public e_2(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(d_2 size) {
    }

    public void setAdUnitId(String id) {
    }

    /** Loads an ad for the request. */
    public void a(c_2 request) {
        setText("Ad");
    }

    /** Resumes the banner. */
    public void a() {
    }

    /** Pauses the banner. */
    public void b() {
    }

    /** Destroys the banner. */
    public void c() {
    }
}
