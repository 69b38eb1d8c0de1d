/*
 * Plays a stream whose address arrives as the "url" argument. init hands that string to a
 * background HandlerThread, which resolves it through VSTParse into a playable address. The
 * main-thread mHandler then shows and hides the loading dialog around the lookup, and either
 * starts the shared player on the result or shows an error picture and finishes the activity. The
 * player, given through setPlayer, reports back through the listener callbacks, while the seek and
 * menu controllers call the get/set methods to read and change scale, decode type and subtitle
 * tracks. onAttach has to run before onCreate, because init posts to the work handler that
 * onAttach creates and resets the player set earlier.
 */
package com.brivelia.LocalPlayer.component.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivelia.LocalPlayer.R;
import com.brivelia.LocalPlayer.model.SubtripApi;
import com.brivelia.LocalPlayer.widget.PlayerMenuView;
import com.brivelia.LocalPlayer.widget.PlayerSeekController;
import com.brivelia.dev.common.media.AudioTrack;
import com.brivelia.dev.common.media.IPlayer;
import com.brivelia.dev.common.media.SubTrack;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.vstparse.VSTParse;

import java.io.File;
import java.util.HashMap;

import net.myvst.v2.extra.media.MediaControlFragment;
import net.myvst.v2.extra.media.controller.MediaControllerManager;

public class LivePlayFragment extends MediaControlFragment implements IPlayer.OnCompletionListener, IPlayer.OnErrorListener, IPlayer.OnPreparedListener,
		MediaControllerManager.KeyEventHandler, IPlayer.OnInfoListener, PlayerSeekController.ControlCallback, IPlayer.OnTimedTextChangedListener,
		PlayerMenuView.Control {

	/**
	 * Codes for mHandler on the main thread. PARSE_MEDIAURI is the only code for the work handler,
	 * so the two sets may share values.
	 */
	private static final int FINAL_PLAY = 1;
	private static final int HANDLE_ERROR = 2;
	private static final int SHOW_DIALOG = 3;
	private static final int DISMISS_DIALOG = 4;

	private Context mContext = null;
	/**
	 * Applied once by FINAL_PLAY when above 0, then put back to 0.
	 */
	private int mSeekWhenPrepared = 0; // recording the seek position while
										// preparing
	private int mScaleSize = 0;
	/**
	 * Kept here so FINAL_PLAY and onInfo re-apply it to each new source; it also decides
	 * isSPIFFuctionValid.
	 */
	private int mDecodeType = PlayerMenuView.DECODE_SOFT;

	/**
	 * Set by FINAL_PLAY to the resolved address; getSubTracks looks for local subtitle files next
	 * to its path.
	 */
	private Uri mMediaUri = null;
	/**
	 * Last requested address. init only starts a new parse when the incoming "url" differs from
	 * it.
	 */
	private String mUrl = null;
	String name = null;

	/**
	 * Runs the blocking VSTParse lookup off the main thread; created in onAttach and released in
	 * onDestroy.
	 */
	private HandlerThread mWorkThread;
	private Handler mWorkHandler;
	static final int PARSE_MEDIAURI = 1;

	Dialog pd = null;

	/**
	 * release the worker thread and his handler
	 */
	private void releaseWorkThread() {
		// Clearing both fields lets a later initWorkThread build a new thread and handler instead
		// of reusing these.
		if (mWorkThread != null) {
			mWorkThread.quit();
			mWorkThread = null;
		}
		if (mWorkHandler != null) {
			mWorkHandler.removeCallbacksAndMessages(null);
			mWorkHandler = null;
		}
	}

	// //////////Media functions/////////////////

	@Override
	public void setScaleMode(int scale) {
		// Stored even with no player, so onPrepared can apply it to the next prepared source.
		mScaleSize = scale;
		if (mPlayer != null) {
			mPlayer.changeScale(scale);
		}
	}

	@Override
	public int getScaleMode() {
		return mScaleSize;
	}

	@Override
	public void setCycleMode(int mode) {

	}

	@Override
	public int getCycleMode() {
		// Cycle mode is turned off in this fragment's menu (CYCLE is false in initController).
		return -1;
	}

	@Override
	public void setDecodeType(int type) {
		// Stored so that every source started later gets this type before setVideoPath.
		mDecodeType = type;
		if (mPlayer != null) {
			mPlayer.setDecodeType(mDecodeType);
		}
	}

	@Override
	public int getDecodeType() {
		return mDecodeType;
	}

	@Override
	public AudioTrack[] getAudioTracks() {
		return mPlayer != null ? mPlayer.getAudioTracks() : null;
	}

	@Override
	public int getAudioTrackId() {
		return mPlayer != null ? mPlayer.getAudioTrackId() : -1;
	}

	@Override
	public void setAudioTrack(AudioTrack audio) {
		if (mPlayer != null) {
			mPlayer.setAudioTrack(audio);
		}
	}

	@Override
	public SubTrack[] getSubTracks() {
		// Local subtitle files come first, then the player's internal tracks. Empty arrays count
		// as absent, and the result is null when both are absent. Example: 2 local and 3 internal
		// give 5 entries, with locals at 0-1 and internals at 2-4. No local files are looked for
		// before FINAL_PLAY sets the uri.
		File file = mMediaUri != null ? new File(mMediaUri.getPath()) : null;
		SubTrack[] locals = file != null ? SubtripApi.getLocalSubTitle(file) : null;
		if (locals != null && locals.length == 0) {
			locals = null;
		}
		SubTrack[] internals = null;
		if (mPlayer != null) {
			internals = mPlayer.getInternalSubTitle();
		}
		if (internals != null && internals.length == 0) {
			internals = null;
		}

		SubTrack[] res = null;
		if (locals != null && internals == null) {
			res = locals;
		} else if (locals == null && internals != null) {
			res = internals;
		} else if (locals != null && internals != null) {
			res = new SubTrack[locals.length + internals.length];
			for (int i = 0; i < locals.length; i++) {
				res[i] = locals[i];
			}
			for (int i = 0; i < internals.length; i++) {
				res[locals.length + i] = internals[i];
			}
		}
		return res;
	}

	@Override
	public SubTrack getSubTrack() {
		// Never returns null. With no player, or no current track, a NONE track is returned, the
		// same type that setSubTrack maps to null.
		SubTrack track = null;
		if (mPlayer != null) {
			track = mPlayer.getSubTrack();
			if (track != null) {
				return track;
			}
		}
		return new SubTrack(SubTrack.SubTrackType.NONE);
	}

	@Override
	public void setSubTrack(SubTrack subTrack) {
		if (mPlayer != null) {
			// A NONE track reaches the player as null rather than as the track object; the 0 is
			// passed unchanged in both branches.
			if (subTrack.from == SubTrack.SubTrackType.NONE) {
				mPlayer.setSubTrack(null, 0);
			} else {
				mPlayer.setSubTrack(subTrack, 0);
			}
		}
	}

	@Override
	public void setAudioOutSPIF(boolean spif) {
		if (mPlayer != null) {
			mPlayer.setSPIF(spif);
		}
	}

	@Override
	public boolean isAudioOutSPIF() {
		if (mPlayer != null) {
			return mPlayer.isSPIF();
		}
		return false;
	}

	@Override
	public boolean isSPIFFuctionValid() {
		// SPIF output is only offered with the decode type DECODE_HARD.
		return mDecodeType == PlayerMenuView.DECODE_HARD;
	}

	/**
	 * create the LivePlayFragment instance
	 * 
	 * @param bundle
	 *            passing arguments
	 */
	public static LivePlayFragment newInstance(Bundle bundle) {
		// Arguments are only set when a bundle is given; without them onCreate's init gets null
		// and the activity is finished.
		LivePlayFragment instance = new LivePlayFragment();
		if (bundle != null) {
			instance.setArguments(bundle);
		}
		return instance;
	}

	/**
	 * init some arguments while creating the fragment or change the arguments
	 * when restarting the fragment
	 */
	private boolean init(Bundle bundle) {
		// Requires mPlayer and mWorkHandler to exist already, since a new url resets the video and
		// posts PARSE_MEDIAURI. A null bundle is the only failure. A bundle with no "url", or with
		// the current one, still succeeds and only updates name.
		boolean success = true;
		if (bundle != null) {
			String path = bundle.getString("url");
			name = bundle.getString("name");

			// Example: with mUrl null, url A resets and posts a parse. A again does nothing, and B
			// then resets the player and parses B.
			if (path != null && !path.equals(mUrl)) {
				mPlayer.resetVideo();
				mUrl = path;
				mWorkHandler.sendMessage(mWorkHandler.obtainMessage(PARSE_MEDIAURI, mUrl));
			}
		} else {
			success = false;
		}
		return success;
	}

	@Override
	public int[] getVideoSize() {
		// {0, 0} when there is no player.
		return mPlayer != null ? new int[] {
				mPlayer.getVideoWidth(), mPlayer.getVideoHeight()
		} : new int[2];
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Views, toasts and subtitle text built later use the application context rather than the
		// activity.
		mContext = activity.getApplicationContext();
		// The loading dialog is built from the activity itself, not from the application context.
		pd = PlayerActivity.createLoadingDialog(activity);
		initController();
		// Both steps must come before onCreate, because init posts to mWorkHandler.
		initWorkThread();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing arguments bundle closes the whole activity, not just this fragment.
		boolean success = init(getArguments());
		if (!success) {
			getActivity().finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initController() {
		// Does nothing until a controller manager has been attached. Also called again from
		// changArguments, so reset runs before "seek" and "menu" are added under those names.
		if (mControllerManager != null) {
			mControllerManager.reset();
			PlayerSeekController seek = new PlayerSeekController(mContext);
			seek.setControl(this);
			mControllerManager.addController("seek", seek, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), null);

			PlayerMenuView menu = new PlayerMenuView(mContext);
			menu.setControl(this);
			// In the menu only subtitle and scale are enabled; cycle, audio, audio output and
			// decode are off.
			HashMap<Integer, Boolean> enableControls = new HashMap<Integer, Boolean>();
			enableControls.put(PlayerMenuView.CYCLE, false);
			enableControls.put(PlayerMenuView.AUDIO, false);
			enableControls.put(PlayerMenuView.SUBTITLE, true);
			enableControls.put(PlayerMenuView.AUDIO_OUT, false);
			enableControls.put(PlayerMenuView.DECODE, false);
			enableControls.put(PlayerMenuView.SCALE, true);
			menu.setSetting(enableControls);

			// The menu window is anchored to the top of the screen, with its height fitted to its
			// content.
			WindowManager.LayoutParams lp = MediaControllerManager.createDefaultLayoutParams();
			lp.height = Utils.getFitSize(mContext, 450);
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.TOP;
			mControllerManager.addController("menu", menu, null, lp);
		}
	}

	/**
	 * initial the worker thread and his handler
	 */
	private void initWorkThread() {
		// Existing objects are reused. After releaseWorkThread both fields are null, so a later
		// attach builds a fresh thread and handler.
		if (mWorkThread == null) {
			mWorkThread = new HandlerThread("d");
		}
		mWorkThread.start();
		if (mWorkHandler == null) {
			// Bound to the worker looper, so handleMessage runs off the main thread and affects
			// the UI only by posting to mHandler.
			mWorkHandler = new Handler(mWorkThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					// The dialog is requested, the blocking lookup runs, and the dialog is
					// dismissed. Only then is FINAL_PLAY or HANDLE_ERROR posted, so mHandler
					// handles them in that order.
					case PARSE_MEDIAURI:
						mHandler.sendEmptyMessage(SHOW_DIALOG);
						String mediaUri = null;
						// VSTParse is set up lazily, with the application context, on the first
						// parse that finds it uninitialised.
						if (!VSTParse.isInit()) {
							VSTParse.init(mContext);
						}
						String uri = (String) msg.obj;
						System.out.println("url=" + uri);

						// The -1 is passed through as-is. A null result is treated as an error,
						// which shows the toast and ends the activity.
						mediaUri = VSTParse.getPlayURL(uri, -1);

						System.out.println("mediaUri=" + mediaUri);

						mHandler.sendEmptyMessage(DISMISS_DIALOG);

						if (mediaUri != null) {
							mHandler.sendMessage(mHandler.obtainMessage(FINAL_PLAY, Uri.parse(mediaUri)));
						} else {
							handleError("error");
						}
						break;

					default:
						break;
					}
				}

			};
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The worker is quit first, so no further queued parse starts.
		releaseWorkThread();
		// Drops queued FINAL_PLAY and HANDLE_ERROR messages; mHandler drops those that a parse
		// still running posts later, so none of them runs after the fragment is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		if (mControllerManager != null) {
			mControllerManager.reset();
		}
		// The dialog and subtitle popup are dismissed so their windows do not stay on screen after
		// the fragment is gone.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (mSubTitleWindow != null && mSubTitleWindow.isShowing()) {
			mSubTitleWindow.dismiss();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mContext = null;
	}

	/**
	 * handle player error
	 */
	private void handleError(String s) {
		// Posted through mHandler because it is called both from the worker thread and from
		// onError, and the toast and finish must run on the main thread.
		mHandler.sendMessage(mHandler.obtainMessage(HANDLE_ERROR, s));
	}

	/**
	 * show video resoure broken pictrue while play video error
	 */
	private void showErrorToast() {

		// Custom toast view: the error picture on a translucent black background, sized with
		// getFitSize and centred on screen.
		Toast ts = new Toast(mContext);
		LinearLayout root = new LinearLayout(mContext);
		ImageView image = new ImageView(mContext);
		root.setBackgroundColor(0xAA000000);
		image.setImageResource(R.drawable.ic_play_error_toast);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		root.addView(image, Utils.getFitSize(mContext, 181), Utils.getFitSize(mContext, 101));
		ts.setView(root);
		ts.setGravity(Gravity.CENTER, 0, 0);
		ts.setDuration(Toast.LENGTH_SHORT);
		ts.show();
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. Every UI step of the parse
	 * flow ends here.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			case FINAL_PLAY:
				Uri uri = (Uri) msg.obj;
				// Recorded before playback so getSubTracks can find local subtitle files for this
				// address.
				mMediaUri = uri;
				if (mPlayer != null && uri != null) {
					// The stored decode type is set before setVideoPath, in the same order onInfo
					// uses for a replacement source.
					mPlayer.setDecodeType(mDecodeType);
					mPlayer.setVideoPath(uri, null);
					mPlayer.start();

					// Example: a saved 30000 seeks this source there and is then reset to 0, so
					// the next source starts from the beginning.
					if (mSeekWhenPrepared > 0) {
						mPlayer.seekTo(mSeekWhenPrepared);
						mSeekWhenPrepared = 0;
					}
				}
				break;
			case HANDLE_ERROR:
				showErrorToast();
				// The error ends the whole activity, not only this fragment.
				getActivity().finish();
				break;
			case SHOW_DIALOG:
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case DISMISS_DIALOG:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public long getDuration() {
		return mPlayer != null ? mPlayer.getDuration() : -1L;
	}

	@Override
	public long getPosition() {
		return mPlayer != null ? mPlayer.getPosition() : -1L;
	}

	@Override
	public void seekTo(int position) {
		if (mPlayer != null) {
			mPlayer.seekTo(position);
		}
	}

	@Override
	public void mediaPlay() {
		if (mPlayer != null) {
			mPlayer.start();
		}
	}

	@Override
	public void mediaPause() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	@Override
	public void onPrepared(IPlayer mp) {
		// Each prepared source gets the stored scale before it is started.
		mPlayer.changeScale(mScaleSize);
		mPlayer.start();

	}

	@Override
	public boolean onError(IPlayer mp, int what, int extra) {
		// For code 1000 the decode type is switched to DECODE_SOFT and playback is not ended.
		// Returning true marks every error as handled.
		if (what == 1000) {
			mPlayer.setDecodeType(PlayerMenuView.DECODE_SOFT);
		} else {
			handleError("error");
		}
		return true;
	}

	@Override
	public void onCompletion(IPlayer mp) {
		// The end of the stream closes the activity.
		getActivity().finish();
	}

	@Override
	public boolean isPlaying() {
		return mPlayer != null ? mPlayer.isPlaying() : false;
	}

	@Override
	public boolean isPause() {
		// False while no source is in a playback state, even though nothing is playing then.
		return mPlayer != null && mPlayer.isInPlaybackState() && !mPlayer.isPlaying();
	}

	@Override
	public boolean onHandlerKeyEvent(KeyEvent event) {
		// Only the first key-down of a press counts; repeats and key-ups return false, so
		// PlayerActivity passes them to its default dispatch.
		boolean hand = false;
		int keyCode = event.getKeyCode();
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;

		if (down) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				mControllerManager.show("seek");
				hand = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
				PlayerSeekController seek = (PlayerSeekController) mControllerManager.getControllerView("seek");
				if (seek != null) {
					// Chooses by the current state: while playing, centre pauses through the seek
					// controller, otherwise it plays.
					if (isPlaying()) {
						seek.executePause();
					} else {
						seek.executePlay();
					}
				}
				hand = true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				mControllerManager.show("menu");
				hand = true;
			}
		}
		return hand;
	}

	@Override
	public boolean handlerKeyEvent(KeyEvent event) {
		boolean hand = false;
		// Every MENU event is consumed, including key-ups and repeats, but only the first key-down
		// hides the controllers.
		boolean down = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (down) {
				mControllerManager.hide();
			}
			hand = true;
		}
		return hand;
	}

	@Override
	public boolean onHandlerTouchEvent(MotionEvent ev) {
		// Every touch is consumed, so PlayerActivity never passes touches on to its views while
		// this fragment is active.
		return true;
	}

	@Override
	public void setPlayer(IPlayer display) {
		// mPlayer is read right after super.setPlayer, so that call must set it before this
		// fragment registers as the completion, error, prepared, timed-text and info listener.
		super.setPlayer(display);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnTimedTextChangedListener(this);
		mPlayer.setOnInfoListener(this);
	}

	@Override
	public void changArguments(Bundle bundle) {
		// Reuses the running fragment for a new intent: a new url is parsed and the controllers
		// are rebuilt, while a null bundle ends the activity.
		boolean success = init(bundle);
		if (success) {
			initController();
		} else {
			getActivity().finish();
		}
	}

	@Override
	public boolean onInfo(IPlayer mp, int what, int extra, Bundle param) {
		boolean handle = false;
		// the player asks to replace the current source
		if (what == 65535) {
			String path = param.getString("uri");
			int seek = param.getInt("seek");
			int parsecount = param.getInt("count");

			// Only a count of 0 or 1 switches the source; larger counts are still reported handled
			// but change nothing. The new path gets the stored decode type, and a positive seek,
			// the same way FINAL_PLAY treats a source.
			if (parsecount <= 1) {
				if (mPlayer != null) {
					mPlayer.setDecodeType(mDecodeType);
					mPlayer.setVideoPath(Uri.parse(path), null);
					mPlayer.start();

					if (seek > 0) {
						mPlayer.seekTo(seek);
					}
				}
			}

			// Every 65535 event returns true; all other codes return false.
			handle = true;
		}
		return handle;
	}

	/**
	 * Created on the first subtitle line and reused afterwards; dismissed on null text and in
	 * onDestroy.
	 */
	private PopupWindow mSubTitleWindow = null;
	/**
	 * Gravity and y offset for showing the popup, built once on the first show.
	 */
	private WindowManager.LayoutParams mSubTitlesLocation = null;

	/**
	 * get and make the pop window that is as same as the subtitle shower while
	 * first request the pop window object
	 */
	private PopupWindow getAndMakeSubTitleWindow() {
		if (mSubTitleWindow == null) {
			TextView tv = new TextView(mContext);
			tv.setTextColor(Color.WHITE);
			tv.getPaint().setFakeBoldText(true);
			tv.setTextSize(Utils.getFitSize(mContext, 25));
			tv.setShadowLayer(10f, 0F, 0F, Color.BLACK);
			tv.setGravity(Gravity.CENTER);
			mSubTitleWindow = new PopupWindow(tv);
			// Not focusable, so key events keep going to the activity while a subtitle is shown.
			mSubTitleWindow.setFocusable(false);
			// Full width and as tall as the text, on a transparent background, so only the
			// shadowed white text shows over the video.
			mSubTitleWindow.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			mSubTitleWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return mSubTitleWindow;
	}

	@Override
	public void onTimedTextChanger(String text, long startTime, long endTime) {
		// Each callback brings either a line to show or null to hide the popup. An already visible
		// popup just has its text replaced.
		mSubTitleWindow = getAndMakeSubTitleWindow();
		if (text != null) {
			TextView tv = (TextView) mSubTitleWindow.getContentView();
			tv.setText(text);
			if (!mSubTitleWindow.isShowing()) {
				if (mSubTitlesLocation == null) {
					mSubTitlesLocation = new WindowManager.LayoutParams();
					mSubTitlesLocation.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					// The offset is measured up from the bottom edge, with 30 scaled by getFitSize
					// for the screen.
					mSubTitlesLocation.y = Utils.getFitSize(mContext, 30);
				}
				// Shown only while the fragment is attached, anchored on the player, which is cast
				// to a View for that.
				if (!isDetached()) {
					mSubTitleWindow.showAtLocation((View) mPlayer, mSubTitlesLocation.gravity, 0, mSubTitlesLocation.y);
				}
			}
		} else {
			if (mSubTitleWindow != null && mSubTitleWindow.isShowing()) {
				mSubTitleWindow.dismiss();
			}
		}
	}
}
