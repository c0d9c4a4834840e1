/*
 * Settings screen for two device-tracker options, the alert tone and phone vibration, each kept as
 * a boolean in the "valertpref" preferences. onResume paints each checkbox button to match its
 * stored value. onClick flips the value, repaints the button and writes a history entry through
 * DeviceDatabase. A row layout and its button share one case, so tapping either toggles the same
 * setting. Turning the tone on while the app's silent-mode flag is set first shows a dialog:
 * Accept turns the tone on and clears silent mode, and Cancel leaves both as they were.
 */
package com.solrenex.valrt.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DeviceDatabase;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

public class DeviceTrackerActivity extends AppCompatActivity implements View.OnClickListener
{

   /**
    * These buttons act as checkboxes. Their background is the only sign of state:
    * bg_enable_checkbox means on and img_plain_disable_checkbox means off.
    */
   public Button                 toneButton, vibrateButton;
   public DeviceDatabase         deviceStore;
   /**
    * Held in a field so the anonymous Accept and Cancel handlers can dismiss it.
    */
   public Dialog                 silentModeDialog;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_device_tracker);

      LinearLayout toneDeviceLayout = (LinearLayout)findViewById(R.id.tracker_settings_tone_device_layout);
      toneDeviceLayout.setOnClickListener(this);
      LinearLayout vibratePhoneLayout = (LinearLayout)findViewById(R.id.tracker_settings_vibrate_phone_layout);
      vibratePhoneLayout.setOnClickListener(this);
      toneButton = (Button)findViewById(R.id.tracker_settings_tone_button);
      toneButton.setOnClickListener(this);
      vibrateButton = (Button)findViewById(R.id.tracker_settings_vibrate_button);
      vibrateButton.setOnClickListener(this);
      Button backBtn = (Button)findViewById(R.id.tracker_settings_back_button);
      backBtn.setOnClickListener(this);

      // Each toggle uses this to log its change to the history.
      deviceStore = new DeviceDatabase(this);

   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Painting the buttons on every resume picks up any value that changed while this screen was
      // in the background.
      if (this.getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("device_track_alert_tone", false))
      {
         toneButton.setBackground(getResources().getDrawable(R.drawable.bg_enable_checkbox));
      }
      else
      {
         toneButton.setBackground(getResources().getDrawable(R.drawable.img_plain_disable_checkbox));
      }

      if (this.getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("device_track_vibration", false))
      {
         vibrateButton.setBackground(getResources().getDrawable(R.drawable.bg_enable_checkbox));
      }
      else
      {
         vibrateButton.setBackground(getResources().getDrawable(R.drawable.img_plain_disable_checkbox));
      }
   }

   @Override
   public void onClick(View v)
   {
      // Any other view id matches no case and does nothing.
      switch (v.getId())
      {
         case R.id.tracker_settings_back_button:
            finish();
            break;
         case R.id.tracker_settings_tone_device_layout:
         case R.id.tracker_settings_tone_button:
            // There are three paths. Tone on means turn it off. Tone off with silent mode on means
            // ask first. Tone off with silent mode off means turn it on straight away.
            if (this.getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("device_track_alert_tone", false))
            {
               VALRTApplication.setBooleanPreference(this, "device_track_alert_tone", false);
               toneButton.setBackground(getResources().getDrawable(R.drawable.img_plain_disable_checkbox));
               deviceStore.addHistoryLog(getString(R.string.history_tracker_loud_tone_off));
            }
            else if (this.getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("phonesilentcbx", false))
            {
               // Each tap on this path builds a new dialog and overwrites the field, so the
               // handlers dismiss the newest one.
               silentModeDialog = new Dialog(this, R.style.ThemeWithCorners);
               silentModeDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
               silentModeDialog.setContentView(R.layout.dialog_alert_yes_no);
               silentModeDialog.setCancelable(false);
               TextView title = (TextView)silentModeDialog.findViewById(R.id.alert_title_textview);
               TextView description = (TextView)silentModeDialog.findViewById(R.id.alert_content_textview);
               // Only the title carries the question; the description view is hidden.
               description.setVisibility(View.GONE);
               Button button1 = (Button)silentModeDialog.findViewById(R.id.alert_yes_button);
               Button button2 = (Button)silentModeDialog.findViewById(R.id.alert_no_button);
               button1.setText(getString(R.string.accept));
               button2.setText(getString(R.string.cancel));
               title.setText(getString(R.string.tracker_tone_checked_silentmode_on_message));
               button1.setOnClickListener(new View.OnClickListener()
               {

                  @Override
                  public void onClick(View v)
                  {
                     // Accept saves the tone as on and clears silent mode only if it is still set.
                     // When both change, two history entries are written, tone first.
                     VALRTApplication.setBooleanPreference(DeviceTrackerActivity.this, "device_track_alert_tone", true);
                     toneButton.setBackground(getResources().getDrawable(R.drawable.bg_enable_checkbox));
                     deviceStore.addHistoryLog(getString(R.string.history_tracker_loud_tone_on));
                     if (VALRTApplication.getBooleanPreference(DeviceTrackerActivity.this, "phonesilentcbx"))
                     {
                        VALRTApplication.setBooleanPreference(DeviceTrackerActivity.this, "phonesilentcbx", false);
                        deviceStore.addHistoryLog(getString(R.string.history_application_silentmode_off));
                     }

                     silentModeDialog.dismiss();
                  }
               });
               button2.setOnClickListener(new View.OnClickListener()
               {

                  @Override
                  public void onClick(View v)
                  {
                     // Cancel changes no preference. The tone was already off to reach this
                     // branch, so the button is simply repainted as off.
                     toneButton.setBackground(getResources().getDrawable(R.drawable.img_plain_disable_checkbox));
                     silentModeDialog.dismiss();
                  }
               });
               silentModeDialog.show();
            }
            else
            {
               VALRTApplication.setBooleanPreference(this, "device_track_alert_tone", true);
               toneButton.setBackground(getResources().getDrawable(R.drawable.bg_enable_checkbox));
               deviceStore.addHistoryLog(getString(R.string.history_tracker_loud_tone_on));
            }
            break;
         case R.id.tracker_settings_vibrate_phone_layout:
         case R.id.tracker_settings_vibrate_button:
            // Vibration has no silent-mode check: each tap flips it, logs the change, then
            // repaints.
            if (this.getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("device_track_vibration", false))
            {
               VALRTApplication.setBooleanPreference(this, "device_track_vibration", false);
               deviceStore.addHistoryLog(getString(R.string.history_tracker_vibrate_off));
               vibrateButton.setBackground(getResources().getDrawable(R.drawable.img_plain_disable_checkbox));
            }
            else
            {
               VALRTApplication.setBooleanPreference(this, "device_track_vibration", true);
               deviceStore.addHistoryLog(getString(R.string.history_tracker_vibrate_on));
               vibrateButton.setBackground(getResources().getDrawable(R.drawable.bg_enable_checkbox));
            }
            break;
      }

   }
}
