/*
 * Draws a circular gauge spanning 240 degrees, from -210 to 30 in the canvas's clockwise angles,
 * leaving a gap at the bottom. onDraw shifts the canvas down by an eighth of the width. It then
 * paints, in order, a thin outline, the background ring, ticks labelled from 0 to max, the
 * progress arc over them, and the speed and distance text. The circle's center sits at half the
 * view width on both axes. The shared paint is reset before each step so settings do not carry
 * over between them.
 */
package com.dorvoVio.DJ;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class PlateView extends View
{
    private int roundColor = 0x99FFFFFF;
    private int roundProgressColor = 0xA00042FF;
    private int markColor = Color.WHITE;
    private int textColor = Color.WHITE;
    /**
     * Both the progress sweep and the tick labels are scaled by max.
     */
    private float max = 24;
    private float progress = 13;
    private float radius = 120;
    private float roundWidth = 12;
    private float outLineWidth = 2;
    private float outLineDis = 6;
    private float textSize = 22;
    private float speed = 0;
    private float distance = 0;
    private Paint paint = new Paint();

    public PlateView(Context context)
    {
        super(context);
    }

    /**
     * The ring geometry setters do not redraw; new values take effect at the next draw.
     */
    public void setRoundWidth(float roundWidth)
    {
        this.roundWidth = roundWidth;
    }

    public void setRadius(float r)
    {
        this.radius = r;
    }

    public void setMax(float max)
    {

        this.max = max;
        // Progress goes back to 0 here, so setProgress has to come after setMax to survive.
        progress = 0;
        invalidate();
    }

    public void setProgress(float progress)
    {
        this.progress = progress;
        invalidate();
    }

    public void setSpeed(float s)
    {
        // Rounds the float's exact value half up to one decimal, so 3.14 shows as 3.1.
        speed = new BigDecimal(s).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        invalidate();
    }

    public void setDistance(float s)
    {
        distance = new BigDecimal(s).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);
        canvas.translate(0, getWidth() / 8);
        drawRoundOutline(canvas);
        drawRound(canvas);
        drawRoundMark(canvas);
        drawProgressArc(canvas);
        drawExtraInfo(canvas);
    }

    private void drawExtraInfo(Canvas canvas)
    {
        float textsize = 28;
        int center = getWidth() / 2;
        Rect bounds = new Rect();

        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textsize);
        p.setColor(Color.WHITE);

        String text = "D.S: " + speed + " m/s";
        p.getTextBounds(text, 0, text.length(), bounds);
        // Both lines are centered horizontally on their measured width. The first baseline is at
        // the circle's center; the second is one text height plus 28 px lower.
        canvas.drawText(text, center - (bounds.right - bounds.left) / 2, center, p);

        text = "D: " + distance + " m";
        p.getTextBounds(text, 0, text.length(), bounds);

        canvas.drawText(text, center - (bounds.right - bounds.left) / 2,
                center + (bounds.bottom - bounds.top) + textsize, p);

    }

    private void drawRoundMark(Canvas canvas)
    {

        int center = getWidth() / 2;
        // The stroke is centered on an oval of radius plus half the ring width, so the ring's
        // inner edge lies at radius.
        RectF oval = new RectF(center - radius - roundWidth / 2, center - radius - roundWidth / 2, center + radius
                + roundWidth / 2, center + radius + roundWidth / 2);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        // Labels sit inside the ring, inset by the width of two digits plus 3 px.
        float delta = textPaint.measureText("88") + 3;

        RectF textOval = new RectF(oval.left + delta, oval.top + delta, oval.right - delta, oval.bottom - delta);

        paint.reset();
        paint.setColor(markColor);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true);

        // Seventeen positions 15 degrees apart; the nine at multiples of 30 are labelled major
        // ticks.
        for (int i = -210; i <= 30; i += 15)
        {
            if (i % 30 == 0)
            {
                // The last major tick starts at 28 degrees so that its 2-degree width ends exactly
                // at the arc's end.
                canvas.drawArc(oval, i < 30 ? i : i - 2, 2, false, paint);
                // (i + 210) / 30 runs from 0 to 8, so each label is that many eighths of max: with
                // max 24 they read 0, 3, 6 up to 24, and the pattern drops fractions.
                String txt = new DecimalFormat("####").format((i + 210) / 30 * max / 8);
                Path textPath = new Path();

                // The label follows a 10-degree arc starting at its tick's angle, so it reads
                // clockwise from the tick.
                textPath.addArc(textOval, i, 10);
                canvas.drawTextOnPath(txt, textPath, 0, 0, textPaint);
            }
            else
            {
                canvas.drawArc(oval, i, 1, false, paint);
            }
        }

    }

    private void drawRoundOutline(Canvas canvas)
    {

        int center = getWidth() / 2;
        // Lies outLineDis beyond the ring's outer edge.
        RectF oval = new RectF(center - radius - roundWidth - outLineDis, center - radius - roundWidth - outLineDis,
                center + radius + roundWidth + outLineDis, center + radius + roundWidth + outLineDis);

        paint.reset();
        paint.setColor(0x99FFFFFF);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(outLineWidth);
        paint.setAntiAlias(true);

        canvas.drawArc(oval, -210, 240, false, paint); // 画外围圆弧

    }

    private void drawRound(Canvas canvas)
    {

        int center = getWidth() / 2; // 获取圆心的x坐标
        RectF oval = new RectF(center - radius - roundWidth / 2, center - radius - roundWidth / 2, center + radius
                + roundWidth / 2, center + radius + roundWidth / 2); // 用于定义的圆弧的形状和大小的界限

        paint.reset();
        paint.setColor(roundColor); // 设置圆环的颜色
        paint.setStyle(Style.STROKE); // 设置空心
        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setAntiAlias(true); // 消除锯齿
        canvas.drawArc(oval, -210, 240, false, paint); // 画圆环

    }

    private void drawProgressArc(Canvas canvas)
    {

        // Sweep angle in degrees; progress 13 of max 24 gives 130.
        float total = progress / max * 240;

        int center = getWidth() / 2; // 获取圆心的x坐标
        RectF oval = new RectF(center - radius - roundWidth / 2, center - radius - roundWidth / 2, center + radius
                + roundWidth / 2, center + radius + roundWidth / 2); // 用于定义的圆弧的形状和大小的界限

        paint.reset();
        paint.setColor(roundProgressColor); // 设置进度的颜色
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true); // 消除锯齿

        canvas.drawArc(oval, -210, total, false, paint); // 根据进度画圆弧

    }

}
