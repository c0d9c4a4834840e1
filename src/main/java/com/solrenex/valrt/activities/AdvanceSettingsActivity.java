/*
 * Lets the user choose an alert tone from the system ringtone picker and switch three flags: panic
 * tone, device silent and phone silent. Each flag switch reads its boolean preference, writes the
 * inverse and repaints its button with the enabled or disabled checkbox drawable. The two silent
 * switches also add a line to the DeviceDatabase history. onCreate starts and binds
 * BluetoothLeService, and bluetoothService is set later in onServiceConnected. The device-silent
 * switch is its only user here. onResume rebuilds every checkbox and the tone label from
 * preferences each time the screen shows.
 */
package com.solrenex.valrt.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.alert.DeviceUtils;
import app.db.DeviceDatabase;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.services.BluetoothLeService;

/******************************************************************************
 * This class used for set advance settings.
 * 
 ******************************************************************************
 */
public class AdvanceSettingsActivity extends AppCompatActivity implements OnClickListener {
	/** The silent phone button. */
	public Button silentPhoneButton;

	/** The alert tone name view. */
	public TextView alertToneNameView;

	/** Button to set panic tone. */
	public Button panicToneButton;

	/** The service intent. */
	public Intent serviceIntent;

	/** The bluetooth service. */
	public BluetoothLeService bluetoothService;

	/** Dialog for alert. */
	public Dialog dialog;

	/** device history logger. */
	public DeviceDatabase historyLogger;

	/** Silent Device Button */
	public Button silentDeviceButton;

	/** Layout for picking the default alert tone. */
	public LinearLayout defaultToneLayout;

	/**
	 * Title and URI string of the last tone picked, saved under alerttonename and alerttonepath in
	 * onActivityResult.
	 */
	public String alertTonePath;
	public String alertToneName;

	/**
	 * Tone URI handed to the picker as the current choice. onResume sets it from the stored path,
	 * or to the system default notification tone when no tone name is stored.
	 */
	public Uri alertToneUri;

	/**
	 * Used to display the title of screen.
	 */
	public TextView titleView;

	/**
	 * One handler serves every clickable view. A row layout and its checkbox button share a case,
	 * so tapping either one toggles the same setting.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.advance_settings_default_tone_layout:

			final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);//for picking alert tone(ringtone+notification+alarm)
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
							getString(R.string.available_tones));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			// Passing the current URI lets the picker preselect the tone now in use.
			if (alertToneUri != null) {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alertToneUri);
			}
			// Request code 1002 is the only code onActivityResult acts on.
			startActivityForResult(intent, 1002);
			break;

		case R.id.advance_settings_panic_tone_button:
		case R.id.advance_settings_panic_tone_layout:

			// Reads the flag and stores its inverse. Turning panic tone on disables the default
			// tone row and dims it to alpha 0.2, and turning it off restores both.
			if (!getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean("panictonecbx", false)) {
				VALRTApplication.setBooleanPreference(this, "panictonecbx", true);
				panicToneButton.setBackground(getResources().getDrawable(
																		R.drawable.bg_enable_checkbox));
				DeviceUtils.setViewEnabled(defaultToneLayout, false);
				defaultToneLayout.setAlpha(.2f);
			} else {
				VALRTApplication.setBooleanPreference(this, "panictonecbx", false);
				panicToneButton.setBackground(getResources().getDrawable(
																		R.drawable.img_plain_disable_checkbox));
				DeviceUtils.setViewEnabled(defaultToneLayout, true);
				defaultToneLayout.setAlpha(1f);

			}

			break;

		case R.id.advance_settings_silent_device_button:
		case R.id.advance_settings_silent_device_layout:

			// This needs bluetoothService, which is assigned only in onServiceConnected; a tap before
			// that changes nothing.
			if (bluetoothService == null) {
				break;
			}
			// The device is told first, then the flag is saved, the history is logged and the
			// button is repainted. For example, with the flag false: setDeviceSilent(true) is
			// called, the flag becomes true and the silent-mode-on history entry is added.
			if (!getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean("devicesilentcbx", false)) {
				bluetoothService.setDeviceSilent(true);
				VALRTApplication.setBooleanPreference(this, "devicesilentcbx", true);
				historyLogger.addHistoryLog(getString(R.string.history_device_silentmode_on));
				silentDeviceButton.setBackground(getResources().getDrawable(
																			R.drawable.bg_enable_checkbox));
			} else {
				bluetoothService.setDeviceSilent(false);
				VALRTApplication.setBooleanPreference(this, "devicesilentcbx", false);
				historyLogger.addHistoryLog(getString(R.string.history_device_silentmode_off));
				silentDeviceButton.setBackground(getResources().getDrawable(
																			R.drawable.img_plain_disable_checkbox));
			}
			break;

		case R.id.advance_settings_silent_phone_layout:
		case R.id.advance_settings_silent_phone_button:

			// While device_track_alert_tone is on, changing phone silent in either direction goes
			// through a yes/no dialog. Accepting the switch to on also turns that tracker tone
			// off.
			if (getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean("device_track_alert_tone", false)) {
				dialog = new Dialog(this, R.style.ThemeWithCorners);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_alert_yes_no);
				// Not cancelable, so the dialog closes only through its yes or no button.
				dialog.setCancelable(false);

				final TextView title = (TextView) dialog.findViewById(R.id.alert_title_textview);
				final TextView content = (TextView) dialog.findViewById(R.id.alert_content_textview);
				final Button yes = (Button) dialog.findViewById(R.id.alert_yes_button);
				final Button no = (Button) dialog.findViewById(R.id.alert_no_button);

				// Only the title line carries the question. The content line is hidden.
				content.setVisibility(View.GONE);

				title.setText(getString(R.string.phone_checked_device_tracker_message));
				yes.setText(getString(R.string.accept));
				no.setText(getString(R.string.cancel));

				yes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Accept toggles phonesilentcbx just as the unconfirmed path below does.
						// Only the switch to on also clears device_track_alert_tone and logs that
						// the tracker loud tone is off.
						if (!VALRTApplication.getBooleanPreference(AdvanceSettingsActivity.this,
							"phonesilentcbx")) {

							VALRTApplication.setBooleanPreference(AdvanceSettingsActivity.this,
								"phonesilentcbx", true);
							historyLogger.addHistoryLog(getString(R.string.history_application_silentmode_on));
							silentPhoneButton.setBackground(getResources().getDrawable(
																						R.drawable.bg_enable_checkbox));
							if (VALRTApplication.getBooleanPreference(AdvanceSettingsActivity.this,
								"device_track_alert_tone")) {
								VALRTApplication.setBooleanPreference(AdvanceSettingsActivity.this,
									"device_track_alert_tone", false);
								historyLogger.addHistoryLog(getString(R.string.history_tracker_loud_tone_off));
							}

						} else {

							VALRTApplication.setBooleanPreference(AdvanceSettingsActivity.this,
								"phonesilentcbx", false);
							historyLogger.addHistoryLog(getString(R.string.history_application_silentmode_off));
							silentPhoneButton
								.setBackground(getResources().getDrawable(
																			R.drawable.img_plain_disable_checkbox));
						}
						dialog.dismiss();
					}
				});

				no.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Cancel changes no preference. It only repaints the button from the
						// stored phonesilentcbx value and closes the dialog.
						if (VALRTApplication.getBooleanPreference(AdvanceSettingsActivity.this,
							"phonesilentcbx")) {

							silentPhoneButton.setBackground(getResources()
								.getDrawable(
												R.drawable.bg_enable_checkbox));
						} else {
							silentPhoneButton.setBackground(getResources().getDrawable(
																						R.drawable.img_plain_disable_checkbox));
						}
						dialog.dismiss();
					}
				});
				dialog.show();

			} else {

				// With the tracker tone off, the toggle applies at once without confirmation.
				if (!getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean("phonesilentcbx", false)) {
					VALRTApplication.setBooleanPreference(this, "phonesilentcbx", true);
					historyLogger.addHistoryLog(getString(R.string.history_application_silentmode_on));
					silentPhoneButton.setBackground(getResources().getDrawable(
																				R.drawable.bg_enable_checkbox));

				} else {
					VALRTApplication.setBooleanPreference(this, "phonesilentcbx", false);
					historyLogger.addHistoryLog(getString(R.string.history_application_silentmode_off));
					silentPhoneButton.setBackground(getResources().getDrawable(
																				R.drawable.img_plain_disable_checkbox));

				}
			}
			break;

		case R.id.advance_settings_back_button:

			if (getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean("congratulation", false)) {
				onBackPressed();
			}
			finish();

			break;

		default:
			break;
		}
	}

	/**
	 * Runs after onActivityResult when the picker returns, so a newly picked tone is already
	 * stored by the time the label and URI are rebuilt here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Whether a tone name is stored decides both the URI and the label. With none stored, the
		// default notification tone supplies both.
		if (TextUtils.isEmpty(VALRTApplication.getStringPreference(this, "alerttonename"))) {
			alertToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			alertToneUri = Uri.parse(VALRTApplication.getStringPreference(this, "alerttonepath"));
		}

		if (TextUtils.isEmpty(VALRTApplication.getStringPreference(this, "alerttonename"))) {
			final Ringtone ringtone = RingtoneManager.getRingtone(this,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			// The label is the default tone's title as the Ringtone reports it, not a stored
			// value.
			alertToneNameView.setText(ringtone.getTitle(this));

		} else {
			alertToneNameView.setText(VALRTApplication.getStringPreference(	this,
															"alerttonename"));
		}

		if (getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean(
																				"devicesilentcbx",
																				false)) {
			silentDeviceButton.setBackground(getResources().getDrawable(
																		R.drawable.bg_enable_checkbox));
		} else {
			silentDeviceButton.setBackground(getResources().getDrawable(
																		R.drawable.img_plain_disable_checkbox));
		}

		if (getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean(
																				"phonesilentcbx",
																				false)) {
			silentPhoneButton.setBackground(getResources().getDrawable(
																		R.drawable.bg_enable_checkbox));
		} else {
			silentPhoneButton.setBackground(getResources().getDrawable(
																		R.drawable.img_plain_disable_checkbox));
		}

		// Same rule as in onClick: panic tone on means the default tone row is disabled and shown
		// at alpha 0.2.
		if (getSharedPreferences("valertpref", Context.MODE_PRIVATE).getBoolean(
																				"panictonecbx",
																				false)) {
			panicToneButton.setBackground(getResources().getDrawable(
																		R.drawable.bg_enable_checkbox));
			DeviceUtils.setViewEnabled(defaultToneLayout, false);
			defaultToneLayout.setAlpha(.2f);
		} else {
			panicToneButton.setBackground(getResources().getDrawable(
																		R.drawable.img_plain_disable_checkbox));
			DeviceUtils.setViewEnabled(defaultToneLayout, true);
			defaultToneLayout.setAlpha(1f);
		}
	}

	/**
	 * Only a successful result for request 1002 is handled. A cancel leaves everything as it was,
	 * and a null picked URI leaves the stored name, path and label unchanged.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if ((resultCode == RESULT_OK) && (requestCode == 1002)) {

			alertToneUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (alertToneUri != null) {
				final Ringtone ringtone = RingtoneManager.getRingtone(this, alertToneUri);
				// Both the title and the URI string are stored, so onResume can restore the label
				// and preselect the tone on later visits.
				alertToneName = ringtone.getTitle(this);
				alertTonePath = alertToneUri.toString();
				VALRTApplication.setStringPreference(this, "alerttonename", alertToneName);
				VALRTApplication.setStringPreference(this, "alerttonepath", alertTonePath);
				alertToneNameView.setText(alertToneName);
			}
		}
	}

	/**
	 * Calling startService before bindService keeps the service running as a started service, so
	 * unbinding in onDestroy does not by itself stop it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advance_settings);

		serviceIntent = new Intent(this, BluetoothLeService.class);
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

		titleView = (TextView) findViewById(R.id.advance_settings_title_textview);

		// Clicking the default tone row opens the picker; the row is disabled while panic tone is on.
		defaultToneLayout = (LinearLayout) findViewById(	R.id.advance_settings_default_tone_layout);

		defaultToneLayout.setOnClickListener(this);

		findViewById(R.id.advance_settings_panic_tone_layout).setOnClickListener(this);
		findViewById(R.id.advance_settings_silent_device_layout).setOnClickListener(this);
		findViewById(R.id.advance_settings_silent_phone_layout).setOnClickListener(this);
		alertToneNameView = (TextView) findViewById(R.id.advance_settings_alert_tone_name_textview);

		findViewById(R.id.advance_settings_back_button).setOnClickListener(this);

		silentDeviceButton = (Button) findViewById(R.id.advance_settings_silent_device_button);
		silentDeviceButton.setOnClickListener(this);
		silentPhoneButton = (Button) findViewById(R.id.advance_settings_silent_phone_button);
		silentPhoneButton.setOnClickListener(this);

		panicToneButton = (Button) findViewById(R.id.advance_settings_panic_tone_button);
		panicToneButton.setOnClickListener(this);

		// On large screens or smaller, the title text is replaced with advance_settings_heading.
		if (DeviceUtils.getScreenSize(this) <= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			titleView.setText(getString(R.string.advance_settings_heading));
		}
		// Created at the end of onCreate. Clicks are delivered only after onCreate returns, so
		// onClick can rely on it.
		historyLogger = new DeviceDatabase(this);
	}

	/** Defines callbacks for service binding, passed to bindService() */
	public final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {

			final BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
			bluetoothService = binder.getService();

			// If the service reports that initialization failed, the screen closes.
			if (!bluetoothService.initialize()) {
				finish();
			}

		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(serviceConnection);

	}
}
