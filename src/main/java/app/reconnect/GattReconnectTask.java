package app.reconnect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.solrenex.valrt.services.BluetoothLeService;

import java.util.TimerTask;

/**This task is for reconnection with gatt device */
public class GattReconnectTask extends TimerTask {

    /**
     * The same gatt object is reused on every run, so each retry reconnects the original
     * connection.
     */
    public final BluetoothLeService service;
    public final BluetoothGatt gatt;

    public GattReconnectTask(BluetoothLeService service, BluetoothGatt gatt) {

        this.service = service;
        this.gatt = gatt;
    }

    @Override
    public void run() {

        // Retry unless a disconnect was asked for
        if (service.connectionState != BluetoothProfile.STATE_DISCONNECTING) {
            // A null gatt makes each run a no-op instead of throwing.
            if (gatt != null) {
                service.connectGatt(gatt, false);
            }
        }
    }
}
