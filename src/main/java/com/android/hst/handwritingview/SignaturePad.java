/*
 * Draws a freehand signature into an off-screen bitmap; onDraw copies that bitmap to the screen
 * and getSignatureBitmap copies it onto white. Each handled touch event ends in drawSegment, which
 * splits the move from the last point into short pieces whose stroke width slides from the last
 * width to the new one. onTouchEvent updates lastX, lastY, lastTime, lastVelocity and lastWidth
 * only after drawing, because drawSegment reads them as the segment's start. The listener hears
 * onSigned on the first stroke after construction or clear, and onClear when a non-empty pad is
 * cleared.
 */
package com.android.hst.handwritingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.yishua.R;

/**
 * The cardholder's signature area. Strokes get thinner as the pen moves faster, between the
 * styleable maxWidth and minWidth; velocityFilterWeight smooths the speed from point to point.
 */
public class SignaturePad extends View {

    public interface OnSignedListener {
        void onSigned();

        void onClear();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float minWidth;
    private final float maxWidth;
    private final float velocityFilterWeight;
    private OnSignedListener listener;
    private Bitmap signature;
    private Canvas signatureCanvas;
    private boolean empty = true;
    private float lastX;
    private float lastY;
    private long lastTime;
    private float lastVelocity;
    private float lastWidth;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default widths are 2 and 6 dp turned into pixels; at density 2 that is 4 and 12 px.
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SignaturePad, 0, 0);
        try {
            minWidth = a.getDimension(R.styleable.SignaturePad_minWidth, 2 * density);
            maxWidth = a.getDimension(R.styleable.SignaturePad_maxWidth, 6 * density);
            paint.setColor(a.getColor(R.styleable.SignaturePad_penColor, Color.BLACK));
            velocityFilterWeight = a.getFloat(R.styleable.SignaturePad_velocityFilterWeight, 0.9f);
        } finally {
            a.recycle();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        this.listener = listener;
    }

    public void clear() {
        // Dropping the bitmap makes the next stroke allocate a fresh one at the view's size at
        // that moment.
        signature = null;
        signatureCanvas = null;
        invalidate();
        if (!empty) {
            empty = true;
            if (listener != null) {
                listener.onClear();
            }
        }
    }

    /** The strokes on a white background, the size of the pad. */
    public Bitmap getSignatureBitmap() {
        // Both sizes are at least 1 because Bitmap.createBitmap rejects a zero size, which a view
        // has before layout.
        Bitmap result = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        if (signature != null) {
            canvas.drawBitmap(signature, 0, 0, null);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Keeps a scrolling parent from taking over the gesture in the middle of a stroke.
            getParent().requestDisallowInterceptTouchEvent(true);
            lastX = x;
            lastY = y;
            lastTime = event.getEventTime();
            lastVelocity = 0;
            // A stroke starts at zero speed and at the mid width, 8 px with widths 4 and 12. The
            // DOWN point gives a zero-length segment, which the round cap draws as a dot.
            lastWidth = (minWidth + maxWidth) / 2;
            drawSegment(x, y, lastWidth);
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            long time = event.getEventTime();
            float distance = (float) Math.hypot(x - lastX, y - lastY);
            // Speed is in pixels per millisecond. The 1 ms floor avoids division by zero when two
            // events share a timestamp.
            float velocity = distance / Math.max(time - lastTime, 1);
            velocity = velocityFilterWeight * velocity + (1 - velocityFilterWeight) * lastVelocity;
            // Worked example from rest, with widths 4 to 12 and weight 0.9. A move of 30 px in 10
            // ms gives speed 3, filtered to 2.7, so the width is max(12/3.7, 4) = 4. A move of 5
            // px in 10 ms gives 0.5, filtered to 0.45, so the width is 12/1.45, about 8.3.
            float width = Math.max(maxWidth / (velocity + 1), minWidth);
            drawSegment(x, y, width);
            lastX = x;
            lastY = y;
            lastTime = time;
            lastVelocity = velocity;
            lastWidth = width;
            break;
        // Other actions, such as ACTION_CANCEL, are not consumed, draw nothing and do not mark the
        // pad as signed.
        default:
            return false;
        }
        if (empty) {
            empty = false;
            if (listener != null) {
                listener.onSigned();
            }
        }
        // Returning true from ACTION_DOWN is what makes Android deliver the MOVE and UP events
        // that follow.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (signature != null) {
            canvas.drawBitmap(signature, 0, 0, null);
        }
    }

    /** Draws from the last point to (x, y), the width moving from the last width to width. */
    private void drawSegment(float x, float y, float width) {
        if (signature == null) {
            signature = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            signatureCanvas = new Canvas(signature);
        }
        float distance = (float) Math.hypot(x - lastX, y - lastY);
        // Makes about one piece per 2 px: a 30 px move gives 15 pieces and a 1 px move gives one,
        // so width changes look smooth.
        int steps = Math.max((int) (distance / 2), 1);
        float px = lastX;
        float py = lastY;
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            float nx = lastX + (x - lastX) * t;
            float ny = lastY + (y - lastY) * t;
            // The width is linear in t, so the last piece ends exactly at the requested width.
            paint.setStrokeWidth(lastWidth + (width - lastWidth) * t);
            signatureCanvas.drawLine(px, py, nx, ny, paint);
            px = nx;
            py = ny;
        }
        invalidate();
    }
}
