package net.myvst.v2.extra.media;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brivelia.dev.common.media.IPlayer;

import net.myvst.v2.extra.media.controller.MediaControllerManager;

/**
 * Base of the play fragments: the player they share and the manager of their controllers.
 */
public abstract class MediaControlFragment extends Fragment {

	protected IPlayer mPlayer;
	protected MediaControllerManager mControllerManager;

	public void setPlayer(IPlayer player) {
		mPlayer = player;
	}

	/** A fragment that handles the controllers' keys is registered as the manager's handler. */
	public void attachMediaControllerManager(MediaControllerManager manager) {
		mControllerManager = manager;
		if (this instanceof MediaControllerManager.KeyEventHandler) {
			manager.setKeyEventHandler((MediaControllerManager.KeyEventHandler) this);
		}
	}

	/** Plays what the new arguments name, in this fragment. */
	public abstract void changArguments(Bundle bundle);

	/** Keys of the activity, before its own handling; true when consumed. */
	public abstract boolean onHandlerKeyEvent(KeyEvent event);

	/** Touches of the activity, before its own handling; true when consumed. */
	public abstract boolean onHandlerTouchEvent(MotionEvent event);
}
