/*
 * Starts PhoneService when the repeating alarm broadcast arrives with action dalverix.alarm.action
 * and PhoneService.isready() reports false.
 */
package net.dalverix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dalverix.service.PhoneService;
import net.dalverix.util.Debug;

public class Alarmreceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This literal must match the action that PushBootReceiver sets on the alarm intent.
        if (intent.getAction().equals("dalverix.alarm.action")) {
            Debug.i("Alarmreceiver",
                    "onReceive(action = dalverix.alarm.action)");
            if (!PhoneService.isready()) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(context, PhoneService.class);
                context.startService(serviceIntent);
            }
        }
    }

}
