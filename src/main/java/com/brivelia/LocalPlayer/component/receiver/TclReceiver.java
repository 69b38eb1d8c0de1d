/*
 * Turns voice-control media broadcasts into calls on a callback supplied at construction. A
 * matching intent's "type" extra selects the command, and the seek, forward and backward commands
 * also pass its integer "position" extra. Broadcasts with another action, a null callback, no
 * extras or an unrecognised type are ignored. Having no no-argument constructor, it has to be
 * registered from code rather than declared in the manifest.
 */
package com.brivelia.LocalPlayer.component.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 响应TCL语音广播的Receiver
 *
 */
public class TclReceiver extends BroadcastReceiver {

    /**
     * Exact action string a broadcast must carry to be handled.
     */
    public static final String ACTION_MEDIAPLAYER_CONTROL_STRING = "com.tcl.NatureLanguage.mediaplayer.control";

    private TclActionCallback callback;

    public interface TclActionCallback {
        public void tclPlay();

        public void tclPause();

        public void tclResume();

        public void tclRestart();

        public void tclLast();

        public void tclNext();

        public void tclSeek(int value);

        public void tclForward(int value);

        public void tclBackWard(int value);
    }

    public TclReceiver(TclActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_MEDIAPLAYER_CONTROL_STRING.equals(action)) {
            if (callback == null)
                return;

            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;

            // A missing "type" gives null, which matches no branch, and matching is
            // case-sensitive.
            String type = bundle.getString("type");
            if ("PLAY".equals(type)) {
                callback.tclPlay();
            } else if ("PAUSE".equals(type)) {
                callback.tclPause();
            } else if ("RESUME".equals(type)) {
                callback.tclResume();
            } else if ("RESTART".equals(type)) {
                callback.tclRestart();
            } else if ("SEEK".equals(type)) {
                // getInt returns 0 when "position" is absent or not an int, so the callback then
                // receives 0.
                int value = bundle.getInt("position");
                callback.tclSeek(value);
            } else if ("FORWARD".equals(type)) {
                int value = bundle.getInt("position");
                callback.tclForward(value);
            } else if ("BACKWARD".equals(type)) {
                int value = bundle.getInt("position");
                callback.tclBackWard(value);
            } else if ("PREVIOUS".equals(type)) {
                // The PREVIOUS command maps to tclLast.
                callback.tclLast();
            } else if ("NEXT".equals(type)) {
                callback.tclNext();
            }
        }
    }

}
