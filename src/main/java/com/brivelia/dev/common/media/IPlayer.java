package com.brivelia.dev.common.media;

import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/**
 * The player that the play fragments drive.
 */
public interface IPlayer {

	interface OnCompletionListener {
		void onCompletion(IPlayer mp);
	}

	interface OnErrorListener {
		boolean onError(IPlayer mp, int what, int extra);
	}

	interface OnPreparedListener {
		void onPrepared(IPlayer mp);
	}

	interface OnInfoListener {
		boolean onInfo(IPlayer mp, int what, int extra, Bundle bundle);
	}

	interface OnTimedTextChangedListener {
		/** text is null when no subtitle is to be shown. */
		void onTimedTextChanger(String text, long startTime, long endTime);
	}

	void setOnCompletionListener(OnCompletionListener l);

	void setOnErrorListener(OnErrorListener l);

	void setOnPreparedListener(OnPreparedListener l);

	void setOnInfoListener(OnInfoListener l);

	void setOnTimedTextChangedListener(OnTimedTextChangedListener l);

	void setVideoPath(Uri uri, Map<String, String> headers);

	void start();

	void pause();

	void seekTo(int msec);

	long getDuration();

	long getPosition();

	boolean isPlaying();

	boolean isInPlaybackState();

	/** Stops the current source and forgets it. */
	void resetVideo();

	void stopPlayback();

	int getVideoWidth();

	int getVideoHeight();

	/** 0 keeps the video's aspect, 1 fills the parent, 2 is 16:9, 3 is 4:3. */
	void changeScale(int scale);

	void setDecodeType(int type);

	void setSPIF(boolean spif);

	boolean isSPIF();

	AudioTrack[] getAudioTracks();

	int getAudioTrackId();

	void setAudioTrack(AudioTrack track);

	SubTrack[] getInternalSubTitle();

	/** The shown subtitle track, or null. */
	SubTrack getSubTrack();

	/** Shows track, or no subtitles when it is null. */
	void setSubTrack(SubTrack track, long time);
}
