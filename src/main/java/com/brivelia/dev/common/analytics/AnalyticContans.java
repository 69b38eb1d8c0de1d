/*
 * Shared constants: an integer version and three action-name strings used as analytics keys.
 */
package com.brivelia.dev.common.analytics;

public class AnalyticContans {

	public static final int sVERSION = 1;
	
	public static final String ACTION_PAGE = "page";
	public static final String ACTION_PLAY_TIME = "local_player_play_time";
	public static final String ACTION_PLAY_COUNT = "local_player_play_count";
}
