/*
 * Starts the detector service after boot, but only when the preference checked first is on. Both
 * the standard boot broadcast and the quick-boot power-on action count, and the service intent
 * carries a StartedByActivity extra of 3.
 */
package com.braroto.fakehotspotdetector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Reached only from the API 26 and later branch, where startForegroundService exists.
     */
    void startBootService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Prefs.isWiretapRemovalEnabled(context))
            return;

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
            Intent startServiceIntent = new Intent(context, FakeHotspotDetectorService.class);
            startServiceIntent.putExtra("StartedByActivity", 3);

            int apiVersion = Build.VERSION.SDK_INT;
            if (apiVersion >= Build.VERSION_CODES.O) {
                startBootService(context, startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        }

    }

}
