/*
 * Shows the about screen from layout activity_aboutvsn, and its back button closes the screen.
 */
package com.solrenex.valrt.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solrenex.valrt.R;

/******************************************************************************
 * This class used for showing the about screen of the application.
 * 
 ******************************************************************************/
public class AboutVSNActivity extends AppCompatActivity {

	/** Button to close the screen. */
	public Button backButton;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutvsn);
		backButton = (Button) findViewById(R.id.aboutvsn_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Only this activity ends. Nothing is saved or passed back, so the caller receives
				// no result from this screen.
				finish();

			}
		});
	}
}
