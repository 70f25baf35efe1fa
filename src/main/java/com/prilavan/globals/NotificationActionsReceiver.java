/*
 * Broadcast receiver for two custom notification actions. Shutdown stops the install worker
 * service and finishes the main activity, and resume starts the main activity the way a launcher
 * would. After any non-null action, matched or not, it broadcasts a request to close system
 * dialogs such as the notification shade.
 */
package com.prilavan.globals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationActionsReceiver extends BroadcastReceiver {

    private void closeSystemDialogs(Context context) {
        try {
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeIntent);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AQS", "onReceive");
        try {
            String action = intent.getAction();
            // A string switch on a null action throws; the catch logs it and closeSystemDialogs is
            // skipped.
            switch(action) {
            case "com.aqsinstall.shutdown":
                Intent workerIntent = new Intent(context, CInstallWorker.class);
                workerIntent.putExtra("android.intent.extra.SHUTDOWN_USERSPACE_ONLY", true);
                context.stopService(workerIntent);
                MainActivity activity = AppGlobals.getInstance().getActivity();
                // Null when no MainActivity is registered in AppGlobals, and then only the service
                // is stopped.
                if (activity != null) {
                    activity.finish();
                }
                break;
            case "com.aqsinstall.resume":
                Intent resumeIntent = new Intent(context, MainActivity.class);
                resumeIntent.setAction(Intent.ACTION_MAIN);
                // NEW_TASK is needed because a receiver's context is not an activity.
                resumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                resumeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(resumeIntent);
                break;
            }
            closeSystemDialogs(context);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }
}
