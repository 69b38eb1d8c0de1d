package com.brivelia.LocalPlayer.model;

import com.brivelia.dev.common.media.SubTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subtitles of a video.
 */
public class SubtripApi {

	private static final String[] EXTENSIONS = {".srt", ".ass", ".ssa"};

	/**
	 * LOCAL tracks for the subtitle files beside video whose names start with its base name, in
	 * name order; an empty array when there are none.
	 */
	public static SubTrack[] getLocalSubTitle(File video) {
		String base = video.getName();
		if (base.lastIndexOf('.') > 0) {
			base = base.substring(0, base.lastIndexOf('.'));
		}
		File dir = video.getAbsoluteFile().getParentFile();
		File[] files = dir != null ? dir.listFiles() : null;
		ArrayList<SubTrack> tracks = new ArrayList<SubTrack>();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				String name = f.getName();
				for (String ext : EXTENSIONS) {
					if (name.startsWith(base) && name.toLowerCase().endsWith(ext) && f.isFile()) {
						SubTrack track = new SubTrack(SubTrack.SubTrackType.LOCAL);
						track.name = name;
						track.path = f.getAbsolutePath();
						tracks.add(track);
					}
				}
			}
		}
		return tracks.toArray(new SubTrack[tracks.size()]);
	}
}
