/*
 * Draws a vertical ruler whose ticks scroll so that the current mark stays at the view's vertical
 * center, with a pointer bitmap and the value text beside it. scrollTo, setMark and smoothScrollTo
 * move it. The last one runs an integer Scroller animation, and computeScroll copies that
 * animation's position into mCurrentMark on each frame. Every draw works out the visible ticks
 * from mCurrentMark, percent and the direction.
 */
package com.dorvoVio.DJ;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.widget.Scroller;

import com.brivelia.LocalPlayer.R;

import java.math.BigDecimal;

public class MarkView extends View {

    private Scroller mScroller;

    /**
     * Mark units between adjacent ticks, so with the default percent of 10 the ticks are 50 px
     * apart.
     */
    private static final int HALF = 5;

    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 4;
    
    /**
     * Ticks whose mark is a multiple of this get a number label and a 2 px line.
     */
    private static final int WHOLE = 10;
    
    /**
     * Pixels per mark unit; setting it does not redraw by itself.
     */
    private int percent = 10;

    public MarkView(Context context) {
        super(context);
        mScroller = new Scroller(context);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);// 实例化画笔类并制定参数
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(mTextSize);
        // Measures a four-character sample once, so the label column has a fixed width whatever
        // number is drawn.
        mTextPaint.getTextBounds("-999", 0, 4, mTextBound);

    }

    public void setPercent(int target) {
    	percent = target;
    }
    private float mCurrentMark = 0;
    private int mDirection = MarkView.LEFT;
    private float mTextSize = 32;
    private String extraText = null;
    private TextPaint mTextPaint = null;
    private Paint mPaint = null;

    private Rect mTextBound = new Rect();

    public void setExtraText(String text) {
        extraText = text;
        invalidate();
    }

    public int getDirection() {
        return mDirection;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMark(canvas, mCurrentMark);
    }

    private void drawMark(Canvas canvas, float mark) {
        Rect bounds = new Rect();

        if (extraText != null) {
            TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);// 实例化画笔类并制定参数
            p.setTextSize(30);
            p.setColor(Color.GREEN);
            p.getTextBounds(extraText, 0, extraText.length(), bounds);
        }

        int topPadding = getPaddingTop();
        int botPadding = getPaddingBottom();
        // Reserves the extra text's height at the bottom; bounds stays empty when there is no
        // extra text.
        int height = getHeight() - (bounds.bottom - bounds.top);
        int width = getWidth();
        // 当前刻度值所在的竖直位置
        int center = (height - topPadding - botPadding) / 2;
        
        // 获取当前准确的坐标
        int x = (int) Math.ceil(mark);
        // 算出当前坐标最近的坐标位置
        int deltaMark = (int) Math.ceil(x * 1.0f / HALF) * HALF;
        // 该刻度与当前刻度值之间的像素距离
        int deltaPx = (int) Math.ceil((deltaMark - mark) * percent);

        // 向上找到第一个超出顶部边界的刻度
        int i = 0;
        // Counts steps upward from the nearest tick until one would pass topPadding, so i - 1
        // steps is the topmost visible tick. Example: mark 12.3 gives x 13, deltaMark 15 and
        // deltaPx 27. With center 200, topPadding 0 and percent 10, the loop stops at i 4, so
        // drawing starts at mark 30 at y 23.
        while (center - deltaPx - percent * i * HALF >= topPadding) {
            i++;
        }
        // 从边界内最上面的刻度开始绘制
        int topMark = deltaMark + (i - 1) * HALF;
        int topPx = center - deltaPx - (i - 1) * percent * HALF;

        // 设置文字、刻度线及附加文字的横坐标
        int textStartPx = 0;
        int lineStartPx = 0;
        int lineEndPx = 0;
        int extraTextPx = 0;
        // Any other direction value leaves every x position at 0.
        switch (mDirection) {
            case MarkView.LEFT: {
                int textEndPx = width - 10;
                textStartPx = textEndPx - (mTextBound.right - mTextBound.left);
                lineEndPx = textStartPx - 10;
                lineStartPx = lineEndPx - 20;
                extraTextPx = lineStartPx - (bounds.right - bounds.left) - 10;
                break;
            }

            case MarkView.RIGHT:
                textStartPx = 10;
                lineStartPx = textStartPx + (mTextBound.right - mTextBound.left) + 10;
                lineEndPx = lineStartPx + 20;
                extraTextPx = lineEndPx + 10;
                break;
        }

        int c = (mTextBound.bottom - mTextBound.top);
        while (topPx <= height - botPadding) {
            // Marks step by HALF from a multiple of HALF, so every other tick is a multiple of
            // WHOLE, negative ones included.
            if (topMark % WHOLE == 0) {
                mPaint.setStrokeWidth(2);
                // 绘制文字标签
                canvas.drawText(String.valueOf(topMark), textStartPx, c / 2 + topPx, mTextPaint);
                canvas.drawLine(lineStartPx, topPx, lineEndPx, topPx, mPaint);
            } else {
                mPaint.setStrokeWidth(1);
                canvas.drawLine(lineStartPx, topPx, lineEndPx, topPx, mPaint);
            }
            topPx += percent * HALF;
            topMark -= HALF;
        }
        if (extraText != null) {
            mPaint.setStrokeWidth(1);
            // Draws a short tick level with the middle of the extra text, whose baseline sits on
            // the bottom padding.
            canvas.drawLine(lineStartPx, getHeight() - getPaddingBottom() - (bounds.bottom - bounds.top) / 2, lineEndPx,
                    getHeight() - getPaddingBottom() - (bounds.bottom - bounds.top) / 2, mPaint);
            TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(30);
            p.setColor(Color.WHITE);
            canvas.drawText(extraText, extraTextPx, getHeight() - getPaddingBottom(), p);
        }
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.bg_high_writing_right);
        Matrix matrix = new Matrix();
        float measureText = mTextPaint.measureText(String.valueOf(mark));
        // LEFT turns the pointer 180 degrees about its own center and puts its right edge 5 px
        // past lineStartPx, with the value text to its left. RIGHT starts it unrotated 5 px before
        // lineEndPx, with the text after it.
        switch (mDirection) {
            case MarkView.LEFT:
                x = (int) (lineStartPx + 5 - b.getWidth() / 2 - measureText);
                matrix.setRotate(180, b.getWidth() / 2, b.getHeight() / 2);
                matrix.postTranslate(lineStartPx + 5 - b.getWidth(), center - b.getHeight() / 2);
                break;

            case MarkView.RIGHT:
                x = lineEndPx - 5 + b.getWidth() / 2;
                matrix.setTranslate(lineEndPx - 5, center - b.getHeight() / 2);
                break;
        }

        canvas.drawBitmap(b, matrix, new Paint());
        canvas.drawText(String.valueOf(mark), x, center + 10, mTextPaint);
    }

    public void smoothScrollTo(float mark) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        int currX = (int) mCurrentMark;
        // Scroller works in integers, so both ends are truncated: going from 12.7 to 20.2 starts
        // at 12 with a delta of 7 and ends at 19.
        int maxX = (int) (mark - mCurrentMark);
        mScroller.startScroll(currX, 0, maxX, 0, 2000);
        invalidate();
    }

    public void scrollTo(float target) {
        // Rounds the float's exact binary value half up to one decimal, e.g. 12.34 becomes 12.3.
        // The running animation is then aborted so computeScroll cannot overwrite the new mark.
        target = new BigDecimal(target).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mCurrentMark = target;
        invalidate();
    }

    public void setMark(int mark) {

        mCurrentMark = mark;
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();

    }

    @Override
    public void computeScroll() {
        // Runs during drawing; while the animation is live it copies the integer position into
        // mCurrentMark and asks for another frame.
        if (mScroller.computeScrollOffset()) {
            mCurrentMark = mScroller.getCurrX();
            postInvalidate();
        }
    }

}
