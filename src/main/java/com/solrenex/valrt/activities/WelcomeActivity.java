/*
 * Handles both buttons of the welcome screen in one onClick, chosen by view id. The terms button
 * builds a fresh dialog holding a WebView and a close button, whose listener is given this
 * activity. The accept button stores the acceptance preference, opens AgreementActivity and closes
 * this screen.
 */
package com.solrenex.valrt.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.WelcomeDismissListener;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

/**
 * First step of the device setup: the terms are shown on request and accepted here, and the
 * agreement screen follows.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    public Button termsButton, acceptButton;

    /** The terms dialog; WelcomeDismissListener closes it. */
    public Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        termsButton = (Button) findViewById(R.id.welcome_terms_button);
        termsButton.setOnClickListener(this);
        acceptButton = (Button) findViewById(R.id.welcome_accept_button);
        acceptButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.welcome_terms_button:
                // The terms page is the one the agreement screen loads, shown here in a dialog.
                dialog = new Dialog(this, R.style.ThemeWithCorners);
                // The no-title feature has to be requested before setContentView; Android throws
                // if it is requested after content has been added.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_welcome_terms);
                WebView webView = (WebView) dialog.findViewById(R.id.welcome_terms_webview);
                // A plain WebViewClient keeps link taps inside the dialog's WebView instead of
                // handing them to a browser.
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(getString(R.string.agreement_note_url));
                dialog.findViewById(R.id.welcome_terms_close_button).setOnClickListener(new WelcomeDismissListener(this));
                dialog.show();
                break;
            case R.id.welcome_accept_button:
                // user accepts the terms and conditions
                VALRTApplication.setBooleanPreference(this, VALRTApplication.TERMS_AND_CONDITION, true);
                startActivity(new Intent(this, AgreementActivity.class));
                // Finishing removes the welcome screen from the back stack, so pressing back on
                // the agreement screen does not return here.
                finish();
                break;
        }
    }
}
