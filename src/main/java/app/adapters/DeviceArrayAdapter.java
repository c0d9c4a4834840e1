/*
 * Binds a list of BluetoothDeviceInfo entries to list rows, showing each device's name and
 * hardware address. The constructor keeps the inflater and row layout, and getView fills one row
 * per position, reusing a recycled row when the list supplies one.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrenex.valrt.R;

import app.bluetooth.BluetoothDeviceInfo;

import java.util.List;

public class DeviceArrayAdapter extends ArrayAdapter<BluetoothDeviceInfo> {
    public LayoutInflater inflater;
    public int layoutResId;
    public List<BluetoothDeviceInfo> devices;

    public DeviceArrayAdapter(Context context, int resource, List<BluetoothDeviceInfo> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = resource;
        devices = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothDeviceInfo info = getItem(position);
        if(convertView==null) {
            // A new row is inflated only when no recycled view is handed in, and it is not
            // attached to the parent here.
            convertView = inflater.inflate(layoutResId, null);
        }

        TextView name_tv = (TextView)convertView.findViewById(R.id.device_name_textview);
        TextView address_tv = (TextView)convertView.findViewById(R.id.device_address_textview);

        name_tv.setText(info.name);
        // The address shown comes from the wrapped Bluetooth device object, not from a separate
        // address field.
        address_tv.setText(info.device.getAddress());
        return convertView;
    }
}
