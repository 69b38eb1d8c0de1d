package com.brivelia.dev.common.media;

/**
 * A subtitle track: a file beside the video (LOCAL), one of the player's own (INTERNAL), or none.
 */
public class SubTrack {

	public enum SubTrackType {
		NONE, LOCAL, INTERNAL
	}

	public SubTrackType from;
	public String name;
	/** The subtitle file of a LOCAL track. */
	public String path;
	/** The player's track index of an INTERNAL track. */
	public int index = -1;

	public SubTrack(SubTrackType from) {
		this.from = from;
	}
}
