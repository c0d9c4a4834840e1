/*
 * Shows one of two web pages in an embedded WebView under a title bar and back button: an FAQ page
 * when the launching intent carries a true "weblink" extra, otherwise the quick start guide.
 * onCreate only chooses the title and the url. The page is loaded in onResume, so it loads again
 * each time the activity comes back, and only when the network is available; otherwise a
 * no-internet message replaces the progress bar. PageLoadClient keeps followed links inside the
 * view and hides the progress bar when a page finishes.
 */
package com.solrenex.valrt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.alert.DeviceUtils;

import com.solrenex.valrt.R;

public class WebViewerActivity extends AppCompatActivity {

    public WebView webView;
    public Button backButton;
    public TextView titleText, noInternetText;
    public Intent intent;
    public String url;
    public ProgressBar progressBar;
    /**
     * Stays false when the extra is missing or false, which leads to the quick start guide.
     */
    public boolean openFaq = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webviewer);

        webView = (WebView) findViewById(R.id.webviewer_webview);
        backButton = (Button) findViewById(R.id.webviewer_back_button);
        progressBar = (ProgressBar) findViewById(R.id.webviewer_progressbar);
        titleText = (TextView) findViewById(R.id.webviewer_title_textview);
        noInternetText = (TextView) findViewById(R.id.webviewer_nointernet_textview);
        intent = getIntent();

        if(intent.hasExtra("weblink")) {
            openFaq = intent.getBooleanExtra("weblink",false);
        }

        if(openFaq) {
            // The title depends on the count DeviceUtils returns: a count of 3 or fewer gives
            // faq_heading, and 4 or more gives faq.
            if(DeviceUtils.getDeviceCount(this) <=3) {
                titleText.setText(getString(R.string.faq_heading));
            }else{
                titleText.setText(getString(R.string.faq));
            }
            url = getString(R.string.faq_url);
        }else {
            titleText.setText(getString(R.string.quick_start_guide));
            // The quick start guide is shown through the Google Drive viewer
            url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + getString(R.string.quick_start_link);
        }


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without network the url is never loaded here and the WebView keeps the visibility the
        // layout gave it.
        if(DeviceUtils.isNetworkAvailable(this)) {
            noInternetText.setVisibility(View.INVISIBLE);
            // The client is set before loadUrl so that the first page's onPageFinished reaches
            // PageLoadClient and hides the progress bar.
            webView.setWebViewClient(new PageLoadClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            webView.setVisibility(View.VISIBLE);
        }else{
            noInternetText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public class PageLoadClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The link is opened in this same view rather than handed to another app; true keeps
            // the WebView from loading it a second time.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page, including links followed through
            // shouldOverrideUrlLoading.
            progressBar.setVisibility(View.INVISIBLE);
            super.onPageFinished(view, url);
        }
    }
}
