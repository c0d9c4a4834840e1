package com.solrenex.valrt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.alert.DeviceUtils;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

/**
 * The splash screen of the application.
 */
public class SplashActivity extends AppCompatActivity {

    public ProgressBar progressBar;
    public ImageView logoImage;
    public boolean loading = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

        logoImage = (ImageView) findViewById(R.id.splash_logo);
		
		progressBar = (ProgressBar) findViewById(R.id.splash_progressBar);
        if (!DeviceUtils.isBleSupported(SplashActivity.this)) {
            DeviceUtils.showMessage(SplashActivity.this, getString(R.string.ble_not_supported));
            finish();
        } else {
            // Once terms are accepted, the stored flags pick the next screen. Home is chosen when
            // setup is complete, personal info when the agreement is done, and the agreement
            // screen otherwise.
            if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.TERMS_AND_CONDITION, false)) {
                Intent intent;
                if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.AGREEMENT, false)) {
                    if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.CONGRATULATION, false)) {
                        intent = new Intent(this, HomeActivity.class);
                    } else {
                        intent = new Intent(this, PersonalInfoActivity.class);
                    }
                } else {
                    intent = new Intent(this, AgreementActivity.class);
                }

                startActivity(intent);
                finish();
            }

            // Start lengthy operation in a background thread
            new Thread() {
                // The thread starts even when the routing above has already finished this
                // activity. Its finally block navigates only while the terms are unaccepted.
                public void run() {

                    loading = true;
                    try {
                        int totalTime = 0;
                        // Each tick sleeps 200 ms but adds 400 to totalTime, so the bar fills in
                        // 25 ticks, about 5 seconds.
                        while (loading && (totalTime < 10000)) {
                            //sleep 200ms to speed up ProgressBar reaching the maximum
                            sleep(200);
                            //if layout has not yet disappeared increase progress
                            if (loading) {
                                totalTime = totalTime + 400;
                                //check if the progressbar has been initialized
                                if (progressBar != null) {
                                    // Progress scales totalTime to the bar's max. With a max of
                                    // 100, a totalTime of 4000 gives 40.
                                    progressBar.setProgress((totalTime * progressBar.getMax()) / 10000);
                                }
                            }

                        }
                    } catch (InterruptedException e) {
                        // do nothing
                    } finally {
                        // This runs after the bar fills or on interrupt. The jump to
                        // InitialActivity happens only while the terms are unaccepted and the
                        // splash has not been closed.
                        if (loading && !VALRTApplication.getBooleanPreference(SplashActivity.this,VALRTApplication.TERMS_AND_CONDITION)) {
                            startActivity(new Intent(SplashActivity.this, InitialActivity.class));
                            finish();
                        }
                    }
                }
            }.start();
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the bar's thread; it then opens nothing.
		loading = false;
	}
}
