/*
 * Starts PhoneService for every broadcast it receives, then branches on the action. After boot it
 * schedules Alarmreceiver to fire every 10 seconds of elapsed time, starting at once, so the
 * service is restarted whenever it is not ready. On shutdown it hangs up through the SIP engine,
 * and the remaining actions are only logged.
 */
package net.dalverix.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.dalverix.service.PhoneService;
import net.dalverix.util.Debug;

public class PushBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PhoneService.startService(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Debug.i("PushBootReceiver", "手机开机了...bootComplete!");

            Intent alarmIntent = new Intent(context, Alarmreceiver.class);
            alarmIntent.setAction("dalverix.alarm.action");
            // Request code 0 and flags 0 mean an equal intent yields the same PendingIntent, so a
            // repeat boot replaces the alarm instead of adding a second one.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                    alarmIntent, 0);
            long firstime = SystemClock.elapsedRealtime();

            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device; the interval is
            // 10 * 1000L = 10000 ms.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
                    10 * 1000L, sender);

        } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            Debug.e("PushBootReceiver", "system is closing...!");
            // Called only for its effect; the returned value is not used.
            PhoneService.instance();
            PhoneService.getSipEngine().Hangup();
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            Debug.i("PushBootReceiver", "新安装了应用程序....pakageAdded!");
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            Debug.i("PushBootReceiver", "用户解锁了手机!");
        }

    }
}
