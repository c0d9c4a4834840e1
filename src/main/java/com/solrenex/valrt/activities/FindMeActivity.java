/*
 * Find-me screen. It plays the animation_list_find_me frame animation, shows an optional heading
 * from the "findmeheading" extra, and closes itself after 20 s through a CountDownTimer. The
 * on-screen back button only finishes, while the system Back key calls AlarmController.stop first.
 */
package com.solrenex.valrt.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrenex.valrt.R;

public class FindMeActivity extends AppCompatActivity
{
   /**
    * 20000 ms at 1000 ms ticks. onTick does nothing; only onFinish acts.
    */
   public int              durationMillis = 20000;
   public int              tickMillis     = 1000;
   public TextView         titleTextView;

   public ImageView        imageView;
   public Button           backButton;
   public Intent           intent;
   public CountDownTimer   countDownTimer;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_findme);

      titleTextView = (TextView)findViewById(R.id.findme_title_textview);
      imageView = (ImageView)findViewById(R.id.findme_imageview);
      backButton = (Button)findViewById(R.id.findme_back_button);

      intent = getIntent();
      imageView.setBackgroundResource(R.drawable.animation_list_find_me);// animation_list
      // The background has to be an AnimationDrawable, as set from the animation list just above,
      // or this cast throws.
      AnimationDrawable image = (AnimationDrawable)imageView.getBackground();
      image.start();

      // Without the extra, the title keeps whatever text the layout gives it.
      if (intent.hasExtra("findmeheading"))
      {
         titleTextView.setText(intent.getStringExtra("findmeheading"));
      }
      backButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            FindMeActivity.this.finish();
         }
      });

      countDownTimer = new CountDownTimer(durationMillis, tickMillis)
      {
         public void onTick(long millisUntilFinished)
         {
         }

         // When time finishes
         public void onFinish()
         {
            FindMeActivity.this.finish();
         }
      };
      countDownTimer.start();

   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // This stops the timer from calling finish again once the screen has already closed through
      // Back or the back button.
      countDownTimer.cancel();
   }

   @Override
   public void onBackPressed()
   {
      AlarmController.stop();
      finish();
   }

}
