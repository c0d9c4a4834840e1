/*
 * Shows the app's version name and one list row per record in the device table, each with its
 * name, software version and serial number. onCreate does all the work once. It reads the version
 * from the package manager, then copies the table into a list of maps keyed by column name.
 * ProductInfoAdapter receives that list only when it is non-empty.
 */
package com.solrenex.valrt.activities;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.ProductInfoAdapter;
import app.db.DeviceDatabase;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class used to show the device information
 */
public class ProductInformationActivity extends AppCompatActivity {

    public ListView productListView;
    public Button backButton;
    public TextView appVersionText;
    /**
     * Created only when at least one device row exists, and null otherwise.
     */
    public ProductInfoAdapter infoAdapter;
    /**
     * One map per table row, keyed by the DEVICE_* column constants; ProductInfoAdapter receives
     * this list.
     */
    public ArrayList<HashMap<String, String>> infoItems;
    public DeviceDatabase databaseHelper;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productinformation);

        //Create the database helper
        databaseHelper = new DeviceDatabase(ProductInformationActivity.this);

        //Initialize listview and button
        productListView = (ListView) findViewById(R.id.productinfo_listview);
        backButton = (Button) findViewById(R.id.productinfo_back_button);
        appVersionText = (TextView) findViewById(R.id.productinfo_appversion_textview);
        //Stop scrolling for listview
        productListView.setScrollContainer(false);
        //Get the version number of the application
        try {
            String version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            appVersionText.setText(version);

        } catch (PackageManager.NameNotFoundException e1) {
            // If the package lookup fails, the stack trace is printed and the version text keeps
            // whatever the layout sets.
            e1.printStackTrace();
        }

        //Get the device info from database and assign to variable
        ArrayList<HashMap<String, String>> deviceList;
        // The query, the cursor close and the database close all happen under DeviceDatabase.lock.
        synchronized (DeviceDatabase.lock) {
            // The list is built in a local variable and assigned to infoItems only after the
            // synchronized block ends.
            deviceList = new ArrayList<>();
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            String[] columns = new String[]{VALRTApplication.DEVICE_NAME,
                    VALRTApplication.DEVICE_SOFTWARE_VERSION, VALRTApplication.DEVICE_SERIAL_NUMBER};
            Cursor cursor = database.query(VALRTApplication.DEVICE_TABLE, columns, null, null, null, null, null);
            // moveToFirst returns false on an empty table, so the loop is skipped and the list
            // stays empty rather than reading a row that isn't there.
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> deviceInfo = new HashMap<>();
                    deviceInfo.put(VALRTApplication.DEVICE_NAME,
                            cursor.getString(cursor.getColumnIndex(VALRTApplication.DEVICE_NAME)));
                    deviceInfo.put(VALRTApplication.DEVICE_SOFTWARE_VERSION,
                            cursor.getString(cursor.getColumnIndex(VALRTApplication.DEVICE_SOFTWARE_VERSION)));
                    deviceInfo.put(VALRTApplication.DEVICE_SERIAL_NUMBER,
                            cursor.getString(cursor.getColumnIndex(VALRTApplication.DEVICE_SERIAL_NUMBER)));
                    deviceList.add(deviceInfo);
                } while (cursor.moveToNext());
            }
            // The cursor and the database are both closed before the lock is released.
            cursor.close();
            database.close();
        }
        infoItems = deviceList;

        //Set adapter to listview only if it's > 0
        if (infoItems.size() != 0) {
            infoAdapter = new ProductInfoAdapter(ProductInformationActivity.this, infoItems);
            productListView.setAdapter(infoAdapter);
        }

        // onClick listener for back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
