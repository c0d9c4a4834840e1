/*
 * Shows the help menu and sends each tap on its rows or back button through one onClick, which
 * picks a destination by view id. Each case either builds an Intent into the shared launchIntent
 * field and breaks out to a single startActivity at the end, or returns early without starting
 * anything. The back button finishes the screen. The instruction video row first checks the
 * network and, when the check fails, shows a non-cancelable info dialog instead of opening the
 * player.
 */
package com.solrenex.valrt.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dashboard.DismissDialogListener;
import app.alert.DeviceUtils;

import com.solrenex.valrt.R;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {
    public Button backButton;
    /**
     * Reused across clicks and overwritten by each case that breaks, so only the Intent set on the
     * current click reaches startActivity.
     */
    public Intent launchIntent;
    public RelativeLayout historyLayout, quickStartLayout, productInfoLayout, faqLayout, termsLayout, instructionVideoLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        historyLayout = (RelativeLayout) findViewById(R.id.help_history_layout);
        historyLayout.setOnClickListener(this);

        quickStartLayout = (RelativeLayout) findViewById(R.id.help_quic_start_guide_layout);

        productInfoLayout = (RelativeLayout) findViewById(R.id.help_product_info_layout);
        productInfoLayout.setOnClickListener(this);

        faqLayout = (RelativeLayout) findViewById(R.id.help_faq_layout);
        faqLayout.setOnClickListener(this);

        termsLayout = (RelativeLayout) findViewById(R.id.help_terms_condition_layout);
        termsLayout.setOnClickListener(this);


        instructionVideoLayout = (RelativeLayout) findViewById(R.id.help_instruction_video_layout);


        // Both listeners must be set before a tap, or that row's click would never reach onClick.
        quickStartLayout.setOnClickListener(this);
        instructionVideoLayout.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.help_back_button);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.help_history_layout:
                launchIntent = new Intent(this, HistoryLogActivity.class);
                break;
            case R.id.help_quic_start_guide_layout:
                launchIntent = new Intent(this, WebViewerActivity.class);
                // Quick start and FAQ open the same WebViewerActivity. The boolean "weblink"
                // extra, false here and true for FAQ, is the only difference between the two
                // Intents.
                launchIntent.putExtra("weblink", false);
                break;
            case R.id.help_product_info_layout:
                launchIntent = new Intent(this, ProductInformationActivity.class);
                break;
            case R.id.help_faq_layout:
                launchIntent = new Intent(this, WebViewerActivity.class);
                launchIntent.putExtra("weblink", true);
                break;
            case R.id.help_terms_condition_layout:
                launchIntent = new Intent(this, TermsAndConditionsActivity.class);
                break;
            case R.id.help_back_button:
                finish();
                // Returns so the shared startActivity is skipped; breaking instead would relaunch
                // whatever launchIntent held from an earlier click.
                return;
            case R.id.help_instruction_video_layout:
                if (DeviceUtils.isNetworkAvailable(this)) {
                    launchIntent = new Intent(this, VideoPlayerActivity.class);
                } else {
                    String messageAlert = getResources().getString(R.string.not_internet_connection);
                    final Dialog dialog = new Dialog(this, R.style.ThemeWithCorners);
                    // requestFeature has to come before setContentView, or the window rejects it.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_info);
                    // Back and outside touches can't close this dialog, so the OK button's
                    // listener is the only way out.
                    dialog.setCancelable(false);
                    TextView title = (TextView) dialog.findViewById(R.id.info_title_textview);
                    Button infoOkButton = (Button) dialog.findViewById(R.id.info_ok_button);
                    title.setText(messageAlert);
                    dialog.show();
                    infoOkButton.setOnClickListener(new DismissDialogListener(this, dialog));
                    // Returns so no activity starts while the network check has failed.
                    return;
                }
                break;
            default:
                // Ids not handled above return here, so a stale or still-null launchIntent is
                // never started.
                return;
        }
        startActivity(launchIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
