/*
 * Hosts one VideoView and puts a playback fragment on it that the intent picks: a vod action, a
 * live action, or otherwise a plain uri. Each kind of fragment is looked up by its own tag. A
 * later intent of the same kind reuses the existing fragment through changArguments, while a new
 * fragment gets the shared player and controller manager before it is committed. Key and touch
 * events are offered to the current fragment first and reach the default dispatch only when it
 * declines them. Back must be pressed twice within 2000 ms to leave.
 */
package com.brivelia.LocalPlayer.component.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivelia.LocalPlayer.R;
import com.brivelia.dev.common.media.VideoView;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.vstparse.UpgradeCallback;
import com.brivelia.vstparse.VSTParse;

import net.myvst.v2.extra.media.MediaControlFragment;
import net.myvst.v2.extra.media.controller.MediaControllerManager;

/**
 * we do our best to reuse the same player for different content of the media
 * controller，and used to differ with the different fragmennt of the media
 * controller
 * 
 */
public class PlayerActivity extends FragmentActivity {

	/**
	 * Set by the first back press and cleared 2000 ms later by the posted runnable.
	 */
	private boolean mIsWillExit = false;
	/**
	 * Main-thread handler for that reset; its callbacks are removed in onDestroy.
	 */
	private Handler mHandler = new Handler();
	private MediaControllerManager mControllerManager;
	private MediaControlFragment mMediaControl;
	private VideoView player;

	private FragmentManager mFM;

	/**
	 * Tags under which each fragment kind is stored and looked up; NET_TAG holds the vod fragment.
	 */
	private static final String NORMAL_TAG = "normal";
	private static final String NET_TAG = "vod";
	private static final String LIVE_TAG = "live";

	private boolean parserJarOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No fragment is restored from a saved state: initIntent builds it anew on this player.
		super.onCreate(null);

		mControllerManager = new MediaControllerManager(this);
		mFM = getSupportFragmentManager();

		player = new VideoView(this);
		FrameLayout container = new FrameLayout(this);
		// The fragment transactions replace into this id, so each fragment's views go into the
		// same frame as the player.
		container.setId(android.R.id.widget_frame);
		container.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Runs after setContentView so the container exists when the first fragment is committed.
		initIntent(getIntent());

		// The parser upgrade check runs on its own thread, and both callbacks are empty, so its
		// result is not acted on.
		new Thread(new Runnable() {

			@Override
			public void run() {
				VSTParse.checkUpgrade(PlayerActivity.this, null, new UpgradeCallback() {

					@Override
					public void sucess() {

					}

					@Override
					public void failed(final int reason, String error) {

					}
				});
			}
		}).start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The running activity hands the new intent on, and a fragment of the matching kind is
		// reused if it exists.
		initIntent(intent);
	}

	@Override
	public void onBackPressed() {
		mediaExit();
	}

	private void mediaExit() {
		// Example: back at 0 ms shows the tip and sets the flag. Back at 1500 ms exits, but back
		// at 2500 ms shows the tip again, because the runnable cleared the flag at 2000 ms.
		if (mIsWillExit) {
			long time = System.currentTimeMillis();
			super.onBackPressed();
			System.out.println("onBackPressed " + (System.currentTimeMillis() - time));
		} else {
			Toast.makeText(getApplicationContext(), R.string.player_exit_tip_msg, Toast.LENGTH_LONG).show();
			mIsWillExit = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mIsWillExit = false;
				}
			}, 2000);
		}
	}

	/**
	 * create the loading dialog
	 */
	public static Dialog createLoadingDialog(Context context) {
		// Cancelable, with a rotating progress bar sized to the intrinsic size of the
		// media_buffering drawable; LivePlayFragment shows it around each parse.
		Dialog d = new Dialog(context, R.style.loading_dialog);
		d.setCancelable(true);
		Drawable drawable = Utils.getLocalDrawable(context, R.drawable.media_buffering);
		ProgressBar view = new ProgressBar(context);
		view.setIndeterminate(false);
		view.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.buffering_rotate));
		d.setContentView(view, new ViewGroup.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
		return d;
	}

	private void initIntent(Intent intent) {
		if ("com.91vst.VodPlay".equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			addNetControl(bundle);
		} else if ("com.91vst.LivePlay".equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			addLiveControl(bundle);
		} else {
			// Any other action is treated as a plain uri in the intent data. Extras are copied
			// after it, so an extra named "uri" would replace that entry.
			Uri uri = intent.getData();
			Bundle bundle = new Bundle();
			bundle.putParcelable("uri", uri);

			if (intent.getExtras() != null) {
				bundle.putAll(intent.getExtras());
			}
			addNormalControl(bundle);
		}
	}

	private void addNetControl(Bundle bundle) {
		// Only when no fragment with this tag is found is the player reset and a new fragment
		// built; otherwise the found one takes the new bundle.
		mMediaControl = (VodPlayFragment) mFM.findFragmentByTag(NET_TAG);
		if (mMediaControl == null) {
			player.resetVideo();
			mMediaControl = VodPlayFragment.newInstance(bundle);
			mMediaControl.setPlayer(player);
			mMediaControl.attachMediaControllerManager(mControllerManager);
			// replace removes whatever fragment is in the frame, so switching kinds builds a fresh
			// fragment of the new kind.
			mFM.beginTransaction().replace(android.R.id.widget_frame, mMediaControl, NET_TAG).commit();
		} else {
			mMediaControl.changArguments(bundle);
		}
	}

	private void addLiveControl(Bundle bundle) {
		// Same flow as addNetControl, for the live tag.
		mMediaControl = (LivePlayFragment) mFM.findFragmentByTag(LIVE_TAG);
		if (mMediaControl == null) {
			player.resetVideo();
			mMediaControl = LivePlayFragment.newInstance(bundle);
			mMediaControl.setPlayer(player);
			mMediaControl.attachMediaControllerManager(mControllerManager);
			mFM.beginTransaction().replace(android.R.id.widget_frame, mMediaControl, LIVE_TAG).commit();
		} else {
			mMediaControl.changArguments(bundle);
		}
	}

	private void addNormalControl(Bundle bundle) {
		// Same flow as addNetControl, for the plain-uri tag.
		mMediaControl = (PlayFragment) mFM.findFragmentByTag(NORMAL_TAG);
		if (mMediaControl == null) {
			player.resetVideo();
			mMediaControl = PlayFragment.newInstance(bundle);
			mMediaControl.setPlayer(player);
			mMediaControl.attachMediaControllerManager(mControllerManager);
			mFM.beginTransaction().replace(android.R.id.widget_frame, mMediaControl, NORMAL_TAG).commit();
		} else {
			mMediaControl.changArguments(bundle);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean hand = false;
		int key = event.getKeyCode();
		// Digits, back, centre, enter, d-pad, menu and play/pause are offered to the fragment
		// first. A key it declines goes to the default dispatch, where back ends in onBackPressed
		// and mediaExit.
		boolean num = (key == KeyEvent.KEYCODE_0 || key == KeyEvent.KEYCODE_1 || key == KeyEvent.KEYCODE_2 || key == KeyEvent.KEYCODE_3 || key == KeyEvent.KEYCODE_4
				|| key == KeyEvent.KEYCODE_5 || key == KeyEvent.KEYCODE_6 || key == KeyEvent.KEYCODE_7 || key == KeyEvent.KEYCODE_8 || key == KeyEvent.KEYCODE_9);
		if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_DPAD_LEFT
				|| key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_MENU
				|| key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || num) {

			hand = mMediaControl != null ? mMediaControl.onHandlerKeyEvent(event) : false;
		}
		return hand ? hand : super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean hand = mMediaControl != null ? mMediaControl.onHandlerTouchEvent(ev) : false;
		return hand ? hand : super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending reset of the back flag is dropped, then the parser is released and playback
		// stopped.
		mHandler.removeCallbacksAndMessages(null);
		VSTParse.release();
		player.stopPlayback();
		mFM = null;
		mControllerManager = null;
		parserJarOn = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics sessions are paused and resumed together with the activity.
		MobclickAgent.onPause(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(getApplicationContext());
	}
}
