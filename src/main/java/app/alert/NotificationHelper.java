/*
 * Posts the app's status-bar notifications. showNotification builds one from a message and an ID:
 * the ID picks the screen opened on tap, two preferences decide whether a tap opens anything and
 * whether it sounds, and the ID is also the notify ID, so a repeat call with the same ID replaces
 * the earlier notification. buildNotification instead returns a quiet, persistent notification on
 * a given channel for the caller to post. The static fields keep the builder, manager and
 * notification from the latest showNotification call and are overwritten on each call.
 */
package app.alert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.solrenex.valrt.R;
import com.solrenex.valrt.activities.AlertProgressActivity;
import com.solrenex.valrt.activities.FallDetectActivity;
import com.solrenex.valrt.activities.HomeActivity;

public class NotificationHelper {

	public static NotificationCompat.Builder mainBuilder;
	public static NotificationManager notificationManager;
	public static Notification notification;

	public static NotificationCompat.Builder alternateBuilder;
	public static Notification lastNotification;

	public static void showNotification(Context context, String message,
			int ID) {

		mainBuilder = new NotificationCompat.Builder(context);

		mainBuilder.setContentTitle(context.getString(R.string.app_name));
		mainBuilder.setSmallIcon(R.drawable.ic_launcher);
		mainBuilder.setContentText(message);
		// Long messages, for example one of 50 characters, get BigTextStyle so the whole text
		// shows when expanded; up to 42 characters the single content line is used.
		if (message.length() > 42) {
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(message);
			mainBuilder.setStyle(bigStyle);
		}
		mainBuilder.setAutoCancel(true);


		Intent intent;
		// Any ID not matched below opens HomeActivity.
		if (ID == 12001) {
			intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);// Bluetooth
		} else if (ID == 12002) {
			intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);// GPS
		} else if (ID == 12004) {
			intent = new Intent(Settings.ACTION_SETTINGS);
		} else if (ID == 12005) {
			intent = new Intent(context,
					AlertProgressActivity.class);// Alert Progress Activity
		} else if (ID == 12006) {
			intent = new Intent(context,
					FallDetectActivity.class);// Fall detect alert activity
		} else {
			intent = new Intent(context,
					HomeActivity.class);
		}

		// The opened screen can read which notification launched it from this extra.
		intent.putExtra("notification_id",
				ID);
		// NEW_TASK is needed because the context may not be an Activity; SINGLE_TOP reuses an
		// instance already on top rather than stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The time-based request code makes each call's PendingIntent distinct in practice, so
		// FLAG_UPDATE_CURRENT does not swap the extras of another notification still showing.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				(int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		SharedPreferences prefs = context.getSharedPreferences(
				"valertpref", Context.MODE_PRIVATE);
		// Until this preference is true the notification has no content intent, so a tap opens
		// nothing.
		if (prefs.getBoolean("congratulation", false)) {
			mainBuilder.setContentIntent(pendingIntent);
		}

		notification = mainBuilder.build();

		// No sound
		notification.defaults = 0; // silent

		// Sound is the default; it stays silent only when "phonesilentcbx" is true.
		if (!prefs.getBoolean("phonesilentcbx", false)) {
			notification.defaults = Notification.DEFAULT_SOUND;
		}

		// OR-ed in so the flags the builder already set, such as auto-cancel, are kept.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(ID,
				notification);

	}

	/**
	 * Unlike showNotification, it does not auto-cancel, uses minimum priority and the given
	 * channel, always targets HomeActivity, and is not posted here; the same "congratulation"
	 * preference gates the tap action.
	 */
	public static Notification buildNotification(Context pContext,
			String pChannelID, String pNotificationText) {
		@SuppressWarnings("deprecation")
		Notification.Builder lBuilder = new Notification.Builder(pContext)
				.setContentTitle(pContext.getString(R.string.app_name))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText(pNotificationText).setAutoCancel(false)
				.setChannelId(pChannelID).setPriority(Notification.PRIORITY_MIN);
		if (pNotificationText.length() > 42) {
			Notification.BigTextStyle lStyle = new Notification.BigTextStyle();
			lStyle.bigText(pNotificationText);
			lBuilder.setStyle(lStyle);
		}
		Intent lIntent = new Intent(pContext, HomeActivity.class);
		lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent lPendingIntent = PendingIntent.getActivity(pContext,
				(int) System.currentTimeMillis(), lIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		SharedPreferences prefs = pContext.getSharedPreferences(
				"valertpref", Context.MODE_PRIVATE);
		if (prefs.getBoolean("congratulation", false)) {
			lBuilder.setContentIntent(lPendingIntent);
		}
		return lBuilder.build();
	}

}
