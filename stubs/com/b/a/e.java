// Stand-in for the obfuscated SVG loader that Main.loadBitmap calls: it hands on to the
// androidsvg library to read an SVG raw resource and give it as a Drawable.
package com.b.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class e {
    private final SVG svg;

    private e(SVG svg) {
        this.svg = svg;
    }

    public static e a(Resources resources, int resid) {
        try {
            return new e(SVG.getFromResource(resources, resid));
        } catch (SVGParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public Drawable a() {
        return new PictureDrawable(svg.renderToPicture());
    }
}
