/*
 * Builds a list screen from the stored history log. onCreate reads every row from DeviceDatabase,
 * splits each row into a time and a message, and binds the pairs to the row layout through a
 * SimpleAdapter. The back button only finishes the screen.
 */
package com.solrenex.valrt.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DeviceDatabase;

import com.solrenex.valrt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the history log that the app writes through DeviceDatabase.addHistoryLog, newest first,
 * each entry with its time and message.
 */
public class HistoryLogActivity extends AppCompatActivity {

    public ListView historyListView;
    public Button backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_log);
        historyListView = (ListView) findViewById(R.id.history_listview);
        // The empty-view text shows in place of the list whenever the adapter holds no rows.
        historyListView.setEmptyView(findViewById(R.id.history_empty_textview));
        backButton = (Button) findViewById(R.id.history_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each row is "time,message"; the time holds no comma, so the first comma splits them.
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        for (String log : new DeviceDatabase(this).getHistoryLogs()) {
            int comma = log.indexOf(',');
            HashMap<String, String> item = new HashMap<String, String>();
            // For a row "t1,a,b" the comma index is 2, which gives the time "t1" and the message
            // "a,b". Commas after the first stay in the message.
            item.put("time", log.substring(0, comma));
            item.put("message", log.substring(comma + 1));
            items.add(item);
        }
        // The key array and the view id array pair by position: "time" fills the time text view
        // and "message" fills the message text view.
        historyListView.setAdapter(new SimpleAdapter(this, items, R.layout.listitem_history_log,
                new String[]{"time", "message"},
                new int[]{R.id.history_time_textview, R.id.history_message_textview}));
    }
}
