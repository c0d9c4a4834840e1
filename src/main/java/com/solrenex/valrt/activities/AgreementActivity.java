/*
 * Shows the terms page from the agreement_note_url string in a WebView and records acceptance.
 * onCreate schedules BluetoothLeService through a repeating alarm and sets panictonecbx to true.
 * If location is off, it also shows a non-cancelable dialog whose buttons use
 * LocationCancelListener and LocationSettingsListener. onResume reloads the page on every visit.
 * AgreementWebClient then shows the page, hides the progress bar and enables the accept button
 * once loading finishes. Accepting stores the agreement flag, opens PersonalInfoActivity and
 * finishes this screen.
 */
package com.solrenex.valrt.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.alert.DeviceUtils;
import app.listeners.LocationCancelListener;
import app.listeners.LocationSettingsListener;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.services.BluetoothLeService;

import java.util.Calendar;

/**
 * Used to display agreement from web view.
 */
public class AgreementActivity extends AppCompatActivity {

    /** Button to accept the agreement and continue. */
    public Button acceptButton;

    /** Loading webpage info layout. */
    public ProgressBar progressBar;

    /** is used to show message if no internet is available. */
    public TextView noInternetView;

    /** Web view for agreement. */
    public WebView webView;

    /** The application instance. */
    public VALRTApplication application;

    /** Used to display location off dialog. */
    public Dialog locationDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        application = (VALRTApplication) getApplicationContext();

        // Start the service now and every fifteen minutes after
        final Calendar calendar = Calendar.getInstance();
        final Intent serviceIntent = new Intent(application.context, BluetoothLeService.class);
        // Request code 0 with no flags. setInexactRepeating lets the system batch the alarm, so
        // the fifteen-minute spacing can drift, and RTC_WAKEUP wakes the device when it fires.
        final PendingIntent pendingIntent = PendingIntent.getService(application.context, 0, serviceIntent, 0);
        ((AlarmManager) application.getSystemService(Context.ALARM_SERVICE))
                .setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);

        // Panic tone is enabled by default
        VALRTApplication.setBooleanPreference(this, "panictonecbx", true);

        noInternetView = (TextView) findViewById(R.id.agreement_nointernet_textview);
        webView = (WebView) findViewById(R.id.agreement_webview);
        progressBar = (ProgressBar) findViewById(R.id.agreement_progressbar);

        // Location is checked only once, in onCreate. Turning location on later does not dismiss
        // this dialog from here.
        if (!DeviceUtils.isLocationEnabled(this)) {
            final String mesg = getString(R.string.locationservice_agreement);

            locationDialog = new Dialog(this, R.style.ThemeWithCorners);
            locationDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            locationDialog.setContentView(R.layout.dialog_location_setting_cancel);
            locationDialog.setCancelable(false);

            final TextView text = (TextView) locationDialog.findViewById(R.id.txt_msg);
            final Button settings = (Button) locationDialog.findViewById(R.id.location_settings_button);
            final Button cancel = (Button) locationDialog.findViewById(R.id.location_cancel_button);

            text.setText(mesg);
            locationDialog.show();
            cancel.setOnClickListener(new LocationCancelListener(this));
            settings.setOnClickListener(new LocationSettingsListener(this));
        }

        // AgreementWebClient.onPageFinished enables this button once the page has loaded.
        acceptButton = (Button) findViewById(R.id.agreement_back_button);
        acceptButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                // user agree for terms and condition
                VALRTApplication.setBooleanPreference(AgreementActivity.this, "agreement", true);

                final Intent intent = new Intent(AgreementActivity.this, PersonalInfoActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so going back from PersonalInfoActivity does not
                // return to the agreement.
                finish();


            }
        });

    }

    /**
     * Back closes the screen without setting the agreement flag.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The no-internet message is hidden before each reload.
        noInternetView.setVisibility(View.INVISIBLE);
        // Need to set WebViewClient so on click on link does not start another application
        webView.setWebViewClient(new AgreementWebClient());
        webView.loadUrl(getResources().getString(R.string.agreement_note_url));
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Web view client.
     */
    public class AgreementWebClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Runs each time a page finishes loading, including after every reload from onResume.
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            acceptButton.setEnabled(true);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning false lets the WebView itself load every link, so navigation stays inside
            // this screen.
            return false;
        }
    }
}
