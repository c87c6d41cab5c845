// Stand-in for the obfuscated SVG image view that Main uses for the board background and the
// help overlay: androidsvg's SVGImageView, whose setImageAsset it inherits.
package com.a.a;

import android.content.Context;

import com.caverock.androidsvg.SVGImageView;

public class f extends SVGImageView {
    public f(Context context) {
        super(context);
    }
}
