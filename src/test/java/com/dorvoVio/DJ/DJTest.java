/*
 * Writes a small flight log in a subtitle-like text format, parses it with DJUtils, and checks
 * both the parsed records and what DJView shows at a given play position. The four good records
 * are one second apart, each 10 m further north and 1 m higher. One block with an unreadable home
 * line must be dropped. The view test reads private fields of child views by reflection, then
 * draws each child once to a bitmap.
 */
package com.dorvoVio.DJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DJTest {

	private static String block(int n, String start, String end, String home, String gps, String iso) {
		// A block is its number, the start --> end times, the home line, the GPS line and the
		// camera line, followed by a blank line that separates blocks.
		return n + "\n" + start + " --> " + end + "\n" + home + "\n" + gps + "\n" + iso + "\n\n";
	}

	private static final String HOME = "HOME(22.500000,113.900000) 2016.02.16 18:55:13";
	private static final String ISO = "ISO:100 Shutter:60 EV:0.3 Fnum:2.8";

	/** Four good records 1 s apart, each 10 m further north and 1 m higher, and one bad block. */
	private static ArrayList<DJLocationInfo> readFlight() throws Exception {
		StringBuilder srt = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			// The 10 m step is divided by JL_JD, as the header says, so JL_JD is taken as metres
			// per degree of latitude.
			double lat = 22.5 + i * 10 / DJUtils.JL_JD;
			// odd records as the documented log writes them: spaces after the commas, heights in metres
			String gps = i % 2 == 0 ? "GPS(" + lat + ",113.900000," + (7 + i) + ") BAROMETER:" + (10 + i) + ".0 ULTRASONIC:0.0"
					: "GPS(" + lat + ", 113.900000, " + (7 + i) + ")   BAROMETER: " + (10 + i) + ".0m ULTRASONIC: 0.00m    fps: 6";
			// Record i runs from i s to i.5 s; numbering blocks 2i+1 leaves number 4 for the bad
			// block after record 1.
			srt.append(block(2 * i + 1, "00:00:0" + i + ",000", "00:00:0" + i + ",500", HOME, gps, ISO));
			if (i == 1) {
				// Its home line has no coordinates, so the parser must drop the whole block even
				// though its GPS line is valid.
				srt.append(block(2 * i + 2, "00:00:01,500", "00:00:01,900", "HOME(bad) 2016", gps, ISO));
			}
		}
		File file = File.createTempFile("flight", ".SRT");
		FileWriter w = new FileWriter(file);
		w.write(srt.toString());
		w.close();
		return DJUtils.getInfos(RuntimeEnvironment.getApplication(), file.getPath());
	}

	@Test
	public void readsTheFlightLogAndDropsBrokenBlocks() throws Exception {
		ArrayList<DJLocationInfo> infos = readFlight();
		assertEquals(4, infos.size());
		DJLocationInfo second = infos.get(1);
		// Times are in milliseconds: 00:00:01,000 to 00:00:01,500 gives 1000 and 1500.
		assertEquals(1000, second.mStartTime);
		assertEquals(1500, second.mEndTime);
		assertEquals(22.5f, second.mHomeLat, 1e-6);
		assertEquals(113.9f, second.mHomeLon, 1e-6);
		// GPSCount is the third GPS number, 7 + 1 = 8 for record 1.
		assertEquals(8, second.GPSCount);
		// Record 1 uses the spaced form, so the height 11 is read from BAROMETER: 11.0m with its
		// unit.
		assertEquals(11f, second.mHight, 1e-6);
		assertEquals("100", second.ISO);
		assertEquals("60", second.Shutter);
		assertEquals("0.3", second.EV);
		assertEquals("2.8", second.Fnum);
		// Record 1's first coordinate is expected near 10, its 10 m offset north of record 0.
		assertEquals(10f, second.mCoordinate[0], 0.2);
		assertEquals(2, infos.get(2).mStartTime / 1000);

		// A missing file gives null rather than an empty list.
		assertNull(DJUtils.getInfos(RuntimeEnvironment.getApplication(), "/no/such/flight.SRT"));
	}

	@Test
	public void djViewShowsTheRecordAtTheTimeAndAsksItsCallback() throws Exception {
		ArrayList<DJLocationInfo> infos = readFlight();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DJView view = new DJView(activity);
		view.setLocations(infos);
		// Counts how often the view asks the callback for its position.
		final int[] asked = {0};
		view.setDJCallback(new DJView.DJCallback() {
			public long getDJPosition() {
				asked[0]++;
				return 2200;
			}

			public long getDJDuration() {
				return 3723000;
			}
		});

		// 2200 ms falls inside record 2 (2000 to 2500 ms), so record 2 is the one shown.
		view.setTimePosition(2200, 65000);
		String texts = texts(view);
		// Position 2200 ms shows as 00:02 and 65000 ms as 01:05, and 9 is record 2's GPS count (7
		// + 2) next to the home date.
		assertTrue(texts, texts.contains("ISO: 100|Shutter: 60|EV: 0.3|F: 2.8"));
		assertTrue(texts, texts.contains("Position: 00:02|Duration: 01:05"));
		assertTrue(texts, texts.contains("9|Date: 2016-02-16"));
		// The first mark shows height 12, from record 2's barometer value 10 + 2.
		assertEquals(12f, (Float) field(markViews(view)[0], "mCurrentMark"), 1e-6);
		PlateView plate = plate(view);
		// two 10 m segments up to record 2, covered from the start of record 0 to its end: 2.5 s
		assertEquals(20f, (Float) field(plate, "distance"), 0.3);
		// The speed follows from those numbers: 20 m over 2.5 s is 8.
		assertEquals(8f, (Float) field(plate, "speed"), 0.15);
		assertEquals(0.8f, (Float) field(markViews(view)[1], "mCurrentMark"), 1e-6);

		view.setTimePosition(0, 65000);
		// At position 0 the speed reads 0.
		assertEquals(0f, (Float) field(plate, "speed"), 0);
		// At 3100 ms, inside the last record, distance reaches 30 m over three segments while
		// speed reads 0.
		view.setTimePosition(3100, 65000);
		assertEquals(0f, (Float) field(plate, "speed"), 0);
		assertEquals(30f, (Float) field(plate, "distance"), 0.3);

		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		// Attaching the view starts its polling: one idle asks the callback once, and each further
		// second asks again.
		assertEquals(1, asked[0]);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(2, asked[0]);
		// The callback's duration of 3723000 ms is over an hour, so it is formatted with hours as
		// 1:02:03.
		assertTrue(texts(view).contains("Duration: 1:02:03"));

		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		// Each child is laid out at 400 by 400 and drawn, so the test passes as long as drawing
		// the loaded records does not throw.
		for (View v : new View[] {trackView(view), plate, markViews(view)[0], markViews(view)[1]}) {
			v.layout(0, 0, 400, 400);
			v.draw(new Canvas(bitmap));
		}
	}

	private static Object field(Object target, String name) throws Exception {
		// setAccessible lets the test read private fields that have no getter.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static MarkView[] markViews(DJView view) {
		// The two mark views are DJView's first two children; the track and plate views sit inside
		// child 2, at indexes 0 and 2.
		return new MarkView[] {(MarkView) view.getChildAt(0), (MarkView) view.getChildAt(1)};
	}

	private static TrackView trackView(DJView view) {
		return (TrackView) ((ViewGroup) view.getChildAt(2)).getChildAt(0);
	}

	private static PlateView plate(DJView view) {
		return (PlateView) ((ViewGroup) view.getChildAt(2)).getChildAt(2);
	}

	/**
	 * Joins every TextView text under v, depth first, each followed by a pipe, so assertions can
	 * match neighbouring labels together.
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
