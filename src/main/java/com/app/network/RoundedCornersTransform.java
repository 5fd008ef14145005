/*
 * A Picasso transformation that redraws an image into a rounded rectangle inset by a margin,
 * leaving the corners and the margin transparent.
 */
package com.app.network;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedCornersTransform implements Transformation {
    private final int radius;
    private final int margin;

    public RoundedCornersTransform(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public String key() {
        // Picasso caches by this key, so radius and margin are in it to keep their results apart.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // The output keeps the source's size in ARGB_8888, so the area outside the rounded
        // rectangle can be transparent. With margin 8 on a 100 by 100 image, the rectangle spans 8
        // to 92 on each axis.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF rectF = new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // Picasso requires the source to be recycled when a different bitmap is returned.
        if (source != output) {
            source.recycle();
        }

        return output;
    }
}
