/*
 * Draws a layer of flight readings over video playback and keeps it matched to the playback clock.
 * While the view is attached to a window, a Handler asks the DJCallback for position and duration
 * about once a second and passes them to setTimePosition. That method finds the record covering
 * the position and sends its values to the child views. Height goes to the left MarkView and
 * summed height change per second to the right one. Distance and speed go to the PlateView, camera
 * and time values to the text rows, and the position to the TrackView. Distances and speeds treat
 * the list from setLocations as consecutive points in list order.
 */
package com.dorvoVio.DJ;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivelia.LocalPlayer.R;
import com.brivelia.dev.common.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DJView extends FrameLayout {

	private PlateView mPlateView;
	private TextView mSignalText;
	private TextView mDateText;
	private TextView mDuratText;
	private TextView mPositionText;

	private TextView mISOText;
	private TextView mShutterText;
	private TextView mEVText;
	private TextView mFnumText;

	/**
	 * Source of the position and duration, which are compared with the records' millisecond start
	 * and end times. While it is null, the poll keeps rescheduling but changes nothing.
	 */
	private DJCallback mCallback;
	private TrackView mTrackView;
	private MarkView mLeftMarkView;
	private MarkView mRightMarkView;
	private Context ctx;

	public interface DJCallback {
		long getDJPosition();

		long getDJDuration();
	}

	public DJView(Context context) {
		super(context);
		ctx = context;
		initView();
	}

	public void setDJCallback(DJCallback callback) {
		mCallback = callback;
	}

	/**
	 * The last position passed to setTimePosition, or 0 before the first call.
	 */
	public long getTimePosition() {
		return mTimePosition;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the once-a-second poll; what value 0 is the only message used.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the poll so no update runs after the view is detached.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Each message updates from the callback and then queues the next one 1000 ms later, keeping a
	 * single chain running until detach clears the queue.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mCallback != null) {
				setTimePosition(mCallback.getDJPosition(),
						mCallback.getDJDuration());
			}
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	/**
	 * While this list is null or empty, setTimePosition updates only the TrackView.
	 */
	private ArrayList<DJLocationInfo> mLocations = null;
	private long mTimePosition = 0;

	/**
	 * Picks the first record with start <= position < end. When none matches, for example in a gap
	 * between subtitle ranges, it falls back to index 0.
	 */
	public void setTimePosition(long timePosition, long duration) {
		mTimePosition = timePosition;
		mTrackView.setTimePosition(timePosition);
		int index = 0;
		if (mLocations != null && mLocations.size() > 0) {
			for (int z = 0; z < mLocations.size(); z++) {
				DJLocationInfo info = mLocations.get(z);
				if (info.mStartTime <= timePosition
						&& info.mEndTime > timePosition) {
					index = z;
					break;
				}
			}
			DJLocationInfo info = mLocations.get(index);
			mLeftMarkView.scrollTo(info.mHight);
			updateExtraInfo(info, duration, timePosition);
			// Distance flown so far. For example, at index 2 it is the length of segments 0-1 and
			// 1-2.
			float distance = 0;
			// Adds segment lengths between consecutive records up to index. The size-1 bound also
			// keeps i + 1 inside the list.
			for (int i = 0; i < index && i < mLocations.size() - 1; i++) {
				DJLocationInfo info1 = mLocations.get(i);
				DJLocationInfo info2 = mLocations.get(i + 1);
				float[] coordinate = DJUtils.caluateRelativePlantCoordinate(
						info1.mLat, info1.mLon, info2.mLat, info2.mLon);
				distance += Math.sqrt(coordinate[0] * coordinate[0]
						+ coordinate[1] * coordinate[1]);
			}
			mPlateView.setDistance(distance);
			// At the first and last records, both speed readings are shown as zero.
			if (index == 0) {
				mRightMarkView.scrollTo(0);
				mPlateView.setProgress(0);
				mPlateView.setSpeed(0);
			} else if(index == mLocations.size() - 1){
				mRightMarkView.scrollTo(0);
				mPlateView.setProgress(0);
				mPlateView.setSpeed(0);
			}else{
				float dis = 0;
				float h = 0;
				int start = 0;
				// The window covers up to three segments that end at index. Index 5 gives start 2;
				// index 3 or less gives start 0.
				if (index - 3 > 0) {
					start = index - 3;
				}
				for (int i = start; i < index; i++) {
					DJLocationInfo info1 = mLocations.get(i);
					DJLocationInfo info2 = mLocations.get(i + 1);
					float[] coordinate = DJUtils.caluateRelativePlantCoordinate(
							info1.mLat, info1.mLon, info2.mLat, info2.mLon);
					dis += Math.sqrt(coordinate[0] * coordinate[0]
							+ coordinate[1] * coordinate[1]);
					// Height changes are added as absolute values, so climbing and descending both
					// increase the total.
					h += Math.abs(info2.mHight - info1.mHight);
				}
				float speed = 0;
				float sp2 = 0;
				// The window time runs from the start of the first record to the end of the
				// current one. For example, 2000 and 5138 give 3138 ms, and 30 m over that time is
				// 30 * 1000 / 3138 ≈ 9.56 m/s.
				long time = mLocations.get(index).mEndTime
						- mLocations.get(start).mStartTime;
				System.out.println(start + "," + time + " ," + dis);
				// A zero or negative time leaves both speeds at zero instead of dividing by it.
				if (time > 0) {
					speed = dis * 1000 / time;
					sp2 = h * 1000 / time;
				}
				mPlateView.setSpeed(speed);
				// The dial progress uses the same speed value, on the scale whose maximum initView
				// sets to 24.
				mPlateView.setProgress(speed);
				mRightMarkView.scrollTo(sp2);
			}

		}

	}

	/**
	 * Each text is a string-resource label followed by the record's value; any text view that is
	 * null is skipped.
	 */
	private void updateExtraInfo(DJLocationInfo info, long duration,
			long position) {
		if (mISOText != null)
			mISOText.setText(getResources().getString(R.string.dj_iso)
					+ info.ISO);
		if (mShutterText != null)
			mShutterText.setText(getResources()
					.getString(R.string.dj_shutter) + info.Shutter);
		if (mEVText != null)
			mEVText.setText(getResources().getString(R.string.dj_EV) + info.EV);
		if (mFnumText != null)
			mFnumText.setText(getResources().getString(R.string.dj_Fnum)
					+ info.Fnum);
		// Only the day is shown. A record without a HOME line keeps mDate 0, so it shows the date
		// of time 0.
		if (mDateText != null)
			mDateText.setText(getResources().getString(R.string.dj_date)
					+ new SimpleDateFormat("yyyy-MM-dd ").format(new Date(info.mDate)));
		if (mDuratText != null)
			mDuratText.setText(getResources().getString(R.string.dj_duration)
					+ Utils.stringForTime(duration));
		if (mPositionText != null)
			mPositionText.setText(getResources()
					.getString(R.string.dj_position)
					+ Utils.stringForTime(position));
		if (mSignalText != null) {
			// The signal reading is the integer parsed from the GPS line's third value.
			mSignalText.setText(info.GPSCount + "");
		}

	}

	public ArrayList<DJLocationInfo> getLocations() {
		return mLocations;
	}

	/**
	 * Replaces the records that setTimePosition uses and also hands them to the TrackView.
	 */
	public void setLocations(ArrayList<DJLocationInfo> locations) {
		mLocations = locations;
		mTrackView.setLocations(locations);
	}

	/**
	 * Every size goes through Utils.getFitSize except the MarkViews' 300 by 400 frames and the
	 * right MarkView's 20 px padding. The bottom row holds the TrackView, then a see-through
	 * panel, then the PlateView. The panel's top row shows signal, date, position and duration;
	 * its bottom row shows ISO, shutter, EV and f-number.
	 */
	private void initView() {
		setPadding(Utils.getFitSize(ctx, 20),Utils.getFitSize(ctx, 150),Utils.getFitSize(ctx, 20),0);
		mLeftMarkView = new MarkView(ctx);
		mLeftMarkView.setDirection(MarkView.LEFT);
		mLeftMarkView.setExtraText("H:m");
		mLeftMarkView.setPadding(0, Utils.getFitSize(ctx, 20), 0, Utils.getFitSize(ctx, 20));
		this.addView(mLeftMarkView, new FrameLayout.LayoutParams(300, 400,
				Gravity.LEFT | Gravity.TOP));

		mRightMarkView = new MarkView(ctx);
		mRightMarkView.setDirection(MarkView.RIGHT);
		mRightMarkView.setExtraText("H.S:m/s");
		mRightMarkView.setPadding(0, 20, 0, 20);
		this.addView(mRightMarkView, new FrameLayout.LayoutParams(300, 400,
				Gravity.RIGHT | Gravity.TOP));
		
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.BOTTOM);
		mTrackView = new TrackView(ctx);
		layout.addView(mTrackView, new LinearLayout.LayoutParams(
				Utils.getFitSize(ctx, 220), Utils.getFitSize(ctx, 220)));
		LinearLayout llayout = new LinearLayout(ctx);
		llayout.setOrientation(LinearLayout.VERTICAL);
		// 0x66000000 is black at about 40% opacity.
		llayout.setBackgroundColor(0x66000000);
		llayout.setPadding(Utils.getFitSize(ctx, 30), 0, Utils.getFitSize(ctx, 10), 0);
		LinearLayout toplayout = new LinearLayout(ctx);
		toplayout.setOrientation(LinearLayout.HORIZONTAL);
		toplayout.setGravity(Gravity.CENTER_VERTICAL);
		mSignalText = new TextView(ctx);
		mSignalText.setGravity(Gravity.CENTER_VERTICAL);
		mSignalText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Utils.getFitSize(ctx, 22));
		mSignalText.setCompoundDrawablePadding(Utils.getFitSize(ctx, 14));
		mSignalText.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_signal_dj, 0, 0, 0);
		mSignalText.setPadding(0, 0, Utils.getFitSize(ctx, 36), 0);
		toplayout.addView(mSignalText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mDateText = new TextView(ctx);
		mDateText.setGravity(Gravity.CENTER_VERTICAL);
		mDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(ctx, 22));
		mDateText.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_date_dj, 0, 0, 0);
		mDateText.setPadding(0, 0, Utils.getFitSize(ctx, 30), 0);
		mDateText.setCompoundDrawablePadding(Utils.getFitSize(ctx, 14));
		toplayout.addView(mDateText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mPositionText = new TextView(ctx);
		mPositionText.setGravity(Gravity.CENTER_VERTICAL);
		mPositionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(ctx, 22));
		mPositionText.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_time_dj, 0, 0, 0);
		mPositionText.setCompoundDrawablePadding(Utils.getFitSize(ctx, 14));
		mPositionText.setPadding(0, 0, Utils.getFitSize(ctx, 30), 0);
		toplayout.addView(mPositionText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mDuratText = new TextView(ctx);
		mDuratText.setGravity(Gravity.CENTER_VERTICAL);
		mDuratText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(ctx, 22));
		mDuratText.setCompoundDrawablePadding(Utils.getFitSize(ctx, 10));
		mDuratText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time_dj, 0,
				0, 0);
		toplayout.addView(mDuratText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout botlayout = new LinearLayout(ctx);
		botlayout.setOrientation(LinearLayout.HORIZONTAL);
		botlayout.setGravity(Gravity.CENTER_VERTICAL);
		mISOText = new TextView(ctx);
		mISOText.setPadding(0, 0, Utils.getFitSize(ctx, 10), 0);
		mISOText.setGravity(Gravity.CENTER_VERTICAL);
		mISOText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(ctx, 22));
		botlayout.addView(mISOText, new LinearLayout.LayoutParams(
				Utils.getFitSize(ctx, 190), LinearLayout.LayoutParams.WRAP_CONTENT));
		mShutterText = new TextView(ctx);
		mShutterText.setGravity(Gravity.CENTER_VERTICAL);
		mShutterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(ctx, 22));
		botlayout.addView(mShutterText, new LinearLayout.LayoutParams(
				Utils.getFitSize(ctx, 220), LinearLayout.LayoutParams.WRAP_CONTENT));
		mEVText = new TextView(ctx);
		mEVText.setGravity(Gravity.CENTER_VERTICAL);
		mEVText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(ctx, 22));
		// EV and f-number split equally, by weight 1 each, the width left after the fixed-width
		// ISO and shutter columns.
		botlayout.addView(mEVText, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		mFnumText = new TextView(ctx);
		mFnumText.setGravity(Gravity.CENTER_VERTICAL);
		mFnumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(ctx, 22));
		botlayout.addView(mFnumText, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The top and bottom rows split the panel's height evenly.
		llayout.addView(toplayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		llayout.addView(botlayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// The panel takes the width left between the track view and the plate view.
		LinearLayout.LayoutParams lpx = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, Utils.getFitSize(ctx, 100), 1);
		layout.addView(llayout, lpx);
		lpx.bottomMargin = Utils.getFitSize(ctx, 34);
	
		mPlateView = new PlateView(ctx);
		mPlateView.setMax(24);
		layout.addView(mPlateView, new LinearLayout.LayoutParams(
				Utils.getFitSize(ctx, 220), Utils.getFitSize(ctx, 220)));
		this.addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				Utils.getFitSize(ctx, 220), Gravity.BOTTOM));
	}

}
