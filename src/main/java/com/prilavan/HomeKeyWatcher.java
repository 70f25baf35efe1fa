/*
 * Listens for the system's close-system-dialogs broadcast and turns its reason extra into home-key
 * or recent-apps calls on a listener. setListener must run before register, because it is what
 * creates the receiver; without one, register and unregister do nothing. The registered flag keeps
 * both calls from running twice in a row, and every failure is logged rather than thrown.
 */
package com.prilavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prilavan.globals.AppGlobals;

public class HomeKeyWatcher {
    private Context context;
    private HomeKeyListener listener;
    private CloseDialogReceiver receiver;
    private IntentFilter filter;
    private boolean registered = false;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void register() {
        try {
            // Does nothing until setListener has created a receiver, or while one is already
            // registered.
            if (receiver != null && !registered) {
                context.registerReceiver(receiver, filter);
                registered = true;

            }
        } catch (Throwable tr) {
            AppGlobals.logError(tr);
        }
    }

    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
        // Every call builds a new receiver that reads the listener field when a broadcast arrives.
        receiver = new CloseDialogReceiver();
    }

    public void unregister() {
        try {
            if (receiver != null && registered) {
                context.unregisterReceiver(receiver);
                registered = false;
            }
        } catch (Throwable tr) {
            AppGlobals.logError(tr);
        }
    }

    class CloseDialogReceiver extends BroadcastReceiver {
        @Override

        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    // Broadcasts with no reason extra are ignored and not logged.
                    String reason = intent.getStringExtra("reason");
                    if (reason != null) {
                        AppGlobals.log("action:" + action + ",reason:" + reason);
                        if (listener != null) {
                            // Reasons other than homekey and recentapps are logged but not
                            // forwarded.
                            if (reason.equals("homekey"))
                                listener.onHomeKey();
                            else if (reason.equals("recentapps"))
                                listener.onRecentApps();
                        }
                    }
                }
            } catch (Throwable tr) {
                AppGlobals.logError(tr);
            }
        }

    }
}
