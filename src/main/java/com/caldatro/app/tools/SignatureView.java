/*
 * Captures a hand-drawn signature. Each touch-down starts a new stroke, later touch points are
 * appended to it, and onDraw joins consecutive points with line segments. getBitmap renders the
 * view into a bitmap. When the surface changes, the view resizes itself to a height-to-width ratio
 * of 0.4. Any touch clears the empty flag, and only clear sets it again.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SignatureView extends SurfaceView implements View.OnTouchListener, SurfaceHolder.Callback {

    /**
     * Becomes false on every touch event, including unrecognized actions, and is set back to true
     * only by init and clear.
     */
    private boolean empty;
    private Paint paint;
    /**
     * Each inner list is one stroke, from touch-down to touch-up.
     */
    private List<List<Point2>> strokes;

    public SignatureView(Context context) {
        super(context);
        init();
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        strokes = new ArrayList<>();
        // -1 is the colour int 0xFFFFFFFF, which is opaque white.
        setBackgroundColor(-1);
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(5f);
        setOnTouchListener(this);
        getHolder().addCallback(this);
        empty = true;
    }

    public void clear() {
        strokes = new ArrayList<>();
        // An empty stroke is added up front; onDraw draws nothing for it.
        strokes.add(new ArrayList<>());
        invalidate();
        empty = true;
    }

    public boolean isEmpty() {
        return empty;
    }

    public Bitmap getBitmap() {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap signature = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(signature);
        draw(canvas);
        return signature;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (List<Point2> stroke : strokes)
            for (int i = 0; i < stroke.size(); i++) {
                int previous = i - 1;
                // Only consecutive pairs are joined, so a stroke with a single point draws
                // nothing.
                if (previous != -1) {
                    Point2 p1 = stroke.get(previous);
                    Point2 p2 = stroke.get(i);
                    canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
                }
            }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                strokes.add(new ArrayList<>());
                strokes.get(strokes.size() - 1).add(new Point2(event.getX(), event.getY()));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Appends to the last stroke, so a stroke must already exist, created by
                // ACTION_DOWN or clear.
                strokes.get(strokes.size() - 1).add(new Point2(event.getX(), event.getY()));
                invalidate();
                break;
            default:
                Log.e(ErrorReporter.getStepTag(), "Invalid action: " + event.getAction());
        }
        empty = false;
        return true;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The cast requires the parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        double viewRatio, desiredRatio = 0.4, viewHeight = getHeight(), viewWidth = getWidth();
        // Targets height / width = 0.4. For 1000x600, newWidth is 1500, which is wider than the
        // view, so the view becomes 1000x400. For 1000x300, it becomes 750x300.
        if ((viewRatio = viewHeight / viewWidth) != desiredRatio) {
            int surfaceWidth = (int) viewWidth;
            int surfaceHeight = (int) viewHeight;
            int newWidth = (int) (viewHeight / desiredRatio);
            if (newWidth > viewWidth) {
                surfaceWidth = (int) viewWidth;
                surfaceHeight = (int) (viewWidth * desiredRatio);
                if (surfaceHeight > viewHeight) {
                    Log.e(ErrorReporter.getStepTag(), "Error! surface could not be resized");
                    surfaceHeight = (int) viewHeight;
                }
            } else surfaceWidth = newWidth;
            params.width = surfaceWidth;
            params.height = surfaceHeight;
            this.setLayoutParams(params);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private class Point2 {

        private float x, y;

        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
