/*
 * Holds a track's language and numeric id, printed as "language,id".
 */
package com.brivelia.dev.common.media;

public class AudioTrack {
	public String language;
	public int trackId;
	
	public String toString(){
		return language+","+trackId;
	}
}
