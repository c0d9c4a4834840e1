/*
 * Displays the terms page in a WebView with a progress bar over it. onCreate wires up the views
 * and the back button. onResume installs the page client and loads the URL, so the page loads
 * again each time the screen returns to the front.
 */
package com.solrenex.valrt.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.solrenex.valrt.R;

/**
 * Shows the terms and conditions page, loaded as the agreement screen loads it; back closes it.
 */
public class TermsAndConditionsActivity extends AppCompatActivity {

    public WebView webView;
    public ProgressBar progressBar;
    public Button backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
        webView = (WebView) findViewById(R.id.terms_webview);
        progressBar = (ProgressBar) findViewById(R.id.terms_progressbar);
        backButton = (Button) findViewById(R.id.terms_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps links inside this WebView, and hides the progress bar once a page has loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE, not GONE, keeps the bar's space in the layout, so the page does not
                // shift when the bar disappears.
                progressBar.setVisibility(View.INVISIBLE);
                super.onPageFinished(view, url);
            }
        });
        // The client is set before the load starts, so onPageFinished fires for this load.
        webView.loadUrl(getString(R.string.agreement_note_url));
    }
}
