/*
 * Callback contract for a Bluetooth audio device: connected with the device, disconnected, or an
 * error carrying a ConnectionError. ConnectionError has two subtypes here, for SCO connection and
 * SCO disconnection failures, each exposing a shared INSTANCE.
 */
package com.twilio.audioswitch.bluetooth;

import com.twilio.audioswitch.android.BluetoothDeviceWrapper;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface BluetoothDeviceConnectionListener {
   void onBluetoothConnected(BluetoothDeviceWrapper bluetoothDevice);

   void onBluetoothConnectionError(ConnectionError error);

   void onBluetoothDisconnected();

   public abstract static  class ConnectionError {
      public ConnectionError() {
      }

      /**
       * Ignores its argument and delegates to the no-argument constructor; both subclasses pass
       * null.
       */
      public ConnectionError(DefaultConstructorMarker marker) {
         this();
      }

      public static final class SCO_CONNECTION_ERROR extends BluetoothDeviceConnectionListener.ConnectionError {
         public static final SCO_CONNECTION_ERROR INSTANCE = new SCO_CONNECTION_ERROR();

         public SCO_CONNECTION_ERROR() {
            super(null);
         }
      }

      public static final class SCO_DISCONNECTION_ERROR extends BluetoothDeviceConnectionListener.ConnectionError {
         public static final SCO_DISCONNECTION_ERROR INSTANCE = new SCO_DISCONNECTION_ERROR();

         public SCO_DISCONNECTION_ERROR() {
            super(null);
         }
      }
   }
}
