/*
 * Drains a shared queue of GATT operations one at a time on a fixed schedule. Callers add
 * GattOperation entries to the static pendingOperations list. Starting the thread creates a Timer
 * whose task takes the head entry every 1100 ms, performs a characteristic read, characteristic
 * write or descriptor write on its connection, and removes it. The thread's own run returns right
 * after scheduling, so the work happens on the Timer's thread, and interrupt stops the work by
 * cancelling that Timer.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GattQueueThread extends Thread {

    /**
     * Static, so every instance shares one queue. The timer thread reads the head and removes it
     * while callers add, so every access is synchronized.
     */
    public static List<GattOperation> pendingOperations = Collections.synchronizedList(new ArrayList<>());

    /**
     * Null until run schedules work, and null again after interrupt. While it is set, a second
     * call to run schedules nothing more.
     */
    public Timer timer = null;

    @Override
    public void interrupt() {
        super.interrupt();

        if (timer != null) {
            timer.cancel();
            // Purge drops the cancelled task, and clearing the field lets a later run build a
            // fresh Timer.
            timer.purge();
            timer = null;
        }
    }

    @Override
    public void run() {
        super.run();
        try {

            if (timer == null) {
                timer = new Timer();

                // Runs the first queued GATT operation every 1100 ms
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        if (!pendingOperations.isEmpty()) {
                            GattOperation operation = pendingOperations.get(0);
                            int type = operation.type;
                            BluetoothGatt gatt = operation.gatt;
                            Object object = operation.value;
                            // Type 1 reads a characteristic, 2 writes a characteristic and 3
                            // writes a descriptor. Any other type is removed without a call. An
                            // exception from the GATT call is swallowed.
                            if (type == 1) {
                                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
                                try {
                                    gatt.readCharacteristic(characteristic);
                                } catch (Exception ignored) {
                                }
                            } else if (type == 2) {
                                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
                                try {
                                    gatt.writeCharacteristic(characteristic);
                                } catch (Exception ignored) {
                                }
                            } else if (type == 3) {
                                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) object;
                                try {
                                    gatt.writeDescriptor(descriptor);
                                } catch (Exception ignored) {
                                }
                            }
                            // Removal happens whether or not the call succeeded, so a failed
                            // operation is not retried, and the next tick takes the new head.
                            pendingOperations.remove(operation);
                        }
                    }
                }, 0, 1100);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
