/*
 * Keeps the newest DrawInfo and redraws on each change, mapping every frame coordinate through the
 * per-axis scale of view size over 848x480. Drawing is gated by mIsDraw, which setCheckpoint turns
 * on only if surfaceCreated has already run. Calibration mode holds while no config or a
 * non-credible one is present, and only then do taps move the point.
 */
package com.drarilio.adas.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.drarilio.adas.bean.DrawInfo;
import com.drarilio.data.AdasConfig;
import com.drarilio.data.FcwInfo;
import com.drarilio.data.LdwInfo;

/**
 * Transparent overlay over the live picture that draws the ADAS results of the 848x480 frame,
 * scaled to this view: lanes, cars with their distance, the own speed and, while the engine's
 * calibration is not credible, the calibration point. While that point shows, a touch moves it and
 * hands it, in frame pixels, to the vanishing-point listener.
 * surfaceCreated() only says the video surface is up; that holder belongs to the video and is
 * never drawn on.
 */
public class SVDraw extends View {

    /**
     * All result coordinates arrive in this frame size, and the vanishing point is stored in these
     * units too.
     */
    private static final float FRAME_WIDTH = 848f;
    private static final float FRAME_HEIGHT = 480f;

    public interface IAdasVpointListener {
        void setVpoint(float vp_x, float vp_y);
    }

    private IAdasVpointListener mVpointListener;
    private boolean mIsReady = false;
    private boolean mIsDraw = false;
    private DrawInfo mDrawInfo;
    /**
     * Starts at the frame centre, 424 by 240.
     */
    private float mVpX = FRAME_WIDTH / 2;
    private float mVpY = FRAME_HEIGHT / 2;

    /**
     * One paint serves lanes, boxes and the cross, so each draw sets the colour just before it.
     */
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SVDraw(Context context) {
        this(context, null);
    }

    public SVDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(3 * density);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(16 * density);
        mTextPaint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
    }

    public void setVpointListener(IAdasVpointListener listener) {
        mVpointListener = listener;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mIsReady = true;
    }

    public boolean isDraw() {
        return mIsDraw;
    }

    /**
     * Clears the drawn results and shows the calibration point; from then on results are drawn,
     * once the video surface is up.
     */
    public void setCheckpoint() {
        mDrawInfo = null;
        // If the video surface is not up yet, drawing stays off until a later call made after
        // surfaceCreated.
        mIsDraw = mIsReady;
        invalidate();
    }

    public void drawResult(DrawInfo drawInfo) {
        mDrawInfo = drawInfo;
        invalidate();
    }

    private boolean isCalibrating() {
        AdasConfig config = mDrawInfo == null ? null : mDrawInfo.getConfig();
        // No results or no config yet counts as calibrating, so the point shows from the start.
        return config == null || config.getIsCalibCredible() != 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mIsDraw && isCalibrating()
                && getWidth() > 0 && getHeight() > 0) {
            // Turns view pixels into frame pixels: a tap at x 540 on a 1080-wide view gives
            // 540*848/1080 = 424.
            mVpX = event.getX() * FRAME_WIDTH / getWidth();
            mVpY = event.getY() * FRAME_HEIGHT / getHeight();
            if (mVpointListener != null) {
                mVpointListener.setVpoint(mVpX, mVpY);
            }
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mIsDraw) {
            return;
        }
        float sx = getWidth() / FRAME_WIDTH;
        float sy = getHeight() / FRAME_HEIGHT;
        if (isCalibrating()) {
            mLinePaint.setColor(Color.CYAN);
            // Arm length scales with width: on a 1696-wide view sx is 2, so each arm is 40 px.
            float r = 20 * sx;
            canvas.drawLine(mVpX * sx - r, mVpY * sy, mVpX * sx + r, mVpY * sy, mLinePaint);
            canvas.drawLine(mVpX * sx, mVpY * sy - r, mVpX * sx, mVpY * sy + r, mLinePaint);
        }
        if (mDrawInfo == null) {
            return;
        }
        LdwInfo ldw = mDrawInfo.getLdwResults();
        if (ldw != null) {
            // State 1 paints the left lane red and state 2 the right; any other state leaves both
            // green.
            drawLane(canvas, ldw.getLeft(), ldw.getState() == 1, sx, sy);
            drawLane(canvas, ldw.getRight(), ldw.getState() == 2, sx, sy);
        }
        FcwInfo fcw = mDrawInfo.getFcwResults();
        if (fcw != null) {
            // Reads getCarNum entries of the car array, so that array must hold at least that
            // many; only the first car turns red, and only in state 3.
            for (int i = 0; i < fcw.getCarNum(); i++) {
                FcwInfo.CarInfo car = fcw.getCar()[i];
                mLinePaint.setColor(i == 0 && fcw.getState() == 3 ? Color.RED : Color.YELLOW);
                float left = car.getX() * sx;
                float top = car.getY() * sy;
                canvas.drawRect(left, top, left + car.getWidth() * sx, top + car.getHeight() * sy, mLinePaint);
                // Raising the baseline by the descent keeps the label just above the box's top
                // edge.
                canvas.drawText(String.format("%.1fm", car.getDis()), left, top - mTextPaint.descent(), mTextPaint);
            }
        }
        // Speed arrives in m/s and is shown in km/h, so 10 m/s shows as 36 km/h; a negative speed
        // hides the label.
        if (mDrawInfo.getSpeed() >= 0) {
            canvas.drawText(String.format("%.0f km/h", mDrawInfo.getSpeed() * 3.6f),
                    mTextPaint.getTextSize() / 2, mTextPaint.getTextSize() * 1.5f, mTextPaint);
        }
    }

    private void drawLane(Canvas canvas, LdwInfo.LaneInfo lane, boolean departed, float sx, float sy) {
        // Lanes the engine does not mark credible (value 1) are skipped.
        if (lane == null || lane.getIsCredible() != 1) {
            return;
        }
        mLinePaint.setColor(departed ? Color.RED : Color.GREEN);
        canvas.drawLine(lane.getStartX() * sx, lane.getStartY() * sy,
                lane.getEndX() * sx, lane.getEndY() * sy, mLinePaint);
    }
}
