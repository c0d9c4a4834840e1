package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * SQLite helper for the "valert.db" file at schema version 1; every per-device read and write
 * finds rows by device_address.
 */
public class DeviceDatabase extends SQLiteOpenHelper {

	public static DeviceDatabase instance = null;
	public static Object lock = new Object();

	public DeviceDatabase(Context context) {
		super(context, "valert.db", null, 1);
	}

	/**
	 * Hands out one shared helper per process; synchronized so two threads calling first cannot
	 * each create a helper.
	 */
	public synchronized static DeviceDatabase getInstance(Context applicationContext) {
		if (instance == null)
			instance = new DeviceDatabase(applicationContext);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is declared without a type, so it is not an alias of ROWID and gets no value unless
		// an insert supplies one.
		db.execSQL("CREATE TABLE "
				+ "device_table"
				+ "("
				+ "_id"
				+ ","
				+ "device_address"
				+ " TEXT,"
				+ "device_name"
				+ " TEXT,"
				+ "device_status"
				+ " TEXT,"
				+ "battery_status"
				+ " TEXT,"
				+ "falldetection_status"
				+ " TEXT,"
				+ "device_software_version"
				+ " TEXT,"
				+ "device_serial_number"
				+ " TEXT"
				+ ")");
		
		//history log table
		db.execSQL("CREATE TABLE "
				+ "history_log"
				+ "("
				+ "history_log_status"
				+ " TEXT"
				+ ")");

	}



	/**
	 * Nothing is migrated here; a version above 1 would leave the existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	
	
	/**
	 * Delete the device from the table
	 */
	public void deleteDevice(String deviceAddress) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("DELETE FROM "
					+ "device_table"
					+ " WHERE "
					+ "device_address"
					+ "=?", new Object[] { deviceAddress });
			db.close();
		}
	}

	/**
	 * Get all device address from the table
	 */
	public List<String> getDeviceAddresses() {
		synchronized (lock) {
			List<String> addressList = new ArrayList<String>();
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = null;
			try {
				// Any failure while reading is swallowed, and the addresses collected up to that
				// point, possibly none, are returned.
				cursor = db.query("device_table",
						new String[] { "device_address" }, null,
						null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						addressList.add(cursor.getString(cursor
								.getColumnIndex("device_address")));
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {

			}
			db.close();
			return addressList;
		}
	}

	/**
	 * Get the battery status of specified device address
	 */
	public String getBatteryStatus(String deviceAddress) {
		synchronized (lock) {
			String batteryStatus = null;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query("device_table",
					new String[] { "battery_status" },
					"device_address" + "= ?",
					new String[] { deviceAddress }, null, null, null);
			// If several rows share the address, the loop keeps the last row's value; null when no
			// row matches or the column is null.
			if (cursor.moveToFirst()) {
				do {
					batteryStatus = cursor.getString(cursor
							.getColumnIndex("battery_status"));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return batteryStatus;
		}
	}

	/**
	 * Get the bluetooth device advertised name of specified device address
	 */
	public String getDeviceName(String deviceAddress) {
		synchronized (lock) {
			String deviceName = null;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query("device_table",
					new String[] { "device_name" },
					"device_address" + "= ?",
					new String[] { deviceAddress }, null, null, null);
			// Same last-match rule as getBatteryStatus: null when the address is absent.
			if (cursor.moveToFirst()) {
				do {
					deviceName = cursor.getString(cursor
							.getColumnIndex("device_name"));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return deviceName;
		}
	}

	/**
	 * Get serial number of the device from sqlite table based on the bluetooth
	 * device mac address
	 */
	public synchronized String getDeviceSerialNumber(String deviceAddress) {
		// Holds both this helper's monitor and lock; the other methods take only lock, so lock
		// alone orders them against each other.
		synchronized (lock) {
			String serialNumber = null;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query("device_table",
					new String[] { "device_serial_number" },
					"device_address" + "= ?",
					new String[] { deviceAddress }, null, null, null);
			// Same last-match rule as getBatteryStatus.
			if (cursor.moveToFirst()) {
				do {
					serialNumber = cursor.getString(cursor
							.getColumnIndex("device_serial_number"));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return serialNumber;
		}
	}

	/**
	 * Get the fall detection sensitivity status of specific device based on the
	 * device address
	 */
	public String getFallDetectionStatus(String deviceAddress) {
		synchronized (lock) {
			String fallDetectionStatus = null;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query("device_table",
					new String[] { "falldetection_status" },
					"device_address" + "= ?",
					new String[] { deviceAddress }, null, null, null);
			// Same last-match rule as getBatteryStatus.
			if (cursor.moveToFirst()) {
				do {
					fallDetectionStatus = cursor.getString(cursor
							.getColumnIndex("falldetection_status"));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return fallDetectionStatus;
		}
	}

	/**
	 * Get the information of all devices whose status is "2" from the sqlite
	 * database table
	 */
	public ArrayList<HashMap<String, String>> getAllDevices() {
		synchronized (lock) {
			ArrayList<HashMap<String, String>> deviceList = new ArrayList<HashMap<String, String>>();
			SQLiteDatabase db = this.getWritableDatabase();
			// Status is stored as text, so only rows whose device_status is exactly "2" are
			// returned; after resetDeviceStatus none match until setDeviceStatus sets "2" again.
			Cursor cursor = db
					.query("device_table", new String[] {
							"device_address",
							"device_name",
							"device_status",
							"battery_status",
							"falldetection_status" },
							"device_status" + "=?",
							new String[] { "2" }, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					// Keys are the column names; a null column gives a null value in the map.
					HashMap<String, String> row = new HashMap<String, String>();
					row.put("device_address",
							cursor.getString(cursor
									.getColumnIndex("device_address")));
					row.put("device_name",
							cursor.getString(cursor
									.getColumnIndex("device_name")));
					row.put("device_status",
							cursor.getString(cursor
									.getColumnIndex("device_status")));
					row.put("battery_status",
							cursor.getString(cursor
									.getColumnIndex("battery_status")));
					row.put("falldetection_status",
							cursor.getString(cursor
									.getColumnIndex("falldetection_status")));
					deviceList.add(row);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return deviceList;
		}
	}

	/**
	 * Get the count of devices from sqlite database
	 */
	public int getDeviceCount() {
		synchronized (lock) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query("device_table",
					new String[] { "_id" }, null, null, null, null, null);
			int i = cursor.getCount();
			cursor.close();
			db.close();
			return i;
		}
	}

	/**
	 * Update the device advertised name based on the bluetooth device address
	 */
	public int updateDeviceName(String deviceAddress, String deviceName) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("device_name", deviceName);
			// updating row
			int rowsUpdated = db.update("device_table", values,
					"device_address" + " = ?",
					new String[] { deviceAddress });

			db.close();
			// 0 when no device has this address.
			return rowsUpdated;
		}
	}

	/**
	 * Reset the status of all devices to "0"
	 */
	public void resetDeviceStatus() {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			// No where clause, so every device row is set to "0".
			values.put("device_status", "0");
			// updating all rows
			db.update("device_table", values, null, null);
			db.close();
		}
	}

	/**
	 * Update the device connectivity status based on the device address
	 */
	public void setDeviceStatus(String deviceAddress, String status) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("device_status", status);
			try {
				// Any exception is swallowed, so callers get no signal when the update fails.
				db.update("device_table", values, "device_address"
						+ " = ?", new String[] { deviceAddress });
				db.close();
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Update the fall detection sensitivity value based on the device address
	 */
	public void setFallDetectionStatus(String deviceAddress, String status) {
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("falldetection_status", status);
			db.update("device_table", values, "device_address" + " = ?",
					new String[] { deviceAddress });
			db.close();

		}
	}

	/**
	 * Given the count of device name from the sqlite table based on the
	 * advertised name
	 */
	public int countDevicesByName(String name) {
		synchronized (lock) {
			SQLiteDatabase db = this.getReadableDatabase();
			// SQLite's = compares case-sensitively here, so "Tag" and "tag" are counted apart.
			Cursor cursor = db.query("device_table", new String[] { "_id" },
					"device_name" + "=?", new String[] { name }, null, null, null);
			int i = cursor.getCount();
			cursor.close();
			db.close();
			return i;
		}
	}
	
	
	/**
	 * Add the history
	 */
	public void addHistoryLog(String log_msg) {
		
		
		// Taken before the lock, so it records the call time in the device's locale and time zone.
		String timeStamp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.getDefault()).format(new Date());
		
		/**  Save the Log message into the sqlite history table.
		 - First record is the Timestamp.
		 - Second one is the log message.**/
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			// The timestamp holds no comma, so the first comma separates it from the message,
			// which may itself contain commas.
			values.put("history_log_status", timeStamp + "," + log_msg);
			db.insert("history_log", null, values);
			db.close();
		}
		
		// remove the records if it holds more than 100.
		synchronized (lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT * " + " FROM "
					+ "history_log", null);
			int rowCount = cursor.getCount();
			if(rowCount > 100)
			{
				// Truncate the table.
				String deleteQuery = "DELETE FROM history_log WHERE ROWID NOT IN(SELECT ROWID FROM history_log ORDER BY ROWID DESC LIMIT 100)";	
				// With 101 rows, only the row with the lowest ROWID, the oldest insert, is
				// deleted.
				db.execSQL(deleteQuery);
			}
			
			cursor.close();
			db.close();
		}
					
	}


	/**
	 * Get the history log rows, newest first, each as "timestamp,message".
	 */
	public List<String> getHistoryLogs() {
		synchronized (lock) {
			List<String> logs = new ArrayList<String>();
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query("history_log", new String[] { "history_log_status" },
					null, null, null, null, "ROWID DESC");
			while (cursor.moveToNext()) {
				logs.add(cursor.getString(0));
			}
			cursor.close();
			db.close();
			return logs;
		}
	}

}
