/*
 * Implements IPlayer on one MediaPlayer per source. setVideoPath replaces the player and prepares
 * it asynchronously, and the MediaPlayer callbacks update mState and forward to the IPlayer
 * listeners. mState is the state the player is in and mTargetState the one callers asked for.
 * start, pause and seekTo act directly only once the player is prepared; before that they are
 * recorded and onPrepared applies them. onMeasure shrinks the view to the chosen aspect ratio
 * inside the space it is given.
 */
package com.brivelia.dev.common.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Map;

/**
 * A SurfaceView that plays on android.media.MediaPlayer. Preparing starts as soon as a path is
 * set; start and seekTo called before the source is prepared take effect once it is.
 */
public class VideoView extends SurfaceView implements IPlayer, SurfaceHolder.Callback {

	/**
	 * ERROR, IDLE and PREPARING make isInPlaybackState false; the other states allow direct calls
	 * to the player.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;

	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private int mState = STATE_IDLE;
	/**
	 * The state callers want, applied in onPrepared.
	 */
	private int mTargetState = STATE_IDLE;
	/**
	 * Pending seek in ms, where 0 means none; a seek to 0 before preparing is therefore dropped.
	 */
	private int mSeekWhenPrepared = 0;
	/**
	 * Scale mode in IPlayer.changeScale numbering, read by onMeasure.
	 */
	private int mScale = 0;
	private int mDecodeType;
	private boolean mSPIF;
	/**
	 * The shown subtitle track; its index is the MediaPlayer track to deselect on the next change.
	 */
	private SubTrack mSubTrack;

	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnPreparedListener mOnPreparedListener;
	private OnInfoListener mOnInfoListener;
	private OnTimedTextChangedListener mOnTimedTextChangedListener;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	@Override
	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	@Override
	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}

	@Override
	public void setOnTimedTextChangedListener(OnTimedTextChangedListener l) {
		mOnTimedTextChangedListener = l;
	}

	@Override
	public void setVideoPath(Uri uri, Map<String, String> headers) {
		// Drops any previous player and resets the state, the pending seek and the subtitle first.
		release();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		mMediaPlayer.setOnInfoListener(mInfoListener);
		mMediaPlayer.setOnTimedTextListener(mTimedTextListener);
		try {
			mMediaPlayer.setDataSource(getContext(), uri, headers);
			if (mSurfaceHolder != null) {
				// If the surface does not exist yet, surfaceCreated sets the display later, so
				// either may come first.
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			// Asynchronous: mState stays PREPARING until mPreparedListener runs.
			mMediaPlayer.prepareAsync();
			mState = STATE_PREPARING;
		} catch (Exception e) {
			e.printStackTrace();
			mState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			// Goes through the same path as a player error, so the IPlayer error listener also
			// hears of a bad source.
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		// The video size is not known yet; with scale 0, onMeasure fills the given space until
		// prepare requests layout again.
		requestLayout();
	}

	@Override
	public void start() {
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mState = STATE_PLAYING;
		}
		// Set even when the player is not ready, so that onPrepared starts playback.
		mTargetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		// Pauses only if actually playing; a completed player keeps its state.
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mState = STATE_PAUSED;
		}
		mTargetState = STATE_PAUSED;
	}

	@Override
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo(msec);
			// Ready: seek now and clear any pending seek.
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	@Override
	public long getDuration() {
		// Returns -1 until the player is prepared.
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public long getPosition() {
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	@Override
	public boolean isInPlaybackState() {
		// True for PREPARED, PLAYING, PAUSED and COMPLETED, so a finished video still reports its
		// position and duration.
		return mMediaPlayer != null && mState != STATE_ERROR && mState != STATE_IDLE && mState != STATE_PREPARING;
	}

	@Override
	public void resetVideo() {
		release();
		requestLayout();
	}

	@Override
	public void stopPlayback() {
		release();
	}

	private void release() {
		if (mMediaPlayer != null) {
			// reset comes before release; afterwards every getter falls back to its not-ready
			// value.
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mState = STATE_IDLE;
		mTargetState = STATE_IDLE;
		mSeekWhenPrepared = 0;
		mSubTrack = null;
	}

	@Override
	public int getVideoWidth() {
		return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
	}

	@Override
	public int getVideoHeight() {
		return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
	}

	@Override
	public void changeScale(int scale) {
		mScale = scale;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		float ratio = 0;
		// With a 1920x1080 space and scale 3, the ratio is 1.33. 1920 is wider than
		// 1080*1.33=1440, so the width becomes 1440 and the height stays 1080.
		if (mScale == 2) {
			ratio = 16f / 9;
		} else if (mScale == 3) {
			ratio = 4f / 3;
		} else if (mScale == 0 && getVideoWidth() > 0 && getVideoHeight() > 0) {
			ratio = (float) getVideoWidth() / getVideoHeight();
		}
		if (ratio > 0 && height > 0) {
			// A space wider than the ratio narrows the width; otherwise the height shrinks.
			// 1080x1920 at 16:9 gives a height of 607.
			if (width > height * ratio) {
				width = (int) (height * ratio);
			} else {
				height = (int) (width / ratio);
			}
		}
		setMeasuredDimension(width, height);
	}

	/** Kept only: MediaPlayer chooses its own decoder. */
	@Override
	public void setDecodeType(int type) {
		mDecodeType = type;
	}

	/** Kept only: MediaPlayer chooses its own audio output. */
	@Override
	public void setSPIF(boolean spif) {
		mSPIF = spif;
	}

	@Override
	public boolean isSPIF() {
		return mSPIF;
	}

	private MediaPlayer.TrackInfo[] trackInfo() {
		try {
			// getTrackInfo is asked only once the player is prepared, and any runtime error gives
			// an empty array, so the track lists come back empty instead of throwing.
			MediaPlayer.TrackInfo[] info = isInPlaybackState() ? mMediaPlayer.getTrackInfo() : null;
			return info != null ? info : new MediaPlayer.TrackInfo[0];
		} catch (RuntimeException e) {
			return new MediaPlayer.TrackInfo[0];
		}
	}

	@Override
	public AudioTrack[] getAudioTracks() {
		ArrayList<AudioTrack> tracks = new ArrayList<AudioTrack>();
		MediaPlayer.TrackInfo[] info = trackInfo();
		for (int i = 0; i < info.length; i++) {
			if (info[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
				AudioTrack track = new AudioTrack();
				track.language = info[i].getLanguage();
				// trackId is the position in the full track-info list, the same index selectTrack
				// and getSelectedTrack use, so it matches getAudioTrackId.
				track.trackId = i;
				tracks.add(track);
			}
		}
		return tracks.toArray(new AudioTrack[tracks.size()]);
	}

	@Override
	public int getAudioTrackId() {
		try {
			// -1 when the player is not ready or the query fails.
			return isInPlaybackState() ? mMediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) : -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	@Override
	public void setAudioTrack(AudioTrack track) {
		if (isInPlaybackState() && track != null) {
			mMediaPlayer.selectTrack(track.trackId);
		}
	}

	@Override
	public SubTrack[] getInternalSubTitle() {
		ArrayList<SubTrack> tracks = new ArrayList<SubTrack>();
		MediaPlayer.TrackInfo[] info = trackInfo();
		for (int i = 0; i < info.length; i++) {
			if (info[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
				SubTrack track = new SubTrack(SubTrack.SubTrackType.INTERNAL);
				track.name = info[i].getLanguage();
				track.index = i;
				tracks.add(track);
			}
		}
		return tracks.toArray(new SubTrack[tracks.size()]);
	}

	@Override
	public SubTrack getSubTrack() {
		return mSubTrack;
	}

	/**
	 * A LOCAL track is added as a timed-text source and selected, an INTERNAL one selected, and null
	 * turns subtitles off. time is not used: MediaPlayer keeps subtitles in step by itself.
	 */
	@Override
	public void setSubTrack(SubTrack track, long time) {
		if (!isInPlaybackState()) {
			return;
		}
		try {
			// Deselects the old track by its MediaPlayer index; a LOCAL track got its index when
			// it was added.
			if (mSubTrack != null && mSubTrack.index >= 0) {
				mMediaPlayer.deselectTrack(mSubTrack.index);
			}
			mSubTrack = track;
			if (track == null) {
				// Sending null through the timed-text listener clears any subtitle being shown.
				mTimedTextListener.onTimedText(mMediaPlayer, null);
				return;
			}
			if (track.from == SubTrack.SubTrackType.LOCAL) {
				mMediaPlayer.addTimedTextSource(track.path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
				SubTrack[] internal = getInternalSubTitle();
				// Takes the last timed-text track as the source just added. If none appears, the
				// index is -1 and nothing is selected.
				track.index = internal.length > 0 ? internal[internal.length - 1].index : -1;
			}
			if (track.index >= 0) {
				mMediaPlayer.selectTrack(track.index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// PREPARED is set first so that seekTo and start below act on the player directly.
			mState = STATE_PREPARED;
			requestLayout();
			if (mSeekWhenPrepared != 0) {
				// seekTo then clears the pending seek.
				seekTo(mSeekWhenPrepared);
			}
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(VideoView.this);
			}
			// The app's prepared listener runs before the auto-start; if it already called start,
			// mState is PLAYING and this step is skipped.
			if (mTargetState == STATE_PLAYING && mState != STATE_PLAYING) {
				start();
			}
		}
	};

	private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mState = STATE_COMPLETED;
			// COMPLETED still counts as a playback state, so position and duration stay readable.
			mTargetState = STATE_COMPLETED;
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(VideoView.this);
			}
		}
	};

	private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			// With no IPlayer listener it returns true, marking the error as handled; otherwise
			// the listener's answer goes back to MediaPlayer.
			return mOnErrorListener == null || mOnErrorListener.onError(VideoView.this, what, extra);
		}
	};

	private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Passes an empty Bundle, and returns false when there is no listener.
			return mOnInfoListener != null && mOnInfoListener.onInfo(VideoView.this, what, extra, new Bundle());
		}
	};

	private final MediaPlayer.OnTimedTextListener mTimedTextListener = new MediaPlayer.OnTimedTextListener() {
		@Override
		public void onTimedText(MediaPlayer mp, TimedText text) {
			if (mOnTimedTextChangedListener != null) {
				long position = getPosition();
				// TimedText carries no times here, so start and end are both the current position.
				mOnTimedTextChangedListener.onTimedTextChanger(text != null ? text.getText() : null, position, position);
			}
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The display is cleared when the surface goes, so the player holds no destroyed surface.
		mSurfaceHolder = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}
}
