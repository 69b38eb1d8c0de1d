package com.dorvoVio.DJ;

//srt 格式：
//
//1
//00:00:00,000 --> 00:00:00,166
//HOME(0.234013, 114.342611) 2016.02.16 18:55:13
//GPS(39.904175, 116.407174, 0)
//BAROMETER: 1.90m ULTRASONIC: 0.00m    fps: 6
//
//2
//00:00:01,000 --> 00:00:01,138
//HOME(0.234013, 114.342611) 2016.02.16 18:55:13
//GPS(39.904175, 116.407174, 0)
//BAROMETER: 1.90m ULTRASONIC: 0.00m
//
//3
//00:00:02,000 --> 00:00:02,141
//HOME(0.234013, 114.342611) 2016.02.16 18:55:13
//GPS(39.904175, 116.407174, 0)
//BAROMETER: 1.90m ULTRASONIC: 0.00m

public class DJLocationInfo {
	
	public float mHomeLon;   //HOME(39.904175, 116.407174)
	public float mHomeLat;
	public float mLat;
	public float mLon;
	public int GPSCount;
	public float mHight;  //GPS(39.904175, 116.407174, 0)   BAROMETER: 1.90m ULTRASONIC: 0.00m    fps: 6
	/**
	 * Epoch milliseconds, parsed in the default time zone.
	 */
	public long mDate;   //2016.02.16 18:55:13
	public long mStartTime; //00:00:00,000 --> 00:00:00,
	public long mEndTime;  // 00:00:00,166
	/**
	 * Planar x and y in metres from home. Set only when the block's ISO line is parsed.
	 */
	public float[] mCoordinate;
	
	public String ISO;
	public String Shutter;
	public String EV;
	public String Fnum;
	
	@Override
	public String toString() {
		return "DJLocationInfo [mHomeLon=" + mHomeLon + ", mHomeLat="
				+ mHomeLat + ", mLat=" + mLat + ", mLon=" + mLon
				+ ", mHight=" + mHight + ", mDate=" + mDate + ", mStartTime="
				+ mStartTime + ", mEndTime=" + mEndTime;
	}
			
	/**
	 * Compares home and current coordinates and height by exact float equality. GPS count, times
	 * and camera values are ignored.
	 */
	public boolean isSameLocation(DJLocationInfo info){
		return info.mHomeLat == mHomeLat && info.mHomeLon == mHomeLon
				&& info.mLat == mLat && info.mLon == mLon && info.mHight == mHight;
	}
}
