/*
 * Final setup screen that spins a loading image and waits for the Done button. onCreate gathers
 * the phone numbers of the emergency contacts whose text checkboxes are set in the "valertpref"
 * preferences, and builds an emergency message from string resources and the stored name. Pressing
 * Done disables the button and sets doneClicked. It then either opens a yes/no dialog whose Send
 * and Skip buttons go to SendClickListener and SkipClickListener, each given this activity and the
 * dialog, or, when no contact checkbox is set, calls goHome straight away. goHome stores the
 * "congratulation" flag, opens HomeActivity and closes this screen.
 */
package com.solrenex.valrt.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import app.db.DeviceDatabase;
import com.alert.core.listeners.SendClickListener;
import com.alert.core.listeners.SkipClickListener;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

import java.util.ArrayList;
import java.util.List;

public class CongratulationsActivity extends AppCompatActivity
{
   public RequestQueue   requestQueue;
   public ImageView      loadingImageView;
   public RelativeLayout loadingLayout;
   public Button         doneButton;

   public Intent         intent;
   public DeviceDatabase deviceStore;
   public String         deviceAddress;
   /**
    * Kept as is when no device address arrives in the intent; otherwise it is replaced by the
    * serial number the database holds for that address.
    */
   public String         deviceId          = "1234567";
   /**
    * Becomes true on the first press of Done, after which Back no longer stops the alarm.
    */
   public boolean        doneClicked       = false;
   public String         emergencyMessage;
   public List<String>   phoneNumbers;

   @Override
   public void onBackPressed()
   {
      // Back only stops the alarm, and only before Done is pressed; super is never called, so Back
      // never closes this screen.
      if (!doneClicked)
      {
         AlarmController.stop();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_congratulations);

      requestQueue = Volley.newRequestQueue(this);
      deviceStore = new DeviceDatabase(this);
      intent = getIntent();
      if (intent.hasExtra("intent_device_address"))
      {
         deviceAddress = intent.getStringExtra("intent_device_address");
      }

      // Without the "intent_device_address" extra, deviceAddress stays null and the database
      // lookup is skipped.
      if (deviceAddress != null)
      {
         deviceId = deviceStore.getDeviceSerialNumber(deviceAddress);
      }
      // The result reads "<emergency>, <from>: <name>, <setup message>", joined in that order with
      // a space, then ": ", then ", ".
      emergencyMessage = this.getString(R.string.valrt_emergency) + " " + this.getString(R.string.from) + ": " + VALRTApplication.getStringPreference(this, "personalinfoname") + ", " + this.getString(R.string.initial_setup_message);

      // Starts empty and gains one number per checked contact, in the order one, two, three; with
      // only contacts two and three checked it holds two numbers.
      phoneNumbers = new ArrayList<String>();

      loadingLayout = (RelativeLayout)findViewById(R.id.congratulation_loading_layout);
      loadingImageView = (ImageView)findViewById(R.id.congratulation_loading_imageview);
      doneButton = (Button)findViewById(R.id.congratulation_done_button);

      // Pivoting at 0.5 of its own width and height spins the image about its centre. It loops
      // forever, one full turn every 2000 ms.
      final RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

      rotate.setInterpolator(new LinearInterpolator());
      rotate.setRepeatCount(Animation.INFINITE);
      rotate.setDuration(2000);
      loadingImageView.startAnimation(rotate);

      // Each checkbox defaults to false, so a key that was never saved counts as unchecked.
      if (this.getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("cltextcbx", false))
      {
         phoneNumbers.add(VALRTApplication.getStringPreference(this, "conenumber"));
      }
      if (this.getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c2textcbx", false))
      {
         phoneNumbers.add(VALRTApplication.getStringPreference(this, "ctwonumber"));
      }
      if (this.getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c3textcbx", false))
      {
         phoneNumbers.add(VALRTApplication.getStringPreference(this, "cthreenumber"));
      }

      doneButton.setOnClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {

            // Disabling the button first means a second tap can open neither a second dialog nor a
            // second HomeActivity.
            doneButton.setEnabled(false);
            doneClicked = true;

            // The three checkboxes are read again at click time, so the dialog appears when at
            // least one is set now, whatever the list built in onCreate holds.
            if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("cltextcbx", false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c2textcbx", false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean("c3textcbx", false))
            {
               // Ask whether the selected contacts should be told about the setup
               Dialog dialog = new Dialog(CongratulationsActivity.this, R.style.ThemeWithCorners);
               // On a dialog window, requestFeature has to come before setContentView, or Android
               // throws.
               dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
               dialog.setContentView(R.layout.dialog_alert_yes_no);
               // Because the dialog can't be cancelled, the user can only close it through Send or
               // Skip.
               dialog.setCancelable(false);
               TextView title = (TextView)dialog.findViewById(R.id.alert_title_textview);
               TextView description = (TextView)dialog.findViewById(R.id.alert_content_textview);
               Button sendButton = (Button)dialog.findViewById(R.id.alert_yes_button);
               Button skipButton = (Button)dialog.findViewById(R.id.alert_no_button);
               sendButton.setText(getString(R.string.send));
               skipButton.setText(getString(R.string.skip));
               title.setText(getString(R.string.tell_your_contact_that_you_are_part_of_valrt_circle));
               description.setText(getString(R.string.you_are_part_of_valrt_circle));
               sendButton.setOnClickListener(new SendClickListener(CongratulationsActivity.this, dialog));
               skipButton.setOnClickListener(new SkipClickListener(CongratulationsActivity.this, dialog));
               dialog.show();
            }
            else
            {
               goHome();
            }

         }
      });

   }

   public void goHome()
   {
      // The flag is saved before HomeActivity starts, and finish takes this screen off the back
      // stack.
      VALRTApplication.setBooleanPreference(this, "congratulation", true);
      startActivity(new Intent(this, HomeActivity.class));
      this.finish();
   }
}
