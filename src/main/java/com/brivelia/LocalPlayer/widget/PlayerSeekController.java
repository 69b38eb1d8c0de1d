/*
 * Draws a bottom overlay with the title and video size on top, and the state glyph, position,
 * progress bar and duration below, all read through a ControlCallback. While the view is attached,
 * mRefresh redraws from the callback every second, and detaching stops it. LEFT and RIGHT seek
 * through the callback and CENTER and ENTER toggle play. Each handled key redraws at once, so the
 * change shows without waiting for the next tick. setControl must run before attach, because the
 * first refresh reads it.
 */
package com.brivelia.LocalPlayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivelia.LocalPlayer.model.MediaInfo;
import com.brivelia.dev.common.util.Utils;

/**
 * The seek bar of the player: title, video size, play state, position, duration and progress,
 * refreshed each second while shown. LEFT and RIGHT seek 10 s, CENTER and ENTER play or pause.
 */
public class PlayerSeekController extends FrameLayout {

	/**
	 * Milliseconds, the unit of getPosition and seekTo.
	 */
	private static final int SEEK_STEP = 10000;
	private static final String PLAYING = "\u25B6";
	private static final String PAUSED = "\u275A\u275A";

	public interface ControlCallback {
		long getDuration();

		long getPosition();

		void seekTo(int msec);

		void mediaPlay();

		void mediaPause();

		boolean isPlaying();

		boolean isPause();

		int[] getVideoSize();
	}

	private ControlCallback mControl;
	private final TextView mTitle;
	private final TextView mSize;
	private final TextView mState;
	private final TextView mPosition;
	private final TextView mDuration;
	private final ProgressBar mProgress;
	/**
	 * Bound to the looper of the thread that builds the view, which is where refresh must run
	 * since it touches views.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			refresh();
			// Reposts itself, giving a one-second loop until onDetachedFromWindow removes it.
			mHandler.postDelayed(this, 1000);
		}
	};

	public PlayerSeekController(Context context) {
		super(context);
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.VERTICAL);
		bar.setBackgroundColor(0xcc000000);
		int pad = Utils.getFitSize(context, 40);
		bar.setPadding(pad, pad / 2, pad, pad / 2);

		LinearLayout top = new LinearLayout(context);
		// Weight 1 lets the title take the row's spare width and pushes the size to the right
		// edge.
		mTitle = text(context, top, 1);
		mSize = text(context, top, 0);
		bar.addView(top);

		LinearLayout bottom = new LinearLayout(context);
		bottom.setGravity(Gravity.CENTER_VERTICAL);
		mState = text(context, bottom, 0);
		mPosition = text(context, bottom, 0);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// Zero width with weight 1 makes the bar fill the space between position and duration.
		bottom.addView(mProgress, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		mDuration = text(context, bottom, 0);
		bar.addView(bottom);

		addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	private static TextView text(Context context, LinearLayout parent, float weight) {
		TextView tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(context, 28));
		int pad = Utils.getFitSize(context, 16);
		tv.setPadding(pad, 0, pad, 0);
		// Weight 0 gives a wrap-content width; a positive weight gives zero width, so the weight
		// alone sets the width.
		parent.addView(tv, new LinearLayout.LayoutParams(weight > 0 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
		return tv;
	}

	public void setControl(ControlCallback control) {
		mControl = control;
	}

	public void setMediaMeta(MediaInfo info) {
		mTitle.setText(info.title);
	}

	public void executePlay() {
		mControl.mediaPlay();
		// The state glyph is set now instead of at the next tick.
		mState.setText(PLAYING);
	}

	public void executePause() {
		mControl.mediaPause();
		mState.setText(PAUSED);
	}

	private void refresh() {
		// Negative values, such as the -1 VideoView returns before it is prepared, show as 0 and
		// leave the bar empty.
		long duration = Math.max(mControl.getDuration(), 0);
		long position = Math.max(mControl.getPosition(), 0);
		int[] size = mControl.getVideoSize();
		mSize.setText(size[0] + "x" + size[1]);
		mState.setText(mControl.isPause() ? PAUSED : PLAYING);
		mPosition.setText(Utils.stringForTime(position));
		mDuration.setText(Utils.stringForTime(duration));
		// Max and progress are both in milliseconds; the int cast holds up to about 24 days.
		mProgress.setMax((int) duration);
		mProgress.setProgress((int) position);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Auto-repeat is not filtered, so holding the key keeps seeking in 10 s steps.
				long position = mControl.getPosition() + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? SEEK_STEP : -SEEK_STEP);
				// Clamped to 0..duration. At 5000, LEFT seeks to 0; at 55000 of 60000, RIGHT seeks
				// to 60000. When getDuration is negative, the result is 0.
				mControl.seekTo((int) Math.max(0, Math.min(position, mControl.getDuration())));
				refresh();
			}
			return true;
		}
		if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
			// Only the first press toggles, so holding the key doesn't flip play on and off.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				if (mControl.isPlaying()) {
					executePause();
				} else {
					executePlay();
				}
			}
			// Releases and repeats are consumed too, so they don't reach super.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mHandler.post(mRefresh);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mRefresh);
	}
}
