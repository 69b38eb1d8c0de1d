package net.myvst.v2.extra.media.controller;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;

/**
 * Named controller views, each shown in a panel window of the activity. In a shown controller's
 * window a key goes first to the controller view, then to the KeyEventHandler, and an unhandled
 * BACK hides it.
 */
public class MediaControllerManager {

	public interface KeyEventHandler {
		boolean handlerKeyEvent(KeyEvent event);
	}

	private final Context mContext;
	private final WindowManager mWindowManager;
	private final LinkedHashMap<String, Controller> mControllers = new LinkedHashMap<String, Controller>();
	private KeyEventHandler mKeyEventHandler;

	private class Controller extends FrameLayout {
		final View view;
		final WindowManager.LayoutParams params;

		Controller(Context context, View view, FrameLayout.LayoutParams lp, WindowManager.LayoutParams params) {
			super(context);
			this.view = view;
			this.params = params;
			addView(view, lp != null ? lp : new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (view.dispatchKeyEvent(event)) {
				return true;
			}
			if (mKeyEventHandler != null && mKeyEventHandler.handlerKeyEvent(event)) {
				return true;
			}
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					hide();
				}
				return true;
			}
			return false;
		}
	}

	public MediaControllerManager(Context context) {
		mContext = context;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void setKeyEventHandler(KeyEventHandler handler) {
		mKeyEventHandler = handler;
	}

	/** A full-screen, translucent, focusable panel window of the activity. */
	public static WindowManager.LayoutParams createDefaultLayoutParams() {
		return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 0, PixelFormat.TRANSLUCENT);
	}

	/** Adds a controller; a null window layout means createDefaultLayoutParams(). */
	public void addController(String name, View view, FrameLayout.LayoutParams lp, WindowManager.LayoutParams params) {
		mControllers.put(name, new Controller(mContext, view, lp, params != null ? params : createDefaultLayoutParams()));
	}

	public View getControllerView(String name) {
		Controller c = mControllers.get(name);
		return c != null ? c.view : null;
	}

	/** Puts the named controller's window up, in place of any other shown one. */
	public void show(String name) {
		Controller c = mControllers.get(name);
		if (c == null || c.getParent() != null) {
			return;
		}
		hide();
		mWindowManager.addView(c, c.params);
	}

	/** Takes all controllers' windows down. */
	public void hide() {
		for (Controller c : mControllers.values()) {
			if (c.getParent() != null) {
				mWindowManager.removeViewImmediate(c);
			}
		}
	}

	/** Takes all down and forgets them. */
	public void reset() {
		hide();
		mControllers.clear();
	}
}
