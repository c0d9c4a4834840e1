/*
 * Alert screen for a disconnected tracker. On creation it keeps the screen on and, depending on
 * the preferences, starts a looping vibration and a siren. A static receiver restarts the
 * vibration whenever the screen turns off; it uses the static activity, vibrator and pattern
 * fields that onCreate fills. Cancel All logs the cancel, stops vibration and siren, clears
 * VALRTApplication.disconnectAlertShowing and finishes. onDestroy runs the same stop steps again
 * and unregisters the receiver. Back does nothing.
 */
package com.solrenex.valrt.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.alert.DeviceUtils;
import app.alert.SirenPlayer;
import app.db.DeviceDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

public class DisconnectActivity extends AppCompatActivity
{

   public Button                 cancelAllButton;
   public SirenPlayer            alarmPlayer;
   public static AppCompatActivity             activity;
   public static Vibrator        vibrator;
   /**
    * Timings in milliseconds, alternating off and on, starting with a 0 ms wait. Passing repeat
    * index 0 to vibrate loops the whole pattern until cancel is called.
    */
   public static long[]          vibratePattern    = { 0, 200, 200, 200, 200, 200, 500, 500, 200, 500, 200, 500, 500, 200, 200, 200, 200, 200, 1000 };
   public static DeviceDatabase  deviceStore;
   public static BroadcastReceiver screenOffReceiver= new BroadcastReceiver()
                                   {
                                      @Override
                                      public void onReceive(Context context, Intent intent)
                                      {
                                         // On screen off, a running vibration is cancelled and
                                         // restarted from the start of the pattern, but only while
                                         // the vibration preference is set.
                                         if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                                         {
                                            if (VALRTApplication.getBooleanPreference(activity, "device_track_vibration"))
                                            {
                                               vibrator.cancel();
                                               vibrator.vibrate(vibratePattern, 0);
                                            }
                                         }
                                      }
                                   };
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_disconnect);
      // Full screen, full width and content height, kept awake. Touching outside does not finish
      // the screen.
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      this.setFinishOnTouchOutside(false);

      // The static fields are filled here so the static receiver has a context for the preference
      // lookup.
      activity = this;
      deviceStore = DeviceDatabase.getInstance(this);
      cancelAllButton = (Button)findViewById(R.id.disconnect_cancel_all_button);
      IntentFilter screenstateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
      // The receiver is registered on each creation and unregistered in onDestroy.
      this.registerReceiver(screenOffReceiver, screenstateFilter);
      if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("device_track_vibration", false))
      {
         vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
         vibrator.vibrate(vibratePattern, 0);
      }
      // The siren plays only when all three hold: the tone preference is on, silent mode is off,
      // and no headset is connected.
      if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("device_track_alert_tone", false))
      {
         if (!getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("phonesilentcbx", false))
         {
            if (!DeviceUtils.isHeadsetConnected(this))
            {
                  alarmPlayer = new SirenPlayer(this, true);
                  alarmPlayer.play();
            }
         }
      }

      cancelAllButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View arg0)
         {
            String message = DisconnectActivity.this.getResources().getString(R.string.tracker_Canceled);
            deviceStore.addHistoryLog(message);
            if (vibrator != null)
            {
               vibrator.cancel();
            }
            if (alarmPlayer != null)
            {
               alarmPlayer.stop();
            }
            // The flag is cleared before finishing; onDestroy clears it again.
            VALRTApplication.disconnectAlertShowing = false;
            finish();
         }
      });
   }

   @Override
   public void onBackPressed()
   {

   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // Any exception during teardown is handed to FirebaseCrashlytics.getInstance().recordException(e), followed by finish().
      try
      {
         // After Cancel All, this stops the vibrator and siren a second time. Only this method
         // sets alarmPlayer to null.
         if (vibrator != null)
         {
            vibrator.cancel();
         }

         if (alarmPlayer != null)
         {
            alarmPlayer.stop();
            alarmPlayer = null;
         }
         VALRTApplication.disconnectAlertShowing = false;
         unregisterReceiver(screenOffReceiver);
      }
      catch (Exception e)
      {
         FirebaseCrashlytics.getInstance().recordException(e);
         finish();
      }
   }
}
