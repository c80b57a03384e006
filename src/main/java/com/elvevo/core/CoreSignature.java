package com.elvevo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The cardholder's signature: touches draw strokes into a bitmap.
 */
public class CoreSignature
{
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Paint paint = new Paint ();
    private float lastX;
    private float lastY;
    private boolean moved;
    private boolean empty;

    public CoreSignature (int width, int height)
    {
        bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas (bitmap);
        paint.setColor (Color.BLACK);
        paint.setAntiAlias (true);
        paint.setStrokeWidth (4f);
        paint.setStrokeCap (Paint.Cap.ROUND);
        clearSignature ();
    }

    /**
     * Starts a stroke.
     */
    public void startTouch (float x, float y)
    {
        lastX = x;
        lastY = y;
        moved = false;
    }

    /**
     * Draws the stroke on to a point.
     */
    public void moveTouch (float x, float y)
    {
        canvas.drawLine (lastX, lastY, x, y, paint);
        lastX = x;
        lastY = y;
        moved = true;
        empty = false;
    }

    /**
     * Ends the stroke; a touch that did not move leaves a dot.
     */
    public void upTouch ()
    {
        if (!moved)
        {
            canvas.drawPoint (lastX, lastY, paint);
        }
        empty = false;
    }

    /**
     * Empties the signature.
     */
    public void clearSignature ()
    {
        bitmap.eraseColor (Color.WHITE);
        empty = true;
    }

    /**
     * @return true when nothing is drawn
     */
    public boolean isEmpty ()
    {
        return empty;
    }

    public Bitmap getBitmap ()
    {
        return bitmap;
    }
}
