/*
 * Checks each stored device address and decides whether the reconnect service should run. It
 * initializes Bluetooth if the adapter is missing and starts the service when nothing is
 * connected. It stops the service for an address already GATT-connected. For a disconnected
 * address it marks the status, broadcasts the disconnect, notifies and logs once, then starts the
 * service. VALRTApplication.skipReconnect or the valrt_switch_off preference suppresses starting.
 */
package app.reconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import androidx.core.content.ContextCompat;

import app.alert.NotificationHelper;
import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.services.BluetoothLeService;

import java.util.TimerTask;

public class ReconnectCheckTask extends TimerTask {

    public final BluetoothLeService service;

    public ReconnectCheckTask(BluetoothLeService service) {

        this.service = service;
    }

    @Override
    public void run() {

        // With no stored addresses, a run does nothing.
        for (String address : service.deviceDatabase.getDeviceAddresses()) {

            // The preference is read again for every address, so a switch-off made during the loop
            // affects the later addresses.
            boolean isSwitchedOff = VALRTApplication.getBooleanPreference(service, "valrt_switch_off");

            // With no adapter, this address only triggers initialize. With several stored
            // addresses, initialize is called once per address in the same run.
            if (BluetoothLeService.bluetoothAdapter == null) {
                // Bluetooth adapter not ready yet
                service.initialize();
            } else {

                // An empty connectedDevices means no link is up at all, so the per-address
                // connection check is skipped and the service is started.
                if (BluetoothLeService.connectedDevices.size() == 0) {
                    // Start the service unless skipped or switched off
                    if (!VALRTApplication.skipReconnect) {
                        if (!isSwitchedOff) {
                            ContextCompat.startForegroundService(service.getApplicationContext(), service.serviceIntent);
                        }
                    }

                } else {

                    boolean isConnected = false;
                    BluetoothAdapter adapter = BluetoothLeService.bluetoothAdapter;
                    if (adapter != null) {
                        BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
                        // BluetoothManager is asked for the GATT state of this one address. Only
                        // STATE_CONNECTED counts, so a connecting or disconnecting device is
                        // treated as not connected.
                        if (service.bluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT)
                                == BluetoothProfile.STATE_CONNECTED) {
                            isConnected = true;
                        }
                    }

                    // Every address acts on the same service intent, so the last address in the
                    // loop has the final say. For example, with A connected and then B not
                    // connected, A stops the service and B starts it again, unless skip or
                    // switch-off blocks the start.
                    if (isConnected) {

                        // Device already connected, stop the service
                        service.stopService(service.serviceIntent);

                    } else {

                        service.deviceDatabase.setDeviceStatus(address,
                                VALRTApplication.STATUS_NOT_CONNECTED);

                        service.broadcastUpdate("com.solrenex.valrt.ACTION_GATT_DISCONNECTED", address, 1);

                        // notifiedAddresses limits the notification and history entry to once per
                        // address, rather than every run while the device stays disconnected.
                        if (!service.notifiedAddresses.contains(address)) {
                            service.notifiedAddresses.add(address);

                            String deviceName =
                                    service.deviceDatabase.getDeviceName(address);

                            // Check for switched off
                            if (!VALRTApplication.getBooleanPreference(service, "valrt_switch_off")) {

                                NotificationHelper.showNotification(service,
                                        deviceName + " " + service.getString(R.string.reconncet_notification),
                                        12009);

                                // Each history entry is the device name, the address and the
                                // message, separated by commas.
                                service.historyMessage = deviceName + ","
                                        + address + ","
                                        + service.getResources().getString(R.string.reconncet_notification);

                                // Store in history
                                service.deviceDatabase.addHistoryLog(service.historyMessage);
                            }
                        }
                        if (!VALRTApplication.skipReconnect) {
                            if (!isSwitchedOff) {
                                ContextCompat.startForegroundService(service.getApplicationContext(), service.serviceIntent);
                            }
                        }
                    }
                }
            }
        }
    }
}
