/*
 * Runs once per scheduled check, reading both the context and the timer straight from the
 * receiver's public fields, so the receiver must have its context set before the timer fires. The
 * network state is read when the task runs, not when it was scheduled, so only the state at the
 * end of the delay decides the notification.
 */
package app;

import java.util.TimerTask;

import app.alert.DeviceUtils;
import app.alert.NotificationHelper;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTReceiver;

/**
 * Runs a while after a connectivity change: posts the no-internet notification (id 12004, which
 * opens the system settings) when the network is gone and cancels it when it is back. It then
 * clears the receiver's timer so that the next change schedules a new check.
 */
public class ConnectivityTask extends TimerTask {

    /**
     * Supplies the context for the network check and the notification, and owns the timer that
     * this task clears after its single check.
     */
    public VALRTReceiver receiver;

    public ConnectivityTask(VALRTReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        if (DeviceUtils.isNetworkAvailable(receiver.context)) {
            DeviceUtils.cancelNotification(receiver.context, 12004);
        } else {
            NotificationHelper.showNotification(receiver.context,
                    receiver.context.getString(R.string.not_internet_connection), 12004);
        }
        // Cancelling the timer from inside its own task lets this run finish and stops any later
        // runs; setting the field to null is what tells the receiver that no check is pending.
        if (receiver.timer != null) {
            receiver.timer.cancel();
            receiver.timer = null;
        }
    }
}
