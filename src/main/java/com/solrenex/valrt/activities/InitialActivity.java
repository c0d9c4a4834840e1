/*
 * Runs the first screen. onCreate sends the user on through onboarding according to saved
 * preferences, then sets up Take tour and Set up device buttons and a device image chosen by
 * battery level. The three preference flags are read in order, and a redirect finishes this
 * screen.
 */
package com.solrenex.valrt.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.alert.DeviceUtils;

import com.solrenex.valrt.R;
import com.solrenex.valrt.fragment.TourSlideFragmentActivity;

public class InitialActivity extends AppCompatActivity implements View.OnClickListener {
    public Button takeTourButton, setupDeviceButton;
    public Intent launchIntent;
    public ImageView deviceImageView;
    public WebView deviceWebView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);
        // Routing: if "termsncondition" is false, the user stays here. If it is true and
        // "agreement" is false, AgreementActivity opens. If both are true and "congratulation" is
        // false, PersonalInfoActivity opens. If all three are true, the user stays. finish() does
        // not return, so the layout setup below still runs after a redirect.
        SharedPreferences prefs = getSharedPreferences("valertpref", MODE_PRIVATE);
        if(prefs.getBoolean("termsncondition",false)) {
            SharedPreferences prefs1= getSharedPreferences("valertpref", MODE_PRIVATE);
            if (prefs1.getBoolean("agreement", false)) {
                SharedPreferences prefs2 = getSharedPreferences("valertpref", MODE_PRIVATE);
                if (!prefs2.getBoolean("congratulation", false)) {
                    launchIntent = new Intent(InitialActivity.this, PersonalInfoActivity.class);
                    startActivity(launchIntent);
                    finish();
                }
            } else {
                    launchIntent = new Intent(InitialActivity.this, AgreementActivity.class);
                    startActivity(launchIntent);
                    finish();
            }
        }

        deviceWebView=(WebView)findViewById(R.id.initial_device_webview);
        deviceImageView=(ImageView)findViewById(R.id.initial_device_imageview);
        takeTourButton=(Button)findViewById(R.id.initial_take_tour_button);
        takeTourButton.setOnClickListener(this);
        setupDeviceButton=(Button)findViewById(R.id.initial_setup_mydevice_button);
        setupDeviceButton.setOnClickListener(this);
        // At a level of 3 or less, a static image replaces the animated WebView; for example, 3
        // shows the image and 4 loads the animation.
        int batteryLevel=DeviceUtils.getBatteryLevel(this);
        if(batteryLevel<=3){
            deviceWebView.setVisibility(View.GONE);
            deviceImageView.setVisibility(View.VISIBLE);
        }else{
            // Loads a bundled HTML asset from the app's assets rather than a network page.
            deviceWebView.loadUrl("file:///android_asset/animated_puck.html");
            // The layout behind shows through the WebView.
            deviceWebView.setBackgroundColor(Color.TRANSPARENT);
            deviceWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The tour opens on top of this screen, so back returns here. Device setup finishes
            // this screen, so back does not come back to it.
            case R.id.initial_take_tour_button:
                launchIntent =new Intent(InitialActivity.this, TourSlideFragmentActivity.class);
                startActivity(launchIntent);
                break;
            case R.id.initial_setup_mydevice_button:
                launchIntent =new Intent(InitialActivity.this, WelcomeActivity.class);
                startActivity(launchIntent);
                finish();
                break;
        }
    }
}
