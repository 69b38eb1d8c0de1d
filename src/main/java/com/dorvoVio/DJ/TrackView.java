/*
 * Plots a track of location samples by their planar coordinates, fitted into the view, with a red
 * dot on the sample whose time window holds the current time position. onDraw finds the coordinate
 * bounds, picks a scale and centers the bounds. It then draws the path and the dot in that
 * transformed space, dividing stroke widths by the scale so they keep a fixed on-screen width. The
 * list given to setLocations is kept by reference, so later changes to it appear at the next
 * redraw.
 */
package com.dorvoVio.DJ;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

public class TrackView extends View
{
    
    ArrayList<DJLocationInfo> mLocations = null;
    
    
    public ArrayList<DJLocationInfo> getLocations()
    {
        return mLocations;
    }

    public void setLocations(ArrayList<DJLocationInfo> locations)
    {
        mLocations = locations;
        invalidate();
    }

    /**
     * Sampling step for drawPath: only every jiange-th sample becomes a path point.
     */
    private int jiange = 2 ;
    
    private Paint mPaint = null;
    public TrackView(Context context)
    {
        super(context);
        
        mPaint = new Paint();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        if(null == mLocations || mLocations.size() <= 0)
        {
            return;
        }
        
        
        double max3DDistance = 0;
        double maxHight = 0;
        
        // The bounds start at 0, so the origin, where the path begins, always lies in the fitted
        // area.
        double minX = 0;
        double maxX = 0;
        
        double minY = 0;
        double maxY = 0;
        
        
        for(DJLocationInfo info : mLocations)
        {
            max3DDistance = Math.max(DJUtils.caluate3DDistance(info.mHomeLat, info.mHomeLon, 0, info.mLat, info.mLon, 0), max3DDistance);
            maxHight = Math.max(info.mHight, maxHight);
            
            maxX = Math.max(info.mCoordinate[0], maxX);
            minX = Math.min(info.mCoordinate[0], minX);
            
            maxY = Math.max(info.mCoordinate[1], maxY);
            minY = Math.min(info.mCoordinate[1], minY);
        }

        // The branches amount to the smallest of sx, sy and 1, so the track only shrinks to fit 20
        // px inside each side and never grows. Example: width 420 with x from -100 to 700 gives sx
        // 0.5, and with sy 2 the scale is 0.5. In a view larger than 20 px, a zero extent gives an
        // infinite ratio, so that axis does not shrink.
        float scale = 1;
        float sx = (float) ((getWidth() - 20) / (maxX - minX));
        float sy = (float) ((getHeight() - 20) / (maxY - minY));
        if (sx < 1 && sy < 1)
        {
            scale = Math.min(sx, sy);
        }
        else if (sx >= 1 && sy < 1)
        {
            scale = sy;
        }
        else if (sx < 1 && sy >= 1)
        {
            scale = sx;
        }
        else if (sx >= 1 && sy >= 1)
        {
            scale = 1;
        }

        // Translating before scaling maps a point p to offset + p * scale, which puts the bounds'
        // center at the view's center.
        canvas.translate(getWidth() / 2 - (int) ((maxX + minX) * scale / 2), getHeight() / 2 - (int) ((maxY + minY) * scale / 2));
        canvas.scale(scale, scale);
        drawPath(canvas,scale);
        drawPoint(canvas,scale);
        
    }


    private void drawPath(Canvas canvas, float s)
    {
        mPaint.reset();
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3 / s);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Style.STROKE);
        Path path = new Path();
        float offsetX = 0;
        float offsetY = 0;
        path.moveTo(0,0);
        // Starts at index 1 and takes every jiange-th point, so index 0 is not drawn and the path
        // starts at the origin instead; the last point always ends it. Points equal to the
        // previous one are skipped.
        for (int i = 1; i < mLocations.size() + jiange - 1;i = i + jiange)
        {
            DJLocationInfo info = mLocations.get(Math.min(i, mLocations.size() - 1));
            if (info.mCoordinate[0] != offsetX || info.mCoordinate[1] != offsetY)
            {
                // The control point equals the current pen position, so each segment draws as a
                // straight line.
                path.quadTo(offsetX, offsetY, info.mCoordinate[0], info.mCoordinate[1]);
                offsetX = info.mCoordinate[0];
                offsetY = info.mCoordinate[1];
            }
            
        }
        canvas.drawPath(path, mPaint);
    }

    /**
     * Time that picks the highlighted sample, in the same units as mStartTime and mEndTime.
     */
    private long mTimePosition = 1000;
    private void drawPoint(Canvas canvas, float s)
    {

        if(null == mLocations || mLocations.size() <= 0)
        {
            return;
        }
        
        
        DJLocationInfo cInfo = null;
        // The first sample's start and the last sample's end are taken as the whole time range, so
        // the list is expected to be in time order.
        long startStamp = mLocations.get(0).mStartTime;
        long endStamp = mLocations.get(mLocations.size() -1).mEndTime;
        if(mTimePosition < startStamp)
        {
            cInfo = mLocations.get(0);
        }
        else if(mTimePosition > endStamp)
        {
            cInfo = mLocations.get(mLocations.size() -1);
        }
        else
        {
            // 找不到对应区间时停在最后一个位置
            for(int i = 0 ; i < mLocations.size();i++)
            {
                cInfo = mLocations.get(i);
                
                // Windows are half-open, so a time equal to mEndTime belongs to the next sample.
                if(cInfo.mStartTime <= mTimePosition && cInfo.mEndTime > mTimePosition)
                {
                    break;
                }
                
            }
            
        }
        
        if(null != cInfo)
        {
            // Coordinates are truncated to whole units before the dot is drawn.
            Point p = new Point((int)cInfo.mCoordinate[0] ,(int) cInfo.mCoordinate[1]);
            mPaint.reset();
            mPaint.setColor(Color.RED);
            mPaint.setStrokeWidth(6/s);
            canvas.drawPoint(p.x, p.y, mPaint);
        }
        
        
    }

    
    public void setTimePosition(long timePosition)
    {
        mTimePosition = timePosition;
        invalidate();
    }
    
    
}
