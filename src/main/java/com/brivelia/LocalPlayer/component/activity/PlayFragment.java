/*
 * Runs one play request on the player inherited from MediaControlFragment. The "uri" in the
 * arguments is set as the video path and started, and a PlayerSeekController is added to the
 * controller manager as the "seek" overlay, with this fragment as its ControlCallback. onAttach
 * builds the controller before onCreate calls play, so play can set the title on it. Key presses
 * either show the overlay or toggle play through it. Completion, a player error or a request
 * without a uri finishes the host activity.
 */
package com.brivelia.LocalPlayer.component.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brivelia.LocalPlayer.model.MediaInfo;
import com.brivelia.LocalPlayer.widget.PlayerSeekController;
import com.brivelia.dev.common.media.IPlayer;

import net.myvst.v2.extra.media.MediaControlFragment;

/**
 * The normal play control: plays the "uri" of its arguments directly on the shared player, with
 * the seek controller; completion or an error finishes the activity.
 */
public class PlayFragment extends MediaControlFragment implements IPlayer.OnCompletionListener, IPlayer.OnErrorListener,
		PlayerSeekController.ControlCallback {

	/**
	 * Null when there was no controller manager at attach time; play then skips setting the title.
	 */
	private PlayerSeekController mSeekController;

	public static PlayFragment newInstance(Bundle bundle) {
		PlayFragment fragment = new PlayFragment();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs before onCreate, so the seek controller already exists when play sets its title.
		initController(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing bundle or uri makes play return false, and the screen closes at once.
		if (!play(getArguments())) {
			getActivity().finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mControllerManager != null) {
			// Clears the overlays that initController added.
			mControllerManager.reset();
		}
	}

	private void initController(Activity activity) {
		if (mControllerManager != null) {
			// reset first drops any controller left from an earlier attach, so "seek" is
			// registered only once.
			mControllerManager.reset();
			mSeekController = new PlayerSeekController(activity.getApplicationContext());
			mSeekController.setControl(this);
			mControllerManager.addController("seek", mSeekController, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), null);
		}
	}

	/** Plays the uri of bundle; false when there is none. */
	private boolean play(Bundle bundle) {
		Uri uri = bundle != null ? (Uri) bundle.getParcelable("uri") : null;
		if (uri == null) {
			return false;
		}
		if (mSeekController != null) {
			MediaInfo info = new MediaInfo();
			// The shown title is the last path segment, for example "movie.mkv" for a uri ending
			// in /videos/movie.mkv.
			info.title = uri.getLastPathSegment();
			mSeekController.setMediaMeta(info);
		}
		mPlayer.setVideoPath(uri, null);
		mPlayer.start();
		return true;
	}

	@Override
	public void setPlayer(IPlayer player) {
		super.setPlayer(player);
		// The listeners are registered on each player handed in, so completion and errors reach
		// this fragment and finish the screen.
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
	}

	@Override
	public void changArguments(Bundle bundle) {
		// A new request replaces the current source through play; a request without a uri finishes
		// the activity.
		if (!play(bundle)) {
			getActivity().finish();
		}
	}

	@Override
	public void onCompletion(IPlayer mp) {
		getActivity().finish();
	}

	@Override
	public boolean onError(IPlayer mp, int what, int extra) {
		getActivity().finish();
		// Returning true marks the error as handled once the screen is closing.
		return true;
	}

	@Override
	public boolean onHandlerKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Only the first press of a key acts; releases and auto-repeats return false so other
		// handlers may take them.
		if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			// These keys only show the overlay here; no seek happens in this method.
			mControllerManager.show("seek");
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			// The toggle goes through the seek controller so its state glyph changes together with
			// the player.
			if (isPlaying()) {
				mSeekController.executePause();
			} else {
				mSeekController.executePlay();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onHandlerTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public long getDuration() {
		return mPlayer.getDuration();
	}

	@Override
	public long getPosition() {
		return mPlayer.getPosition();
	}

	@Override
	public void seekTo(int msec) {
		mPlayer.seekTo(msec);
	}

	@Override
	public void mediaPlay() {
		mPlayer.start();
	}

	@Override
	public void mediaPause() {
		mPlayer.pause();
	}

	@Override
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	@Override
	public boolean isPause() {
		// Paused means a source is prepared but not playing; before preparing, both this and
		// isPlaying are false.
		return mPlayer.isInPlaybackState() && !mPlayer.isPlaying();
	}

	@Override
	public int[] getVideoSize() {
		// Width first, then height, the order PlayerSeekController prints as "WxH".
		return new int[] {mPlayer.getVideoWidth(), mPlayer.getVideoHeight()};
	}
}
