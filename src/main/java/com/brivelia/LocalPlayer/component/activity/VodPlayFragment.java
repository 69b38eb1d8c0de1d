/*
 * Plays network video inside a fragment. A single URL or an ordered playlist arrives in the
 * arguments, and a HandlerThread resolves each entry with VSTParse.getPlayURL. The result goes to
 * mHandler as FINAL_PLAY, which sets the path on mPlayer and starts it. The fragment is the
 * player's listener, the seek and menu controllers' callback and the TclReceiver callback, so
 * index, orderList and urlList decide what plays next. onAttach, which Android calls before
 * onCreate, creates the controllers, the loading dialog and the work thread that initParams sends
 * to, so it has to run first.
 */
package com.brivelia.LocalPlayer.component.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivelia.LocalPlayer.R;
import com.brivelia.LocalPlayer.component.receiver.TclReceiver;
import com.brivelia.LocalPlayer.model.MediaInfo;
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

public class VodPlayFragment extends MediaControlFragment implements IPlayer.OnCompletionListener, IPlayer.OnErrorListener, IPlayer.OnPreparedListener, MediaControllerManager.KeyEventHandler, IPlayer.OnInfoListener, PlayerSeekController.ControlCallback, IPlayer.OnTimedTextChangedListener, PlayerMenuView.Control, TclReceiver.TclActionCallback {

    private Context mContext = null;
    private PlayerSeekController mSeekController;
    /**
     * Milliseconds to seek to once FINAL_PLAY has started the player. Only a value above 0
     * triggers the seek, and it is reset to 0 after use so the next item starts from the
     * beginning.
     */
    private int mSeekWhenPrepared = 0;
    /**
     * Scale mode picked in the menu, kept so that onPrepared can apply it again to each newly
     * prepared video.
     */
    private int mScaleSize = 0;
    /**
     * Applied to every new video path. setDecodeType can change it, while onError switches only
     * the player itself to DECODE_SOFT.
     */
    private int mDecodeType = PlayerMenuView.DECODE_SOFT;

    /**
     * Resolved play URI of the current item, set by FINAL_PLAY; getSubTracks reads its path to
     * find local subtitle files.
     */
    private Uri mMediaUri = null;
    /**
     * Source URL before it is resolved; initParams compares a new single url against it, so
     * passing the same URL again does not restart playback.
     */
    private String mUrl = null;
    /**
     * Playlist state: urlList maps each source URL to its display name, orderList maps positions
     * 0..n-1 to URLs, and index is the position now playing.
     */
    HashMap<String, String> urlList = null;
    HashMap<Integer, String> orderList = null;
    int index = 0;
    String name = null;

    /**
     * Message codes for mHandler, handled on the main thread.
     */
    private static final int FINAL_PLAY = 1;
    private static final int HANDLE_ERROR = 2;
    private static final int SHOW_DIALOG = 3;
    private static final int DISMISS_DIALOG = 4;

    /**
     * The only code mWorkHandler handles. It shares the value 1 with FINAL_PLAY, but each handler
     * only receives its own codes.
     */
    static final int PARSE_MEDIAURI = 1;

    /**
     * Bound to mWorkThread, so the VSTParse lookup runs off the main thread.
     */
    private Handler mWorkHandler;

    private HandlerThread mWorkThread;

    /**
     * This handler is bound to the looper of the thread that constructs the fragment. Playback,
     * dialogs and errors are handled here, while the fragment is added to its activity.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                // The title is set on the seek controller even when no player exists. The decode
                // type is applied before setVideoPath so the new path uses the current choice.
                case FINAL_PLAY:
                    Uri uri = (Uri) msg.obj;
                    mMediaUri = uri;
                    if (mSeekController != null) {
                        MediaInfo info = new MediaInfo();
                        info.title = name;
                        mSeekController.setMediaMeta(info);
                    }
                    if (mPlayer != null && uri != null) {
                        mPlayer.setDecodeType(mDecodeType);
                        mPlayer.setVideoPath(uri, null);
                        mPlayer.start();
                        if (mSeekWhenPrepared > 0) {
                            mPlayer.seekTo(mSeekWhenPrepared);
                            mSeekWhenPrepared = 0;
                        }
                    }
                    break;
                // Reached from a failed parse or from onError; shows the error toast, then closes
                // the hosting activity.
                case HANDLE_ERROR:
                    showErrorToast();
                    getActivity().finish();
                    break;
                // The isShowing checks make repeated SHOW_DIALOG or DISMISS_DIALOG messages
                // harmless no-ops.
                case SHOW_DIALOG:
                    if(pd!=null && !pd.isShowing()){
                        pd.show();
                    }
                    break;
                case DISMISS_DIALOG:
                    if(pd!=null && pd.isShowing()){
                        pd.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Loading dialog built in onAttach, shown for the length of each parse.
     */
    Dialog pd = null;

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes through the seek controller's executePlay rather than a direct
        // mPlayer.start; nothing happens if no "seek" controller is registered.
        PlayerSeekController c = (PlayerSeekController) mControllerManager.getControllerView("seek");
        if (c != null) {
            c.executePlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called from onAttach. start must come before getLooper, which returns null for a
     * HandlerThread that is not running.
     */
    private void initWorkThread() {
        if (mWorkThread == null) {
            mWorkThread = new HandlerThread("d");
        }
        mWorkThread.start();
        if (mWorkHandler == null) {
            mWorkHandler = new Handler(mWorkThread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case PARSE_MEDIAURI:
                            // The dialog is shown and later dismissed through mHandler, because
                            // dialogs must be touched on the main thread.
                            mHandler.sendEmptyMessage(SHOW_DIALOG);
                            // VSTParse is set up lazily with the application context on the first
                            // parse.
                            if (!VSTParse.isInit()) {
                                VSTParse.init(mContext);
                            }
                            String url = (String) msg.obj;
                            System.out.println("url="+url);
                            String mediaUri = VSTParse.getPlayURL(url, -1);
                            System.out.println("mediaUri="+mediaUri);
                            // A null result becomes HANDLE_ERROR; a non-null string is parsed into
                            // a Uri and queued as FINAL_PLAY.
                            if (mediaUri != null)
                                mHandler.sendMessage(mHandler.obtainMessage(FINAL_PLAY, Uri.parse(mediaUri)));
                            else
                                handleError("error");
                            // Queued after FINAL_PLAY or HANDLE_ERROR on the same handler, so the
                            // dialog closes only after the main thread has handled that result.
                            mHandler.sendEmptyMessage(DISMISS_DIALOG);
                            break;
                    }
                }
            };
        }
    }

    /**
     * quit stops the looper and drops work messages not yet handled, but a parse already inside
     * handleMessage still completes and posts to mHandler.
     */
    private void releaseWorkThread() {
        if (mWorkThread != null) {
            mWorkThread.quit();
            mWorkThread = null;
        }
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
            mWorkHandler = null;
        }
    }

    @Override
    public void setScaleMode(int size) {
        mScaleSize = size;
        if (mPlayer != null) {
            mPlayer.changeScale(mScaleSize);
        }
    }

    @Override
    public int getScaleMode() {
        return mScaleSize;
    }

    /**
     * Cycling is not supported: the setter does nothing, getCycleMode reports -1, and
     * initController hides the CYCLE menu entry.
     */
    @Override
    public void setCycleMode(int mode) {
    }

    @Override
    public int getCycleMode() {
        return -1;
    }

    @Override
    public void setDecodeType(int decodeType) {
        this.mDecodeType = decodeType;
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
        // Without a player there are no tracks (null) and no selected track id (-1).
        return mPlayer != null ? mPlayer.getAudioTracks() : null;
    }

    @Override
    public int getAudioTrackId() {
        return mPlayer != null ? mPlayer.getAudioTrackId() : -1;
    }

    @Override
    public void setAudioTrack(AudioTrack audioTrack) {
        if (mPlayer != null) {
            mPlayer.setAudioTrack(audioTrack);
        }
    }

    /**
     * Returns null rather than an empty array when there are no tracks. Subtitle files next to the
     * media are looked for by the path of mMediaUri, so none before FINAL_PLAY sets it.
     */
    @Override
    public SubTrack[] getSubTracks() {
        File file = mMediaUri != null ? new File(mMediaUri.getPath()) : null;
        SubTrack[] localSubs = file != null ? SubtripApi.getLocalSubTitle(file) : null;
        // Empty arrays are turned into null so the merge below only has to test for null.
        if (localSubs != null && localSubs.length == 0) {
            localSubs = null;
        }
        SubTrack[] internalSubs = null;
        if (mPlayer != null) {
            internalSubs = mPlayer.getInternalSubTitle();
            if (internalSubs != null && internalSubs.length == 0) {
                internalSubs = null;
            }
        }
        // Merge rule: with 2 local and 3 internal tracks the result holds 5, local at 0..1 and
        // internal at 2..4. If only one side has tracks, that side is returned; if neither does,
        // null.
        if (localSubs == null || internalSubs != null) {
            if (localSubs == null && internalSubs != null) {
                localSubs = internalSubs;
            } else {
                if (localSubs != null && internalSubs != null) {
                    SubTrack[] s = new SubTrack[localSubs.length + internalSubs.length];
                    int i;
                    for (i = 0; i < localSubs.length; i++) {
                        s[i] = localSubs[i];
                    }
                    for (i = 0; i < internalSubs.length; i++) {
                        s[i + localSubs.length] = internalSubs[i];
                    }
                    localSubs = s;
                } else {
                    localSubs = null;
                }
            }
        }
        return localSubs;
    }

    @Override
    public SubTrack getSubTrack() {
        if (mPlayer != null) {
            SubTrack track = mPlayer.getSubTrack();
            if (track != null) {
                return track;
            }
        }
        return new SubTrack(SubTrack.SubTrackType.NONE);
    }

    @Override
    public void setSubTrack(SubTrack subTrack) {
        if (mPlayer != null) {
            // A NONE selection is passed to the player as null, which clears the subtitle track.
            if (subTrack.from == SubTrack.SubTrackType.NONE) {
                mPlayer.setSubTrack(null, 0L);
            } else {
                mPlayer.setSubTrack(subTrack, 0L);
            }
        }
    }

    @Override
    public void setAudioOutSPIF(boolean isSPIF) {
        if (mPlayer != null) {
            mPlayer.setSPIF(isSPIF);
        }
    }

    @Override
    public boolean isAudioOutSPIF() {
        if (mPlayer != null) {
            return mPlayer.isSPIF();
        }
        return false;
    }

    /**
     * SPIF output is offered only with DECODE_HARD, so the default of DECODE_SOFT excludes it.
     */
    @Override
    public boolean isSPIFFuctionValid() {
        return mDecodeType == PlayerMenuView.DECODE_HARD;
    }

    /**
     * A null bundle leaves the arguments unset, so initParams in onCreate gets null and the
     * activity is finished.
     */
    public static VodPlayFragment newInstance(Bundle bundle) {
        VodPlayFragment fragment = new VodPlayFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Reads either a single "url" with "name", or a playlist from "urllist" (URL to name) and
     * "urlorder" (position to URL). It returns false only for a null bundle or when neither a url
     * nor both maps are present. Empty maps still return true without starting anything. Because
     * it calls mPlayer and mWorkHandler, setPlayer and onAttach must already have run.
     */
    private boolean initParams(Bundle bundle) {
        if (bundle != null) {
            String url = bundle.getString("url");
            name = bundle.getString("name");
            if (url != null) {
                // The same url as the current one returns true without a reset, so changArguments
                // with it keeps the video playing.
                if (!url.equals(mUrl)) {
                    mPlayer.resetVideo();
                    mUrl = url;
                    mWorkHandler.sendMessage(mWorkHandler.obtainMessage(PARSE_MEDIAURI, mUrl));
                }
            } else {
                HashMap<String, String> urlList = (HashMap<String, String>) bundle.getSerializable("urllist");
                HashMap<Integer, String> orderList = (HashMap<Integer, String>) bundle.getSerializable("urlorder");
                if (urlList != null && orderList != null) {
                    if (urlList.size() > 0 && orderList.size() > 0) {
                        this.urlList = urlList;
                        this.orderList = orderList;
                        // A new playlist starts at position 0 and takes its name from the URL. For
                        // example, orderList {0:"a",1:"b"} with urlList {"a":"First"} gives mUrl
                        // "a" and name "First".
                        index = 0;
                        mUrl = this.orderList.get(index);
                        name = this.urlList.get(mUrl);
                        // The current video is reset before the parse is queued; the new path
                        // arrives later through FINAL_PLAY.
                        mPlayer.resetVideo();
                        mWorkHandler.sendMessage(mWorkHandler.obtainMessage(PARSE_MEDIAURI, mUrl));
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int[] getVideoSize() {
        if (mPlayer != null) {
            int w = mPlayer.getVideoWidth();
            int h = mPlayer.getVideoHeight();
            return new int[]{w, h};
        } else {
            return new int[2];
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mContext holds the application context, not the activity. It backs the controller views,
        // toasts and receiver registration, and onDetach must unregister through this same
        // context.
        mContext = activity.getApplicationContext();
        pd= PlayerActivity.createLoadingDialog(activity);
        initController();
        initWorkThread();

        //TCL APi
        mTclReceiver = new TclReceiver(this);
        // Registered here and unregistered in onDetach, so the receiver lives exactly while the
        // fragment is attached.
        mContext.registerReceiver(mTclReceiver, new IntentFilter(TclReceiver.ACTION_MEDIAPLAYER_CONTROL_STRING));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read once the fragment is attached; unusable arguments close the hosting
        // activity.
        if (!initParams(getArguments())) {
            getActivity().finish();
        }        
    }

    /**
     * Does nothing when mControllerManager is null. The manager is reset before "seek" and "menu"
     * are added, and these names are the keys that onResume, key handling and the TclReceiver
     * callbacks look up.
     */
    private void initController() {
        if (mControllerManager != null) {
            mControllerManager.reset();
            mSeekController = new PlayerSeekController(mContext);
            mSeekController.setControl(this);
            mControllerManager.addController("seek", mSeekController, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), null);

            PlayerMenuView menuView = new PlayerMenuView(mContext);
            menuView.setControl(this);
            // Only SUBTITLE and SCALE are enabled in the menu; CYCLE, AUDIO, AUDIO_OUT and DECODE
            // are hidden.
            HashMap<Integer, Boolean> menuSetting = new HashMap<Integer, Boolean>();
            menuSetting.put(PlayerMenuView.CYCLE, false);
            menuSetting.put(PlayerMenuView.AUDIO, false);
            menuSetting.put(PlayerMenuView.SUBTITLE, true);
            menuSetting.put(PlayerMenuView.AUDIO_OUT, false);
            menuSetting.put(PlayerMenuView.DECODE, false);
            menuSetting.put(PlayerMenuView.SCALE, true);
            menuView.setSetting(menuSetting);
            WindowManager.LayoutParams wlp = MediaControllerManager.createDefaultLayoutParams();
            wlp.height = Utils.getFitSize(mContext, 450);
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wlp.gravity = Gravity.TOP;
            mControllerManager.addController("menu", menuView, null, wlp);
        }
    }

    /**
     * Pending main-thread messages are removed, and mHandler drops those that a parse still running
     * posts later, so that a late FINAL_PLAY or HANDLE_ERROR does not reach the player or finish
     * the activity after destruction. The loading dialog and the subtitle window close here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWorkThread();
        mHandler.removeCallbacksAndMessages(null);
        if (mControllerManager != null) {
            mControllerManager.reset();
        }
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
        // Pairs with the registerReceiver call in onAttach and must use the same context, so it
        // runs before mContext is cleared.
        mContext.unregisterReceiver(mTclReceiver);
        mContext = null;
    }

    /**
     * Safe to call from the work thread: the toast and finish run when mHandler handles
     * HANDLE_ERROR.
     */
    private void handleError(String msg) {
        mHandler.sendMessage(mHandler.obtainMessage(HANDLE_ERROR, msg));
    }

    /**
     * Builds a toast around an image view sized by Utils.getFitSize for 181 by 101, on a
     * semi-transparent black background, centred on the screen.
     */
    private void showErrorToast() {
        Toast toast = new Toast(mContext);
        LinearLayout linearLayout = new LinearLayout(mContext);
        ImageView imageView = new ImageView(mContext);
        linearLayout.setBackgroundColor(0xaa000000);
        imageView.setImageResource(R.drawable.ic_play_error_toast);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        linearLayout.addView(imageView, Utils.getFitSize(mContext, 181), Utils.getFitSize(mContext, 101));
        toast.setView(linearLayout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : -1;
    }

    @Override
    public long getPosition() {
        return mPlayer != null ? mPlayer.getPosition() : -1;
    }

    @Override
    public void seekTo(int msec) {
        if (mPlayer != null) {
            mPlayer.seekTo(msec);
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
        mPlayer.changeScale(mScaleSize);
        mPlayer.start();
    }

    /**
     * Returning true marks every error as handled. Code 1000 only switches the decode type to
     * DECODE_SOFT and keeps playing. Any other code shows the error toast and finishes the activity.
     */
    @Override
    public boolean onError(IPlayer mp, int what, int extra) {
        if (what == 1000) {
            mPlayer.setDecodeType(PlayerMenuView.DECODE_SOFT);
        } else {
            handleError("error");
        }
        return true;
    }

    @Override
    public void onCompletion(IPlayer mp) {
        if (orderList != null && orderList.size() > 1) {
            if (index >= orderList.size() - 1) {
                getActivity().finish();
            } else {
                ++index;
                mUrl = orderList.get(index);
                name = urlList.get(mUrl);
                mPlayer.resetVideo();
                mWorkHandler.sendMessage(mWorkHandler.obtainMessage(PARSE_MEDIAURI, mUrl));
            }
        } else {
            getActivity().finish();
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    @Override
    public boolean isPause() {
        // True only when the player is in a playback state but not playing; false before
        // preparation or without a player.
        return mPlayer != null ? mPlayer.isInPlaybackState() && !mPlayer.isPlaying() : false;
    }

    @Override
    public boolean onHandlerKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        if (keyDown) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                mControllerManager.show("seek");
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                PlayerSeekController c = (PlayerSeekController) mControllerManager.getControllerView("seek");
                if (c != null) {
                    if (isPlaying()) {
                        c.executePause();
                    } else {
                        c.executePlay();
                    }
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                mControllerManager.show("menu");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handlerKeyEvent(KeyEvent event) {
        boolean keyDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (keyDown) {
                mControllerManager.hide();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onHandlerTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void setPlayer(IPlayer player) {
        super.setPlayer(player);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnTimedTextChangedListener(this);
        mPlayer.setOnInfoListener(this);
    }

    @Override
    public void changArguments(Bundle bundle) {
        if (initParams(bundle)) {
            initController();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public boolean onInfo(IPlayer mp, int what, int extra, Bundle bundle) {
        if (what == 65535) {
            String surl = bundle.getString("uri");
            int seek = bundle.getInt("seek");
            int count = bundle.getInt("count");
            if (count <= 1) {
                if (mPlayer != null) {
                    mPlayer.setDecodeType(mDecodeType);
                    mPlayer.setVideoPath(Uri.parse(surl), null);
                    mPlayer.start();
                    if (seek > 0) {
                        mPlayer.seekTo(seek);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Created on first subtitle text and reused afterwards; onDestroy dismisses it.
     */
    private PopupWindow mSubTitleWindow = null;
    /**
     * Computed once on first show: bottom centre, raised by the fit size for 30.
     */
    private WindowManager.LayoutParams mSubTitlesLocation = null;

    private PopupWindow getAndMakeSubTitleWindow() {
        if (mSubTitleWindow == null) {
            TextView subTextView = new TextView(mContext);
            subTextView.setTextColor(Color.WHITE);
            subTextView.getPaint().setFakeBoldText(true);
            subTextView.setTextSize(Utils.getFitSize(mContext, 25));
            subTextView.setShadowLayer(10.0f, 0, 0, Color.BLACK);
            subTextView.setGravity(Gravity.CENTER);
            mSubTitleWindow = new PopupWindow(subTextView);
            // Not focusable, so showing subtitles does not take key focus from the player screen.
            mSubTitleWindow.setFocusable(false);
            mSubTitleWindow.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mSubTitleWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return mSubTitleWindow;
    }

    @Override
    public void onTimedTextChanger(String s, long start, long end) {
        mSubTitleWindow = getAndMakeSubTitleWindow();
        if (s != null) {
            TextView subTextView = (TextView) mSubTitleWindow.getContentView();
            subTextView.setText(s);
            if (!mSubTitleWindow.isShowing()) {
                if (mSubTitlesLocation == null) {
                    mSubTitlesLocation = new WindowManager.LayoutParams();
                    mSubTitlesLocation.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    mSubTitlesLocation.y = Utils.getFitSize(mContext, 30);
                }
                // Only show the subtitle window while the fragment is still attached
                if (!isDetached()) {
                    // The window is anchored on mPlayer cast to View, so the player has to be a
                    // View for this to work.
                    mSubTitleWindow.showAtLocation((View) mPlayer, mSubTitlesLocation.gravity, 0, mSubTitlesLocation.y);
                }
            }
        } else {
            if (mSubTitleWindow != null) {
                if (mSubTitleWindow.isShowing()) {
                    mSubTitleWindow.dismiss();
                }
            }
        }
    }

    @Override
    public void tclPlay() {
        if (mPlayer != null) {
            mPlayer.start();
        }
        PlayerSeekController c = (PlayerSeekController) mControllerManager.getControllerView("seek");
        if (c != null) {
            c.executePlay();
        }
    }

    @Override
    public void tclPause() {
        if (mPlayer != null) {
            PlayerSeekController c = (PlayerSeekController) mControllerManager.getControllerView("seek");
            if (c != null && isPlaying()) {
                c.executePause();
            }
        }
    }

    @Override
    public void tclResume() {
        if (mPlayer != null) {
            PlayerSeekController c = (PlayerSeekController) mControllerManager.getControllerView("seek");
            if (c != null) {
                c.executePlay();
            }
        }
    }

    @Override
    public void tclRestart() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.seekTo(0);
            mControllerManager.show("seek");
        }
    }

    @Override
    public void tclSeek(int sec) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.seekTo(sec * 1000);
            mControllerManager.show("seek");
        }
    }

    @Override
    public void tclForward(int sec) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            int time = (int) mPlayer.getPosition() + sec * 1000;
            if (time > mPlayer.getDuration()) {
                time = (int) (mPlayer.getDuration() - 3000);
            }
            mPlayer.seekTo(time);
            mControllerManager.show("seek");
        }
    }

    @Override
    public void tclBackWard(int sec) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            int time = (int) mPlayer.getPosition() - sec * 1000;
            if (time < 0) {
                time = 1000;
            }
            mPlayer.seekTo(time);
            mControllerManager.show("seek");
        }
    }

    @Override
    public void tclLast() {
        System.out.println("tclLast~~~~~~~~~~~~~~~");
        if (orderList != null && orderList.size() > 1 && index > 0) {
            --index;
            mUrl = orderList.get(index);
            name = urlList.get(mUrl);
            System.out.println(index+","+name+","+mUrl);
            showNextToast(name);
            mPlayer.resetVideo();
            mWorkHandler.sendMessage(mWorkHandler.obtainMessage(PARSE_MEDIAURI, mUrl));
        }
    }

    private void showNextToast(String text) {
        // Shows a fixed prefix followed by the item name in a grey toast, placed near the top-left
        // by fit-size offsets of 100 and 50.
        Toast toast = new Toast(mContext);
        TextView textView = new TextView(mContext);
        textView.setBackgroundColor(Color.GRAY);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(mContext, 28));
        textView.setPadding(Utils.getFitSize(mContext, 20), Utils.getFitSize(mContext, 10), Utils.getFitSize(mContext, 20), Utils.getFitSize(mContext, 10));
        textView.setText("\u5207\u6362\u81f3 " + text);
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.LEFT | Gravity.TOP, Utils.getFitSize(mContext, 100), Utils.getFitSize(mContext, 50));
        toast.show();
    }

    @Override
    public void tclNext() {
        System.out.println("tclNext~~~~~~~~~~~~~~~");
        if (orderList != null && orderList.size() > 1 && index < orderList.size() - 1) {
            ++index;
            mUrl = orderList.get(index);
            name = urlList.get(mUrl);
            System.out.println(index+","+name+","+mUrl);
            showNextToast(name);
            mPlayer.resetVideo();
            mWorkHandler.sendMessage(mWorkHandler.obtainMessage(PARSE_MEDIAURI, mUrl));
        }
    }

    /**
     * Created in onAttach with this fragment as its callback target.
     */
    private TclReceiver mTclReceiver;
}
