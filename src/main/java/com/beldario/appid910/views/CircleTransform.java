/*
 * Picasso Transformation that draws the source into a new bitmap of the same size. The image
 * becomes a rounded rectangle inset by the margin, and a border ring is stroked just inside it.
 * Corner radius and border width come from the shorter side. key() includes all three settings, so
 * Picasso's cache keeps results of different styles apart.
 */
package com.beldario.appid910.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds an icon's corners and rings it with a border colour. A radius
 * of at least half the icon's side gives a circle.
 */
public class CircleTransform implements Transformation {

    private final int radius;
    private final int margin;
    private final int borderColor;

    /**
     * @param radius      corner radius in pixels, capped at half the icon's side
     * @param margin      inset of the icon from the bitmap's edges, in pixels
     * @param borderColor colour of the ring drawn around the icon
     */
    public CircleTransform(int radius, int margin, int borderColor) {
        this.radius = radius;
        this.margin = margin;
        this.borderColor = borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Worked example: a 100×80 bitmap with margin 5 and radius 50 gives side 70, corner radius
        // min(50, 35) = 35 and border width max(1, 3.5) = 3.5.
        float side = Math.min(width, height) - 2 * margin;
        float cornerRadius = Math.min(radius, side / 2f);
        // The border is one twentieth of the side but never thinner than one pixel.
        float borderWidth = Math.max(1f, side / 20f);
        // The rect uses width and height separately; in the example it runs from 5,5 to 95,75,
        // i.e. 90×70 with fully rounded short ends.
        RectF rect = new RectF(margin, margin, width - margin, height - margin);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With CLAMP shaders each point takes the source pixel at the same coordinates, so the
        // rect shows the matching part of the image unscaled.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(borderWidth);
        border.setColor(borderColor);
        // The ring is inset by half the stroke width, so the whole stroke lies inside the image
        // rect; in the example by 1.75 pixels.
        RectF ring = new RectF(rect.left + borderWidth / 2, rect.top + borderWidth / 2,
                rect.right - borderWidth / 2, rect.bottom - borderWidth / 2);
        canvas.drawRoundRect(ring, cornerRadius, cornerRadius, border);

        // Picasso expects the source to be recycled when the transformation returns a new bitmap.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "circle(radius=" + radius + ", margin=" + margin + ", border=" + borderColor + ")";
    }
}
