/*
 * Builds the player's settings menu as one TextView row per offered item, reading each value from
 * the Control and writing changes back to it. An item is shown only when the setting map holds
 * TRUE for its key. For cycle and S/PDIF, the Control must also report the item as available. The
 * rows are rebuilt from scratch on attach and after every handled key. mItems holds the shown keys
 * in key order and mSelected indexes into it, so refresh keeps the two in step.
 */
package com.brivelia.LocalPlayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivelia.LocalPlayer.R;
import com.brivelia.dev.common.media.AudioTrack;
import com.brivelia.dev.common.media.SubTrack;
import com.brivelia.dev.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings menu of the player. Each shown item shows its current value from the Control; UP
 * and DOWN move between items, LEFT and RIGHT step the value and apply it at once.
 */
public class PlayerMenuView extends LinearLayout {

	/**
	 * Must be set before the view is attached, because refresh reads it at once.
	 */
	public interface Control {
		void setScaleMode(int scale);

		int getScaleMode();

		void setCycleMode(int mode);

		/** -1 when the player has no cycle mode. */
		int getCycleMode();

		void setDecodeType(int type);

		int getDecodeType();

		AudioTrack[] getAudioTracks();

		int getAudioTrackId();

		void setAudioTrack(AudioTrack track);

		SubTrack[] getSubTracks();

		SubTrack getSubTrack();

		void setSubTrack(SubTrack track);

		void setAudioOutSPIF(boolean spif);

		boolean isAudioOutSPIF();

		boolean isSPIFFuctionValid();
	}

	/**
	 * The keys double as indexes into LABELS and are walked in this order, so rows appear with
	 * cycle first and scale last.
	 */
	public static final int CYCLE = 1;
	public static final int AUDIO = 2;
	public static final int SUBTITLE = 3;
	public static final int AUDIO_OUT = 4;
	public static final int DECODE = 5;
	public static final int SCALE = 6;
	/**
	 * Slot 0 is a filler so that LABELS[key] lines up with keys 1 to 6.
	 */
	private static final int[] LABELS = {0, R.string.looper_setting, R.string.audio_setting, R.string.subtitle_setting,
			R.string.audio_out_setting, R.string.decode_setting, R.string.menu_controller_item_scalesize_set};
	/**
	 * Indexed by the scale mode, so modes must stay within 0 to 3, the same numbering
	 * IPlayer.changeScale uses.
	 */
	private static final String[] SCALES = {"original", "full screen", "16:9", "4:3"};
	private static final int CYCLE_MODES = 4;
	public static final int DECODE_SOFT = 100;
	public static final int DECODE_HARD = 101;

	private Control mControl;
	/**
	 * A key with no entry is treated as hidden.
	 */
	private HashMap<Integer, Boolean> mSetting = new HashMap<Integer, Boolean>();
	private final ArrayList<Integer> mItems = new ArrayList<Integer>();
	private int mSelected = 0;

	public PlayerMenuView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(0xdd101820);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void setControl(Control control) {
		mControl = control;
	}

	/**
	 * Maps item keys (1 cycle, 2 audio track, 3 subtitle, 4 S/PDIF, 5 decode, 6 scale) to shown or
	 * not. The items are built, with their values, each time the menu is shown.
	 */
	public void setSetting(HashMap<Integer, Boolean> setting) {
		mSetting = setting;
	}

	private void refresh() {
		removeAllViews();
		mItems.clear();
		for (int key = CYCLE; key <= SCALE; key++) {
			// Items other than cycle and S/PDIF are always offered, but they still need TRUE in
			// mSetting.
			boolean offered = key == CYCLE ? mControl.getCycleMode() != -1 : key != AUDIO_OUT || mControl.isSPIFFuctionValid();
			if (Boolean.TRUE.equals(mSetting.get(key)) && offered) {
				mItems.add(key);
			}
		}
		// Keeps the selection in range: with 3 rows, 5 becomes 2 and -1 becomes 0. With no rows,
		// min gives -1 and max lifts it to 0.
		mSelected = Math.max(0, Math.min(mSelected, mItems.size() - 1));
		for (int i = 0; i < mItems.size(); i++) {
			TextView row = new TextView(getContext());
			row.setTextColor(Color.WHITE);
			row.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(getContext(), 32));
			int pad = Utils.getFitSize(getContext(), 20);
			row.setPadding(pad * 3, pad, pad * 3, pad);
			row.setBackgroundColor(i == mSelected ? 0xff1e6fd9 : Color.TRANSPARENT);
			// A row reads like "label  < value >", showing that LEFT and RIGHT change it.
			row.setText(getResources().getString(LABELS[mItems.get(i)]) + "  < " + value(mItems.get(i)) + " >");
			addView(row);
		}
	}

	private String value(int key) {
		switch (key) {
			case CYCLE:
				return String.valueOf(mControl.getCycleMode());
			case AUDIO:
				AudioTrack[] tracks = audioTracks();
				int current = audioIndex(tracks);
				// Shows "-" when the player's current track id matches none of the listed tracks.
				return current >= 0 ? String.valueOf(tracks[current].language) : "-";
			case SUBTITLE:
				SubTrack[] subs = subTracks();
				// subIndex falls back to 0, so a track that matches no entry shows as "off".
				return subs[subIndex(subs)].name;
			case AUDIO_OUT:
				return mControl.isAudioOutSPIF() ? "on" : "off";
			case DECODE:
				return mControl.getDecodeType() == DECODE_HARD ? "hardware" : "software";
			default:
				// default stands for SCALE, the only key left.
				return SCALES[mControl.getScaleMode()];
		}
	}

	private AudioTrack[] audioTracks() {
		AudioTrack[] tracks = mControl.getAudioTracks();
		return tracks != null ? tracks : new AudioTrack[0];
	}

	/** The index of the playing audio track in tracks, or -1. */
	private int audioIndex(AudioTrack[] tracks) {
		int id = mControl.getAudioTrackId();
		for (int i = 0; i < tracks.length; i++) {
			if (tracks[i].trackId == id) {
				return i;
			}
		}
		return -1;
	}

	/** "off", then each subtitle track. */
	private SubTrack[] subTracks() {
		SubTrack[] tracks = mControl.getSubTracks();
		int n = tracks != null ? tracks.length : 0;
		SubTrack[] all = new SubTrack[n + 1];
		// Slot 0 is a NONE track named "off", so selecting index 0 turns subtitles off and the
		// list is never empty.
		all[0] = new SubTrack(SubTrack.SubTrackType.NONE);
		all[0].name = "off";
		for (int i = 0; i < n; i++) {
			all[i + 1] = tracks[i];
		}
		return all;
	}

	private int subIndex(SubTrack[] subs) {
		SubTrack current = mControl.getSubTrack();
		for (int i = 1; i < subs.length; i++) {
			// LOCAL tracks are matched by file path and others by player index; the loop skips
			// slot 0, so "off" is only the fallback.
			if (subs[i].from == current.from && (current.from == SubTrack.SubTrackType.LOCAL ? subs[i].path.equals(current.path) : subs[i].index == current.index)) {
				return i;
			}
		}
		return 0;
	}

	private static int step(int index, int dir, int count) {
		// Wraps both ways for an index in 0..count-1: with count 4, 0 stepped by -1 is 3 and 3
		// stepped by +1 is 0.
		return (index + dir + count) % count;
	}

	private void change(int key, int dir) {
		switch (key) {
			case CYCLE:
				mControl.setCycleMode(step(mControl.getCycleMode(), dir, CYCLE_MODES));
				break;
			case AUDIO:
				AudioTrack[] tracks = audioTracks();
				if (tracks.length > 0) {
					// An unknown current track counts as index 0, so with 3 tracks RIGHT picks
					// index 1 and LEFT picks index 2.
					mControl.setAudioTrack(tracks[step(Math.max(audioIndex(tracks), 0), dir, tracks.length)]);
				}
				break;
			case SUBTITLE:
				SubTrack[] subs = subTracks();
				mControl.setSubTrack(subs[step(subIndex(subs), dir, subs.length)]);
				break;
			case AUDIO_OUT:
				mControl.setAudioOutSPIF(!mControl.isAudioOutSPIF());
				break;
			case DECODE:
				// Any value other than hard, including an unset one, switches to hard.
				mControl.setDecodeType(mControl.getDecodeType() == DECODE_HARD ? DECODE_SOFT : DECODE_HARD);
				break;
			default:
				mControl.setScaleMode(step(mControl.getScaleMode(), dir, SCALES.length));
				break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (down) {
				// refresh clamps out-of-range values, so UP on the first row stays there.
				mSelected += key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
				refresh();
			}
			// UP and DOWN are consumed on release too, so the release of a handled press never
			// reaches super.
			return true;
		}
		// With no rows, LEFT and RIGHT fall through to super.
		if ((key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) && !mItems.isEmpty()) {
			if (down) {
				// Auto-repeat is not filtered, so holding the key keeps stepping the value.
				change(mItems.get(mSelected), key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
				refresh();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rebuilt on each attach so the rows show the Control's current values.
		refresh();
	}
}
