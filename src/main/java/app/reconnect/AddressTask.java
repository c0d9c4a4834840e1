/*
 * Timer task that asks the reconnect service's BLE service to connect to one address. It does this
 * at most once until the address leaves the service's pendingAddresses.
 */
package app.reconnect;

import android.os.Handler;
import android.os.Looper;

import com.solrenex.valrt.services.ReconnectService;

import java.util.TimerTask;

/**
 * This task is for calling service address connection
 */
public class AddressTask extends TimerTask {

    public final ReconnectService service;
    public final String address;

    public AddressTask(ReconnectService reconnectService, String address) {

        this.service = reconnectService;
        this.address = address;
    }

    /**reconnect service for device address*/
    @Override
    public void run() {

        // Posting to the main looper moves the check, the connect and the add from the Timer
        // thread to the main thread. The contains check skips addresses already tried, and
        // ReconnectScanTask clears them when it starts a scan.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!service.pendingAddresses.contains(address)) {
                    service.bleService.connect(address);
                    service.pendingAddresses.add(address);
                }
            }
        });
    }
}
