/*
 * Shows paired devices as list rows with name, address and a localized connection status, using a
 * view holder so that recycled rows skip the view lookups. Each row's data comes from a map keyed
 * by the application's device constants.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrenex.valrt.R;
import com.solrenex.valrt.VALRTApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class PairedDeviceAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<HashMap<String, String>> devices;
    public LayoutInflater inflater;
    /**
     * Kept as a field across getView calls, so a row whose status matches none of the three known
     * values keeps the text set for the previous row drawn.
     */
    public String statusText;

    public PairedDeviceAdapter(Context c, ArrayList<HashMap<String, String>> c_devices) {
        this.context = c;
        this.devices = c_devices;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() { return devices.size(); }

    @Override
    public Object getItem(int i) { return devices.get(i); }

    /**
     * The position doubles as the item id, so ids are not stable if the list is reordered.
     */
    @Override
    public long getItemId(int i) { return i; }

    @Override
    public View getView(int pos, View conv, ViewGroup parent) {
        PairedDeviceViewHolder holder;
        // Only a freshly inflated row gets its views looked up and stored in a holder tag; a
        // recycled row reads the holder back from its tag.
        if(conv==null) {
            conv = inflater.inflate(R.layout.listitem_paired_device, null);
            holder = new PairedDeviceViewHolder();
            holder.nameView = (TextView)conv.findViewById(R.id.device_name_textview);
            holder.addressView = (TextView)conv.findViewById(R.id.device_address_textview);
            holder.statusView = (TextView)conv.findViewById(R.id.device_status_textview);
            conv.setTag(holder);
        }
        else {
            holder = (PairedDeviceViewHolder)conv.getTag();
        }

        // The status is matched case-insensitively against the connecting, connected and
        // not-connected constants and turned into the matching string resource.
        if(devices.get(pos).get(VALRTApplication.DEVICE_STATUS).equalsIgnoreCase(VALRTApplication.STATUS_CONNECTING)) {
            statusText = context.getString(R.string.connecting);
        }
        else if(devices.get(pos).get(VALRTApplication.DEVICE_STATUS).equalsIgnoreCase(VALRTApplication.STATUS_CONNECTED)) {
            statusText = context.getString(R.string.connected);
        }
        else if(devices.get(pos).get(VALRTApplication.DEVICE_STATUS).equalsIgnoreCase(VALRTApplication.STATUS_NOT_CONNECTED)) {
            statusText = context.getString(R.string.notconnected);
        }

        holder.nameView.setText(devices.get(pos).get(VALRTApplication.DEVICE_NAME));
        holder.addressView.setText(devices.get(pos).get(VALRTApplication.DEVICE_ADDRESS));
        holder.statusView.setText(statusText);
        return conv;
    }

    public static class PairedDeviceViewHolder {
        public TextView nameView, addressView, statusView;
    }

}
