/*
 * Runs the emergency alert screen: onCreate reads the contact settings from the "valertpref"
 * preferences and fills up to three SMS rows and three call rows. When the network is up, it
 * queues the chosen call numbers in CallStateNotifier.pendingNumbers, requests an access token for
 * the first one and texts the alert. A location fix is then sought through a Google Play services
 * client, and the first fix, or a notice that location is unavailable, goes out as a further text
 * through sendAlert. Call progress arrives as broadcasts to callReceiver, which moves nextCallSlot
 * down the call rows and pauses or restarts the siren. The static bluetoothGatt must be set before
 * the activity starts, and onDestroy or DisableCall sends DISCONNECT through the bound
 * BluetoothLeService.
 */
package com.solrenex.valrt.activities;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import app.GattConstants;
import app.alert.DeviceUtils;
import app.alert.NotificationHelper;
import app.alert.SirenPlayer;
import app.alert.SmsSender;
import app.db.DeviceDatabase;
import app.listeners.SmsListener;
import app.voice.CallController;
import app.voice.CallErrorHandler;
import app.voice.CallStateNotifier;
import app.voice.ConnectCallHandler;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;
import com.solrenex.valrt.services.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen alert screen that texts the enabled contacts, queues calls to them, shows a status
 * row for each, and plays a siren unless silenced. The callbacks onConnected, onConnectionFailed,
 * onConnectionSuspended and onLocationChanged below are this activity's implementations of the
 * listed interfaces.
 */
public class AlertProgressActivity extends AppCompatActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Row views for up to three SMS contacts and three call contacts; each row is hidden until
     * onCreate finds an enabled contact for it.
     */
    public TextView titleText;
    public LinearLayout firstSmsLayout;
    public LinearLayout secondSmsLayout;
    public LinearLayout thirdSmsLayout;
    public LinearLayout firstCallLayout;
    public LinearLayout secondCallLayout;
    public LinearLayout thirdCallLayout;
    public ImageView firstCallImage;
    public ImageView secondCallImage;
    public ImageView thirdCallImage;
    public ImageView firstSmsImage;
    public ImageView secondSmsImage;
    public ImageView thirdSmsImage;
    public TextView firstSmsText;
    public TextView secondSmsText;
    public TextView thirdSmsText;
    public TextView firstCallNumberText;
    public TextView secondCallNumberText;
    public TextView thirdCallNumberText;
    public TextView firstCallText;
    public TextView secondCallText;
    public TextView thirdCallText;
    public TextView noContactsText;
    public Button cancelAllButton;
    /**
     * Created only when neither the app's silent preference nor the phone's silent state applies,
     * so every use checks it for null first.
     */
    public SirenPlayer sirenPlayer;
    public String alertHeading, alertMessage;
    public DeviceDatabase deviceStore;
    public RequestQueue requestQueue;
    /**
     * Phone numbers of the contacts whose text checkbox is set, in contact order; sendAlert joins
     * them into one comma-separated recipient string.
     */
    public List<String> recipientNumbers;
    /**
     * Bluetooth address read from bluetoothGatt in onCreate; it is passed with deviceSerial to
     * each SMS send.
     */
    public String deviceAddress;
    public String deviceSerial;
    /**
     * This value is replaced by the getIntent() call in onCreate before any code reads it.
     */
    public Intent launchIntent = getIntent();
    /**
     * Static and read in onCreate without a null check, so another component must assign it before
     * this activity is launched; it also selects the target of each DISCONNECT command.
     */
    public static BluetoothGatt bluetoothGatt = null;

    public BluetoothLeService bluetoothService;

    /**
     * Receives the BluetoothLeService binder after bindService in onCreate; bluetoothService stays
     * null until this callback runs.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // The cast holds only for the local binder this service returns, which is how the
            // service instance is reached directly.
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            bluetoothService = binder.getService();
            // Closes the alert screen as soon as the service reports it is not ready.
            if (!bluetoothService.isReady()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };


    public int pollIntervalMillis = 1000;
    public int maxRetries = 5;
    /**
     * Created only when at least one call checkbox is set and the network is up; the broadcast
     * receiver, DisableCall and onDestroy all check it for null.
     */
    public CallStateNotifier callStateNotifier;
    /**
     * One-based index of the call row that the next connect or disconnect broadcast updates; it
     * runs 1 to 3, and values above 3 match no row.
     */
    public int nextCallSlot = 1;
    /**
     * Registered in onCreate for connectivity changes and the three call broadcasts, and
     * unregistered in onDestroy.
     */
    public BroadcastReceiver callReceiver = new BroadcastReceiver() {

        // Each branch changes only the row that nextCallSlot selects, so broadcasts must arrive in
        // the same order as the numbers in the call queue.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A connectivity change with no network left shows a toast and passes status 1 to the
            // call notifier.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (!DeviceUtils.isNetworkAvailable(AlertProgressActivity.this)) {
                    Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
                    if (callStateNotifier != null) {
                        callStateNotifier.notifyStatus(1);
                    }
                }
            } else if ("com.solrenex.valrt.ACTION_CALL_CONNECTED".equals(action)) {
                // On connect, the current row's status text is shown and the title reads
                // connected; nextCallSlot is left alone until the call ends.
                if (nextCallSlot == 1) {
                    firstCallText.setVisibility(View.VISIBLE);
                    titleText.setText(getString(R.string.connected));

                } else if (nextCallSlot == 2) {

                    secondCallText.setVisibility(View.VISIBLE);
                    titleText.setText(getString(R.string.connected));

                } else if (nextCallSlot == 3) {
                    thirdCallText.setVisibility(View.VISIBLE);
                    titleText.setText(getString(R.string.connected));
                }


                // The siren is paused rather than stopped so that the disconnect branch can
                // restart the same media player.
                if (sirenPlayer != null) {
                    sirenPlayer.pause();
                }
            } else if ("com.solrenex.valrt.ACTION_CALL_DISCONNECTED".equals(action)) {

                // Restarts the siren after a call ends; any exception from the media player is
                // swallowed, so a failed restart never blocks the row update below.
                if (sirenPlayer != null) {
                    try {
                        if (sirenPlayer.mediaPlayer != null) {
                            sirenPlayer.mediaPlayer.start();
                        }
                    } catch (Exception e) {

                    }
                }

                // Status codes: 1 means called, 2 means failed and 3 means the row is reset; the
                // default 0 matches none of them in updateCallStatus.
                int callStatus = intent.getIntExtra("com.solrenex.valrt.EXTRA_CALL_STATUS", 0);

                // Marks the current row with the outcome the broadcast reported.
                if (nextCallSlot == 1) {
                    updateCallStatus(AlertProgressActivity.this, callStatus, firstCallImage, firstCallText);
                } else if (nextCallSlot == 2) {
                    updateCallStatus(AlertProgressActivity.this, callStatus, secondCallImage, secondCallText);
                } else if (nextCallSlot == 3) {
                    updateCallStatus(AlertProgressActivity.this, callStatus, thirdCallImage, thirdCallText);
                }
                // Advances to the next row after every disconnect, including status 0; for status
                // 3, updateCallStatus has already stepped back one, so the next call lands in the
                // same row (slot 2 becomes 1, then 2 again).
                nextCallSlot++;
            } else if ("com.solrenex.valrt.ACTION_CALL_QUEUE_COMPLETED".equals(action)) {

                // The posted runnable has an empty body, so nothing runs after the 200 ms delay;
                // the label changes below take effect at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 200);


                // Once the whole queue has finished, the cancel button reads as the done action
                // and the title reads alert completed.
                cancelAllButton.setText(getString(R.string.done_findme));
                titleText.setText(getString(R.string.alert_completed));

            }
        }
    };
    public int nextSmsSlot = 1;
    public LocationRequest locationRequest;
    public GoogleApiClient apiClient;
    /**
     * Location updates are requested every 5,000 ms (1000 × 5), and the fastest interval is the
     * same, so fixes arrive no more often than that.
     */
    public long locationIntervalMillis = 1000 * 5;
    public int retryLimit = 5;
    public long fastestLocationIntervalMillis = 1000 * 5;
    /**
     * One-based index of the next free call row while onCreate fills the rows; each contact with
     * its call checkbox set takes one row and advances it.
     */
    public int nextCallLayoutSlot = 1;

    /**
     * Static, so it receives the activity explicitly; it reads the activity's strings and, for
     * status 3, decrements the activity's nextCallSlot.
     */
    public static void updateCallStatus(AlertProgressActivity alertProgressActivity, int callStatus, ImageView callImage, TextView callText) {
        // Status 1 shows the tick image and the called label.
        if (callStatus == 1) {
            callImage.setImageResource(R.drawable.img_alerttick);
            callImage.setVisibility(View.VISIBLE);
            callText.setText(alertProgressActivity.getString(R.string.alert_called));
        } else if (callStatus == 2) {
            // Status 2 shows the failed image and the failed label.
            callImage.setImageResource(R.drawable.ic_call_failed);
            callImage.setVisibility(View.VISIBLE);
            callText.setText(alertProgressActivity.getString(R.string.alert_failed));
        } else if (callStatus == 3) {
            // Status 3 clears the row back to its idle call label and steps nextCallSlot back by
            // one, so the caller's later increment leaves the slot where it was.
            callImage.setVisibility(View.INVISIBLE);
            callText.setText(alertProgressActivity.getString(R.string.alert_call));
            alertProgressActivity.nextCallSlot--;
        }
    }

    /* Sends the alert text, or the given location text, to the contacts chosen for SMS. */
    public void sendAlert(String locationText) {

        // A null argument builds the first alert: the heading, the stored name, phone and custom
        // message, and a note that the location will follow.
        if (locationText == null) {
            alertMessage = alertHeading + " " + getString(R.string.from) + ": " + VALRTApplication.getStringPreference(AlertProgressActivity.this, "personalinfoname") + " " + VALRTApplication.getStringPreference(AlertProgressActivity.this, "personalinfophone") + " " + VALRTApplication.getStringPreference(AlertProgressActivity.this, "alertmsg") + ",  " + getString(R.string.location_to_follow);
        } else {
            alertMessage = locationText + " " + DeviceUtils.getTimestamp();
        }


        // The body is the shared alertMessage field, so each call overwrites the text that the
        // previous alert sent.
        String smsBody = alertMessage;

        // The builder stays null until the first number is seen, which is how an empty recipient
        // list is detected below.
        StringBuilder recipientsBuilder = null;
        boolean firstRecord = true;

        try {

        /* Append each phone number into builder. */
            for (String number : recipientNumbers) {
                // The first number starts the builder and every later number is prefixed with a
                // comma; for example, "111" and "222" give "111,222".
                if (firstRecord) {
                    recipientsBuilder = new StringBuilder();
                    recipientsBuilder.append(number);
                } else {
                    recipientsBuilder.append(",");
                    recipientsBuilder.append(number);
                }
                firstRecord = false;
            }

            // Stays empty when no number was collected.
            String recipients = "";

            if (recipientsBuilder != null) {
                recipients = recipientsBuilder.toString();
            }

            // With no text recipients, nothing is sent and nothing is reported.
            if (!TextUtils.isEmpty(recipients)) {

                // Each alert builds a new SmsListener and SmsSender that share the activity's
                // Volley request queue.
                SmsListener smsListener = new SmsListener(AlertProgressActivity.this);
                SmsSender smsSender = new SmsSender(requestQueue, smsListener);
                smsSender.sendMessage(recipients, smsBody, deviceSerial, deviceAddress);
            }
        } catch (Exception e) {
            // Any exception while joining the numbers or sending is recorded to Crashlytics and
            // not rethrown, so alert setup continues.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_alertprogress);

        // One Volley queue is created per activity and is used for SMS sends.
        requestQueue = Volley.newRequestQueue(AlertProgressActivity.this);
        // Full screen, with the width filling the window and the height wrapping its content.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.
                LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Keeps the display on while the alert runs; onDestroy clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Touching outside the window does not dismiss the alert.
        setFinishOnTouchOutside(false);


        titleText = (TextView) findViewById(R.id.alertinprogress_title_textview);
        firstSmsLayout = (LinearLayout) findViewById(R.id.alertinprogress_first_sms_layout);
        secondSmsLayout = (LinearLayout) findViewById(R.id.alertinprogress_second_sms_layout);
        thirdSmsLayout = (LinearLayout) findViewById(R.id.alertinprogress_third_sms_layout);
        firstCallLayout = (LinearLayout) findViewById(R.id.alertinprogress_first_call_layout);
        secondCallLayout = (LinearLayout) findViewById(R.id.alertinprogress_second_call_layout);
        thirdCallLayout = (LinearLayout) findViewById(R.id.alertinprogress_third_call_layout);
        firstCallImage = (ImageView) findViewById(R.id.alertinprogress_first_call_imageview);
        secondCallImage = (ImageView) findViewById(R.id.alertinprogress_second_call_imageview);
        thirdCallImage = (ImageView) findViewById(R.id.alertinprogress_third_call_imageview);

        firstSmsImage = (ImageView) findViewById(R.id.alertinprogress_first_sms_imageview);
        secondSmsImage = (ImageView) findViewById(R.id.alertinprogress_second_sms_imageview);
        thirdSmsImage = (ImageView) findViewById(R.id.alertinprogress_third_sms_imageview);

        firstSmsText = (TextView) findViewById(R.id.alertinprogress_first_sms_textview);
        secondSmsText = (TextView) findViewById(R.id.alertinprogress_second_sms_textview);
        thirdSmsText = (TextView) findViewById(R.id.alertinprogress_third_sms_textview);

        firstCallNumberText = (TextView) findViewById(R.id.alertinprogress_first_call_number_textview);
        secondCallNumberText = (TextView) findViewById(R.id.alertinprogress_second_call_number_textview);
        thirdCallNumberText = (TextView) findViewById(R.id.alertinprogress_third_call_number_textview);
        firstCallText = (TextView) findViewById(R.id.alertinprogress_first_call_textview);
        secondCallText = (TextView) findViewById(R.id.alertinprogress_second_call_textview);
        thirdCallText = (TextView) findViewById(R.id.alertinprogress_third_call_textview);

        cancelAllButton = (Button) findViewById(R.id.alertinprogress_cancel_all_button);
        noContactsText = (TextView) findViewById(R.id.alertinprogress_no_contacts_textview);
        // Marks an alert as running for the rest of the app; onDestroy sets it back to false.
        VALRTApplication.alertInProgress = true;

        deviceStore = new DeviceDatabase(AlertProgressActivity.this);

        // Throws if bluetoothGatt was not assigned before launch.
        deviceAddress = bluetoothGatt.getDevice().getAddress();
        deviceSerial = deviceStore.getDeviceSerialNumber(deviceAddress);


        // Starting the service before binding keeps it running beyond the binding; the binding
        // itself fills bluetoothService asynchronously.
        Intent intent = new Intent(AlertProgressActivity.this, BluetoothLeService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // SMS recipients come from the three text checkboxes, each adding that contact's stored
        // number.
        recipientNumbers = new ArrayList<String>();

        if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.CLTEXTCBX, false)) {

            recipientNumbers.add(VALRTApplication.getStringPreference(AlertProgressActivity.this, "conenumber"));
        }
        if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C2TEXTCBX, false)) {

            recipientNumbers.add(VALRTApplication.getStringPreference(AlertProgressActivity.this, "ctwonumber"));
        }
        if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C3TEXTCBX, false)) {

            recipientNumbers.add(VALRTApplication.getStringPreference(AlertProgressActivity.this, "cthreenumber"));
        }

        // The default heading is the emergency text; a launch extra equal to "FALL" switches it to
        // the fall heading.
        alertHeading = getString(R.string.valrt_emergency);


        // Reads the intent that started this activity; the fall check below depends on it.
        launchIntent = getIntent();

        if (launchIntent.hasExtra(VALRTApplication.fallStatusKey)) {

            // Calling equals on the string extra assumes that a present key holds a non-null
            // value.
            if (launchIntent.getStringExtra(VALRTApplication.fallStatusKey).equals("FALL")) {
                alertHeading = getString(R.string.valrt_fall);
            }
        }

        // The siren plays only when the app's silent preference is off and the phone itself is not
        // silenced.
        if (!getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.phoneSilentKey, false) && !DeviceUtils.isPhoneSilent(AlertProgressActivity.this)) {

            sirenPlayer = new SirenPlayer(AlertProgressActivity.this, false);
            sirenPlayer.play();
        }


        // High accuracy updates at the regular interval, with an explicit fastest interval.
        locationRequest = new LocationRequest();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(locationIntervalMillis);
        locationRequest.setFastestInterval(fastestLocationIntervalMillis);

        // The cancel button is always shown; its label changes to done when the alert finishes or
        // cannot run.
        cancelAllButton.setVisibility(View.VISIBLE);

        // A contact's rows are shown only when its stored name is non-empty; the SMS row and the
        // call row then depend on separate checkboxes.
        if (!TextUtils.isEmpty(VALRTApplication.getStringPreference(AlertProgressActivity.this, "conename"))) {

            if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.CLTEXTCBX, false)) {
                setContactsVisible(true);
                firstSmsLayout.setVisibility(View.VISIBLE);
                firstSmsText.setText(VALRTApplication.getStringPreference(AlertProgressActivity.this, "conename"));
            }


            // Contact one, if it calls, always takes the first call row.
            if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C1CBX, false)) {
                setContactsVisible(true);
                firstCallLayout.setVisibility(View.VISIBLE);
                firstCallNumberText.setText(VALRTApplication.getStringPreference(AlertProgressActivity.this, "conename"));
                nextCallLayoutSlot++;
            }
        }

        // Contact two takes the first call row if contact one does not call, and the second call
        // row otherwise.
        if (!TextUtils.isEmpty(VALRTApplication.getStringPreference(AlertProgressActivity.this, "ctwoname"))) {

            if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C2TEXTCBX, false)) {
                setContactsVisible(true);
                secondSmsLayout.setVisibility(View.VISIBLE);
                secondSmsText.setText(VALRTApplication.getStringPreference(AlertProgressActivity.this, "ctwoname"));
            }


            if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C2CBX, false)) {
                setContactsVisible(true);


                // Only slots 1 and 2 are possible here, since at most one earlier contact has
                // advanced the counter.
                if (nextCallLayoutSlot == 1) {
                    firstCallLayout.setVisibility(View.VISIBLE);
                    firstCallNumberText.setText(VALRTApplication.getStringPreference(AlertProgressActivity.this, "ctwoname"));
                } else if (nextCallLayoutSlot == 2) {
                    secondCallLayout.setVisibility(View.VISIBLE);
                    secondCallNumberText.setText(VALRTApplication.getStringPreference(AlertProgressActivity.this, "ctwoname"));
                }
                nextCallLayoutSlot++;
            }
        }

        // Contact three takes the next free call row; for example, with only contacts two and
        // three calling, contact two gets row 1 and contact three gets row 2.
        if (!TextUtils.isEmpty(VALRTApplication.getStringPreference(AlertProgressActivity.this, "cthreename"))) {

            if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C3TEXTCBX, false)) {
                setContactsVisible(true);
                thirdSmsLayout.setVisibility(View.VISIBLE);
                thirdSmsText.setText(VALRTApplication.getStringPreference(AlertProgressActivity.this, "cthreename"));
            }


            if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C3CBX, false)) {
                setContactsVisible(true);

                if (nextCallLayoutSlot == 1) {
                    firstCallLayout.setVisibility(View.VISIBLE);
                    firstCallNumberText.setText(VALRTApplication.getStringPreference(AlertProgressActivity.this, "cthreename"));
                } else if (nextCallLayoutSlot == 2) {
                    secondCallLayout.setVisibility(View.VISIBLE);
                    secondCallNumberText.setText(VALRTApplication.getStringPreference(AlertProgressActivity.this, "cthreename"));
                } else if (nextCallLayoutSlot == 3) {
                    thirdCallLayout.setVisibility(View.VISIBLE);
                    thirdCallNumberText.setText(VALRTApplication.getStringPreference(AlertProgressActivity.this, "cthreename"));
                }
                // Advancing even after the last contact keeps the counter equal to one more than
                // the number of call rows filled.
                nextCallLayoutSlot++;
            }
        }

        // Shows the status label of the first call row whenever any contact has its call checkbox
        // set.
        if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C1CBX, false)) {
            firstCallText.setVisibility(View.VISIBLE);
        } else if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C2CBX, false)) {
            firstCallText.setVisibility(View.VISIBLE);
        } else if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C3CBX, false)) {
            firstCallText.setVisibility(View.VISIBLE);
        }

        // The receiver is registered only after every row view has been found, since its branches
        // write to those views.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrenex.valrt.ACTION_CALL_CONNECTED");
        intentFilter.addAction("com.solrenex.valrt.ACTION_CALL_DISCONNECTED");
        intentFilter.addAction("com.solrenex.valrt.ACTION_CALL_QUEUE_COMPLETED");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(callReceiver, intentFilter);

        // The same notification id is cancelled in onDestroy.
        NotificationHelper.showNotification(AlertProgressActivity.this, getString(R.string.sending_sms_to_contact), 12005);

        // Offline, every SMS and call row is marked failed, the button reads done, and no call or
        // SMS is attempted; the location step below still runs.
        if (!DeviceUtils.isNetworkAvailable(AlertProgressActivity.this)) {
            firstSmsImage.setImageResource(R.drawable.ic_call_failed);
            firstSmsImage.setVisibility(View.VISIBLE);

            secondSmsImage.setImageResource(R.drawable.ic_call_failed);
            secondSmsImage.setVisibility(View.VISIBLE);
            thirdSmsImage.setImageResource(R.drawable.ic_call_failed);
            thirdSmsImage.setVisibility(View.VISIBLE);

            firstCallImage.setImageResource(R.drawable.ic_call_failed);
            firstCallImage.setVisibility(View.VISIBLE);

            secondCallImage.setImageResource(R.drawable.ic_call_failed);
            secondCallImage.setVisibility(View.VISIBLE);
            thirdCallImage.setImageResource(R.drawable.ic_call_failed);
            thirdCallImage.setVisibility(View.VISIBLE);

            firstCallText.setText(getString(R.string.network_error));
            secondCallText.setText(getString(R.string.network_error));
            thirdCallText.setText(getString(R.string.network_error));

            cancelAllButton.setText(getString(R.string.done_findme));

        } else {

            // The call queue is built only when at least one call checkbox is set.
            if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C1CBX, false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C2CBX, false) || getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C3CBX, false)) {

                // Created with the application context, so it does not depend on this activity's
                // window.
                callStateNotifier = new CallStateNotifier(getApplicationContext());

                // Numbers join the static pendingNumbers queue in contact order, which is the
                // order the call rows were filled above.
                if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C1CBX, false)) {

                    CallStateNotifier.pendingNumbers.add(VALRTApplication.getStringPreference(AlertProgressActivity.this, "conenumber"));
                }


                if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C2CBX, false)) {

                    CallStateNotifier.pendingNumbers.add(VALRTApplication.getStringPreference(AlertProgressActivity.this, "ctwonumber"));
                }


                if (getSharedPreferences("valertpref", MODE_PRIVATE).getBoolean(VALRTApplication.C3CBX, false)) {

                    CallStateNotifier.pendingNumbers.add(VALRTApplication.getStringPreference(AlertProgressActivity.this, "cthreenumber"));
                }

                // Requests an access token for the first queued number, or reports that the queue is done.
                CallStateNotifier notifier = callStateNotifier;
                // Only the first number is requested here; the call handlers take the queue from
                // there.
                try {
                    if (!CallStateNotifier.pendingNumbers.isEmpty()) {
                        // The network is checked again on the notifier's own context; if it is
                        // gone, status 2 is reported instead of making the request.
                        if (DeviceUtils.isNetworkAvailable(notifier.context)) {
                            CallController controller = notifier.callController;
                            String firstNumber = CallStateNotifier.pendingNumbers.get(0);
                            ConnectCallHandler responseHandler = new ConnectCallHandler(controller, firstNumber);
                            CallErrorHandler errorHandler = new CallErrorHandler(controller);
                            StringRequest tokenRequest = new StringRequest(Request.Method.GET, System.getProperty("valrt.token.url", "https://api.alerts.example/accessToken"), responseHandler, errorHandler);
                            controller.requestQueue.add(tokenRequest);
                        } else {
                            notifier.notifyStatus(2);
                        }
                    } else {
                        // An empty queue is reported as completed at once, which sets the done and
                        // completed labels through callReceiver.
                        Intent completedIntent = new Intent("com.solrenex.valrt.ACTION_CALL_QUEUE_COMPLETED");
                        notifier.context.getApplicationContext().sendBroadcast(completedIntent);
                        // The notifier is released once there is nothing left to call.
                        notifier.release();
                    }
                } catch (Exception e) {
                    // A failure in starting the call queue is recorded and does not stop the SMS
                    // below from being sent.
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // Sends the heading alert before the location step, so contacts receive it ahead of
            // any location text.
            sendAlert(null);
        }


        // The location client is built only when location is enabled and Play services are
        // available. Otherwise a single SMS says an accurate location is unavailable.
        if (DeviceUtils.isLocationEnabled(AlertProgressActivity.this) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // Builds the location API client with this activity as connection and failure listener.
            apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

            // The outcome arrives in onConnected on success or in onConnectionFailed on failure.
            apiClient.connect();
        } else {

            // Without a usable location service, the location text is replaced by the unavailable
            // notice.
            sendAlert(getString(R.string.accurate_location_unavailable));
            // This notification uses a different id from the SMS notification and is not cancelled
            // in onDestroy.
            NotificationHelper.showNotification(AlertProgressActivity.this, getString(R.string.location_disabled), 12002);
        }

    }

    /**
     * Starts high-accuracy updates as soon as the client connects, using the request set up in
     * onCreate.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    /**
     * With a resolution, the resolution intent is started with request code 9000 and no location
     * text is sent in that branch.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // Without a resolution, contacts are told at once that an accurate location is
        // unavailable.
        if (result.hasResolution()) {
            try {
                if (result.hasResolution()) {
                    this.startIntentSenderForResult(result.getResolution().getIntentSender(), 9000, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException exception) {
                // A resolution intent that cannot be sent is recorded to Crashlytics.
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
            }
        } else {
            sendAlert(getString(R.string.accurate_location_unavailable));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Sends a maps link for the first fix and then stops updates, so each alert texts at most one
     * location from this path.
     */
    @Override
    public void onLocationChanged(Location location) {

        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        // Coordinates are joined with a comma; for example, a latitude of 12.5 and a longitude of
        // -3.25 give "12.5,-3.25".
        String locationURI = latitude + "," + longitude;

        sendAlert(getString(R.string.my_estimated_location) + " http://maps.google.com/maps?q=" + locationURI);
        // Removing the updates right after sending stops further fixes from producing more texts.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    /**
     * Teardown undoes what onCreate set up: the screen flag, the device connection, the alert
     * flag, the call queue, the binding, the receiver, location updates, the siren and the SMS
     * notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The DISCONNECT command goes out only if the service binding ever completed.
        if (bluetoothService != null) {
            bluetoothService.sendCommand(bluetoothGatt, GattConstants.DISCONNECT);
        }
        VALRTApplication.alertInProgress = false;

        // Releases the call notifier if calls were queued.
        if (callStateNotifier != null) {
            callStateNotifier.release();
        }
        // Must follow the bindService call in onCreate; unbinding a connection that was never
        // bound throws.
        unbindService(serviceConnection);
        unregisterReceiver(callReceiver);

        // The location client exists only when location and Play services were both available in
        // onCreate.
        if (apiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }

        // Stopping the siren and dropping the reference ends playback when the screen closes.
        if (sirenPlayer != null) {
            sirenPlayer.stop();
            sirenPlayer = null;
        }

        DeviceUtils.cancelNotification(AlertProgressActivity.this, 12005);
    }

    /**
     * Only ever hides the no-contacts text; passing false leaves it as it is.
     */
    public void setContactsVisible(boolean visible) {
        if (visible) {
            noContactsText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Releases the call queue, finishes the activity at once, and sends DISCONNECT to the device
     * about two seconds later.
     */
    public void DisableCall(View view) {

        if (callStateNotifier != null) {
            callStateNotifier.release();
        }

        // Skipped when the service binding has not completed.
        if (bluetoothService != null) {


            // The Timer runs its task on its own background thread 2,000 ms after scheduling,
            // after finish has already been called.
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {

                    // Reads the static bluetoothGatt when the task runs, not when it was
                    // scheduled.
                    bluetoothService.sendCommand(bluetoothGatt, GattConstants.DISCONNECT);
                }

            }, 2000);
        }
        finish();
    }

    /**
     * The back key is swallowed, so it does not dismiss the alert.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
