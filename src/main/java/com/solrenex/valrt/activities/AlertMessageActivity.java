/*
 * Edits the emergency alert message stored under alertmsg. validateAndSave trims the text, then
 * either marks the field with an empty-message error, or saves it, styles the next button as
 * enabled and hides the keyboard. The next button saves and then opens ManageDevicesActivity,
 * while the keyboard's done action only saves. When the congratulation flag is set, onResume hides
 * next and the back button must save a valid message before leaving. A text watcher enables and
 * restyles next as soon as characters are typed.
 */
package com.solrenex.valrt.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.AppCompatActivity;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

/**
 * This class used for save the alert message which is to be sent to contact
 * while emergency.
 * 
 */
public class AlertMessageActivity extends AppCompatActivity {

	/** Edit text for alert message. */
	public EditText messageEditText;

	/** next button for next screen. */
	public Button nextButton;
	
	/** For back button. */
	public Button backButton;

	/** Next intent. */
	public Intent nextIntent;

	/**
	 * Method used to validate whether alert message is empty or not.
	 * 
	 * @return whether alert message is validate or not.
	 */
	public static boolean validateAndSave(AlertMessageActivity activity) {
		// Whitespace-only input such as three spaces trims to empty and gets the alert_msg_empty
		// error. Input of "  Help " is saved as "Help".
		boolean isValidated = false;
		if (TextUtils.isEmpty(activity.messageEditText.getText().toString().trim())) {
			activity.messageEditText.setError(activity
					.getString(R.string.alert_msg_empty));
		} else {
			VALRTApplication.setStringPreference(
					activity,
					"alertmsg",
					activity.messageEditText.getText().toString().trim());
			activity.nextButton.setTextColor(activity.getResources().getColor(
					R.color.violet_color));
			activity.nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.img_next_enable_arrow, 0);
			final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.messageEditText.getWindowToken(), 0);
			isValidated = true;

		}
		return isValidated;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A stored message is restored into the field and enables next. With none stored, next
		// stays disabled until the text watcher sees typing.
		if(!TextUtils.isEmpty(VALRTApplication.getStringPreference(this, "alertmsg"))){
			messageEditText.setText(VALRTApplication.getStringPreference(this, "alertmsg"));
			nextButton.setEnabled(true);
		} else {
			nextButton.setEnabled(false);
		}
		
		if (getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean(
				"congratulation", false)) {
			nextButton.setVisibility(View.INVISIBLE);
		}
		
		// Puts the cursor after the last character, so typing continues the restored message.
		final int postion = messageEditText.getText().length();
	    messageEditText.setSelection(postion, postion);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_message);

		nextButton = (Button) findViewById(R.id.alert_message_next_button);
		backButton = (Button) findViewById(R.id.alert_message_back_button);
		
		messageEditText = (EditText) findViewById(R.id.alert_message_content_edittext);
		messageEditText.setFocusable(true);
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With congratulation set, back leaves only after a valid message is saved.
				// Otherwise it leaves without saving.
				if(VALRTApplication.getBooleanPreference(AlertMessageActivity.this, "congratulation")) {
					if(validateAndSave(AlertMessageActivity.this))
						finish();
				} else {
					finish();
				}
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (validateAndSave(AlertMessageActivity.this)) {
					nextIntent = new Intent(AlertMessageActivity.this, ManageDevicesActivity.class);
					startActivity(nextIntent);
				}
			}
		});

		messageEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validateAndSave(AlertMessageActivity.this);
					// Returning true consumes the done action, so the keyboard's default done
					// handling does not run. Only a valid message hides the keyboard.
					return true;
				}
				return false;
			}
		});

		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {

				// count is the number of characters just inserted, so a deletion (count 0) never
				// disables next again. Typing or pasting "Hi" gives count 2, which enables next
				// and clears any error.
				if (count >= 1) {
					nextButton.setTextColor(getResources().getColor(
							R.color.violet_color));
					nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_next_enable_arrow, 0);
	               backButton.setTextColor(getResources().getColor(R.color.violet_color));
					nextButton.setEnabled(true);
					messageEditText.setError(null);

				}

			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});
	}

}
