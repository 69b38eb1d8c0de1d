/*
 * Reads a subtitle-style track file, from an SMB path or a local file, into a list of
 * DJLocationInfo records, and converts latitude and longitude differences into flat offsets in
 * metres. getInfos reads one line at a time and fills one record from its time-range, HOME and GPS
 * lines. It adds that record to the list only when an ISO line closes it. Along the way it uses
 * formatMils for the times and caluateRelativePlantCoordinate for each record's offset from home;
 * caluate3DDistance adds a height difference to that flat offset.
 */
package com.dorvoVio.DJ;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jcifs.smb.SmbFileInputStream;

public class DJUtils {
	
	/**
	 * Metres per degree; in caluateRelativePlantCoordinate JL_JD scales the first coordinate value
	 * and JL_WD the second.
	 */
	public static final float JL_JD = 102834.740f;    //纬度每度距离
	public static final float JL_WD = 111712.695f;    //经度每度距离
	

	/**
	 * Returns the completed records in file order, an empty list if none was completed, or null
	 * when opening or reading fails. Any path containing "smb" is opened through jcifs; any other
	 * path is opened as a local file.
	 */
	public static ArrayList<DJLocationInfo> getInfos(Context ctx, String playPath) {
		BufferedReader reader = null;
		try{
			if(playPath.contains("smb")){
				reader = new BufferedReader(
						new InputStreamReader(new SmbFileInputStream(playPath)));
			}else{
				reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File(playPath))));
			}
			ArrayList<DJLocationInfo> locations = new ArrayList<DJLocationInfo>();
			// The record being filled. The time line creates it; a failed HOME or GPS parse sets
			// it back to null, and then the rest of that block is skipped until the next time
			// line.
			DJLocationInfo info = null;
			while (true) {
				String line = reader.readLine();
				if(line == null ){
					break;
				}
				if(line.matches("[0-9]+"))
					continue;
				if(line.matches("\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d")){
					String begin = line.substring(0, 12);
					// In "00:00:01,000 --> 00:00:01,138" the start time is characters 0-11 and the
					// end time is characters 17-28.
					String end = line.substring(17, 29);
					long beginTime = formatMils(begin);
					long endTime = formatMils(end);
					// An existing record is reused, so a second time line before the ISO line only
					// overwrites the times.
					if(info == null){
						info = new DJLocationInfo();
					}
					info.mStartTime = beginTime;
					info.mEndTime = endTime;
					continue;
				}else if(line.startsWith("HOME")){
					if(info != null){
						try{
							int i = line.indexOf("(");
							int j = line.indexOf(")");
							String homeGps = line.substring(i + 1, j);
							String[] zuobiao = homeGps.split(",");
							info.mHomeLat = Float.parseFloat(zuobiao[0]);
							info.mHomeLon = Float.parseFloat(zuobiao[1]);
							// Skips the closing parenthesis and the one space after it to reach
							// the date text.
							String date = line.substring(j + 1 + 1, line.length());
							info.mDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(date).getTime();
						}catch(Exception ex){
							ex.printStackTrace();
							info = null;
						}
					}
					continue;
				}else if(line.startsWith("GPS")){
					if(info != null){
						try{
							int i = line.indexOf("(");
							int j = line.indexOf(")");
							String homeGps = line.substring(i + 1, j);
							String[] zuobiao = homeGps.split(",");
							info.mLat = Float.parseFloat(zuobiao[0]);
							info.mLon = Float.parseFloat(zuobiao[1]);
							// The third value in the parentheses must parse as an integer; if it
							// does not, the whole record is dropped.
							info.GPSCount = Integer.parseInt(zuobiao[2].trim());
							i = line.indexOf("BAROMETER:");
							j = line.indexOf("ULTRASONIC:");
							// The height may carry its metre unit, as in "BAROMETER: 1.90m".
							info.mHight = Float.parseFloat(line.substring(i, j).replace("BAROMETER:", "").replace("m", "").trim());
						}catch(Exception ex){
							ex.printStackTrace();
							info = null;
						}
					}
					continue;
				}else if(line.startsWith("ISO")){
					if(info != null){
						// Each value runs from one character past its label up to the next label,
						// so the labels must appear in the order ISO, Shutter, EV, Fnum.
						info.ISO = line.substring(line.indexOf("ISO")+ 4, line.indexOf("Shutter")).trim();
						info.Shutter = line.substring(line.indexOf("Shutter")+ 8, line.indexOf("EV")).trim();
						info.EV = line.substring(line.indexOf("EV")+ 3, line.indexOf("Fnum")).trim();
						info.Fnum = line.substring(line.indexOf("Fnum")+ 5, line.length()).trim();
						// A record with no HOME line is measured from a home of 0, 0.
						info.mCoordinate = caluateRelativePlantCoordinate(info.mLat, info.mLon, info.mHomeLat, info.mHomeLon);
						locations.add(info);
					}
					// Cleared even when nothing was added, so the next block starts fresh at its
					// time line.
					info = null;
					continue;
				}
			}
			return locations;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns milliseconds since midnight, or -1 if parsing fails. For example, "00:01:02,138"
	 * gives 60000 + 2000 + 138 = 62138. The milliseconds are read straight from characters 9-11.
	 */
	private static long formatMils(String timeText){
		long value = -1;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS", Locale.getDefault());
			Date d = sdf.parse(timeText);
			int h = d.getHours();
			int m = d.getMinutes();
			int s = d.getSeconds();
			int ms = Integer.parseInt(timeText.substring(9, 12));
			value = h * 60 * 60 * 1000 + m * 60 * 1000 + s * 1000
					+ ms;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Distance in metres, found with Pythagoras from the flat offset and the height difference.
	 * The sign of each offset does not matter because only squares are used.
	 */
	public static double caluate3DDistance(float homeLat, float homeLon,
			float homeHeight, float curLat, float curLon, float curHeight) {
		float[] coordinate = caluateRelativePlantCoordinate(homeLat, homeLon,
				curLat, curLon);
		double plantDistance = Math.sqrt(coordinate[0] * coordinate[0]
				+ coordinate[1] * coordinate[1]);
		double deltaHight = (homeHeight - curHeight);
		double distance = Math.sqrt(plantDistance * plantDistance + deltaHight
				* deltaHight);
		return distance;
	}

	public static float[] caluateRelativePlantCoordinate(float lat,
			float lon, float homeLat, float homeLon) {
		// For example, a first value 0.001 degree above home gives x ≈ 102.83 m. y is negated, so
		// a larger second value gives a negative y.
		float x = (lat - homeLat) * JL_JD;
		float y = -(lon - homeLon) * JL_WD;
		return new float[] { x, y };
	}

}
