package app.reconnect;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.solrenex.valrt.services.ReconnectService;

import java.util.TimerTask;

/**This task starts the scan when it is stopped and stops it otherwise*/
public class ReconnectScanTask extends TimerTask {

    public final ReconnectService service;

    public ReconnectScanTask(ReconnectService service) {

        this.service = service;
    }

    @Override
    public void run() {

        // Each run toggles the scan: it starts one when none is running and stops it otherwise, so
        // a scan lasts about one timer period.
        if (!service.scanning) {

            try {
                // scanning is set only after startLeScan returns without throwing. A failed start
                // is retried on the next run.
                if (service.bluetoothAdapter != null && !service.scanning) {
                    service.bluetoothAdapter.startLeScan(service);
                    service.scanning = true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Clear the addresses already tried so they can be tried again
            if (service.pendingAddresses != null) {
                service.pendingAddresses.clear();
            }

        } else {
            service.stopScan();
        }
    }
}
