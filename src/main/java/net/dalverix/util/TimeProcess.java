/*
 * Process-wide one-second call timer. startTime schedules a Timer task that bumps a seconds
 * counter, formats it through UIUtils.changeSecond2Min and pushes the text to a Handler and an
 * OnNotifactionListener. stopTimer cancels the task and resets everything. It also clears the
 * handler and listener, so both must be set again for the next run to deliver ticks.
 */
package net.dalverix.util;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TimeProcess {
    private int min = 0;
    private int second = 0;
    private String showSecond = "";
    private String showMin = "";

    private Timer timer;

    private final long PERRIOD = 1000;
    private final int UPDATETIME = 12;
    private boolean isTiming = false;

    /**
     * volatile because the Timer thread reads it while other threads set or clear it.
     */
    volatile Handler handler;

    private static TimeProcess instance;

    private TimeProcess() {

    }

    public static TimeProcess getInstance() {
        if (instance == null) {
            instance = new TimeProcess();
        }
        return instance;
    }

    public String calculateTimeAndGet() {
        second++;
        return UIUtils.changeSecond2Min(String.valueOf(second));
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        min = 0;
        second = 0;
        handler = null;
        // The listener is told to stop before it is dropped, so a later startTime has no listener
        // until setListener is called again.
        if (onNotifactionListener != null) {
            onNotifactionListener.notificationTimeStop();
            onNotifactionListener = null;
        }
        isTiming = false;
    }

    public boolean isTiming() {
        return isTiming;
    }

    public void startTime() {
        isTiming = true;
        // A second start while a timer exists only logs and returns, so the count keeps going
        // rather than restarting.
        if (timer != null) {
            // Pre-Time isn't finished
            Debug.e("TimeProcess", " last calling unfinished..");
            return;
        } else {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread. The first run happens at once, so the first
                    // text sent is for second 1.
                    String time = calculateTimeAndGet();
                    // stopTimer may clear the fields meanwhile, so each is read once.
                    Handler handler = TimeProcess.this.handler;
                    OnNotifactionListener onNotifactionListener = TimeProcess.this.onNotifactionListener;
                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = UPDATETIME;// handler to flush UI
                        msg.obj = time;
                        // The Handler delivers on its own thread, whereas the listener below is
                        // called directly on the Timer thread.
                        handler.sendMessage(msg);
                    }
                    if (onNotifactionListener != null) {
                        onNotifactionListener.notificationTimeChange(time);
                    }

                }
            };
            // time task schedule
            timer.schedule(task, 0, PERRIOD);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public interface OnNotifactionListener {
        void notificationTimeChange(String time);

        void notificationTimeStop();
    }

    private volatile OnNotifactionListener onNotifactionListener;

    public void setListener(OnNotifactionListener onNotifactionListener) {
        this.onNotifactionListener = onNotifactionListener;
    }
}
