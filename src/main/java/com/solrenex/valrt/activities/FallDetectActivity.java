/*
 * Fall alert screen. It starts and binds BluetoothLeService, runs a 60 s FallCountdownTimer that
 * ticks every second, replaces notification 12005 with the fall-detected notification 12006, and
 * plays a siren unless silent mode is on or a headset is connected. If the bound service reports
 * no connection, the screen closes at once. Cancel stops the countdown and schedules a delayed
 * disconnect request; otherwise onDestroy sends one. onDestroy also clears
 * VALRTApplication.fallAlertShowing, the notification, the countdown and the siren, and unbinds
 * the service. The static gatt field is passed to each disconnect call.
 */
package com.solrenex.valrt.activities;

import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.alert.DeviceUtils;
import app.alert.NotificationHelper;
import app.alert.SirenPlayer;
import com.alert.core.listeners.FallCountdownTimer;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.services.BluetoothLeService;

import app.GattConstants;

import java.util.Timer;
import java.util.TimerTask;

public class FallDetectActivity extends AppCompatActivity implements View.OnClickListener
{
   public Button              cancelButton;
   /**
    * With a 1000 ms tick, 60000 ms gives sixty ticks before the countdown finishes.
    */
   public int                 timeoutMillis  = 60000;
   public int                 tickMillis     = 1000;
   public CountDownTimer      countDownTimer;
   /**
    * Set when Cancel schedules the disconnect, so onDestroy doesn't send a second one.
    */
   public boolean             disconnectSent = false;
   public static BluetoothGatt gatt;

   public TextView            contentTextView;
   public SirenPlayer         alarmPlayer;

   public BluetoothLeService  bluetoothService;

   public final ServiceConnection  serviceConnection = new ServiceConnection()
                                                    {
                                                       @Override
                                                       public void onServiceConnected(ComponentName componentName, IBinder service)
                                                       {
                                                          // Casting to LocalBinder means the service has to
                                                          // run in this process.
                                                          bluetoothService = ((BluetoothLeService.LocalBinder)service).getService();
                                                          // bluetoothService is already set when this calls
                                                          // finish, so onDestroy still sends the disconnect
                                                          // request.
                                                          if (!bluetoothService.isConnected())
                                                          {
                                                             finish();
                                                          }
                                                       }

                                                       @Override
                                                       public void onServiceDisconnected(ComponentName componentName)
                                                       {
                                                       }
                                                    };

   @Override
   public void onBackPressed()
   {

   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.setContentView(R.layout.activity_falldetect);
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      this.setFinishOnTouchOutside(false);
      cancelButton = (Button)findViewById(R.id.cancel_button);
      cancelButton.setOnClickListener(this);
      contentTextView = (TextView)this.findViewById(R.id.falldetect_content_textview);


      Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
      // Because the service is started as well as bound, it keeps running after onDestroy unbinds
      // it.
      startService(gattServiceIntent);
      bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

      // FallCountdownTimer receives this activity together with the 60000 ms total and the 1000 ms
      // tick.
      countDownTimer = new FallCountdownTimer(this, timeoutMillis, tickMillis);
      countDownTimer.start();
      // The earlier notification 12005 gives way to 12006, which onDestroy cancels.
      DeviceUtils.cancelNotification(this, 12005);
      NotificationHelper.showNotification(this, getString(R.string.fall_detected_notification), 12006);
      if (!this.getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("phonesilentcbx", false))
      {
         if (!DeviceUtils.isHeadsetConnected(this))
         {
            alarmPlayer = new SirenPlayer(this, false);
            alarmPlayer.play();
         }
      }

   }


   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onClick(View v)
   {
      switch (v.getId())
      {
         case R.id.cancel_button:
            // Stopping the countdown first keeps it from firing after Cancel.
            countDownTimer.cancel();
            // If the service is not yet bound, no disconnect is scheduled from here and onDestroy
            // sends none either. Otherwise it runs once, 2000 ms later on a Timer thread, after
            // the screen has already finished.
            if (bluetoothService != null)
            {
               disconnectSent = true;
               final Timer timeTimer = new Timer();
               TimerTask timeTimerTask = new TimerTask()
               {
                  @Override
                  public void run()
                  {
                     bluetoothService.disconnect(gatt, GattConstants.DISCONNECT_REQUEST);
                     // Cancelling the Timer after its single task lets its thread end.
                     timeTimer.cancel();
                  }
               };
               timeTimer.schedule(timeTimerTask, 2000);
            }
            finish();
            break;
      }
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      VALRTApplication.fallAlertShowing = false;
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Sends the disconnect request when the service is bound, unless Cancel or the countdown has
      // already seen to it.
      if (!disconnectSent && bluetoothService != null)
      {
         bluetoothService.disconnect(gatt, GattConstants.DISCONNECT_REQUEST);
      }

      // The service is bound in every onCreate, so it is unbound unconditionally here.
      unbindService(serviceConnection);
      DeviceUtils.cancelNotification(this, 12006);
      if (countDownTimer != null)
      {
         countDownTimer.cancel();
      }
      if (alarmPlayer != null)
      {
         alarmPlayer.stop();
         alarmPlayer = null;
      }
   }
}
