/*
 * Lists device product details, namely name, serial number and software version, one row per
 * device map, using a view holder to avoid repeated view lookups on recycled rows.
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

public class ProductInfoAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<HashMap<String, String>> devices;
    public LayoutInflater inflater;

    public ProductInfoAdapter(Context c, ArrayList<HashMap<String, String>> c_devices) {
        this.context = c;
        this.devices = c_devices;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() { return devices.size(); }

    @Override
    public Object getItem(int i) { return devices.get(i); }

    /**
     * The position doubles as the item id.
     */
    @Override
    public long getItemId(int i) { return i; }

    @Override
    public View getView(int pos, View conv, ViewGroup parent) {
        ProductInfoViewHolder holder;
        // A new row is inflated and its three text views cached in a holder tag; a recycled row
        // gets its holder back from the tag.
        if(conv==null) {
            conv = inflater.inflate(R.layout.listitem_product_information, null);
            holder = new ProductInfoViewHolder();
            holder.nameView = (TextView)conv.findViewById(R.id.productinfo_devicename_textview);
            holder.serialNumberView = (TextView)conv.findViewById(R.id.productinfo_serialnumber_textview);
            holder.softwareVersionView = (TextView)conv.findViewById(R.id.productinfo_softwareversion_textview);
            conv.setTag(holder);
        }
        else {
            holder = (ProductInfoViewHolder)conv.getTag();
        }

        // The values are read from the map by the application's key constants, so a missing key
        // leaves that text view showing the value null yields.
        holder.nameView.setText(devices.get(pos).get(VALRTApplication.DEVICE_NAME));
        holder.serialNumberView.setText(devices.get(pos).get(VALRTApplication.DEVICE_SERIAL_NUMBER));
        holder.softwareVersionView.setText(devices.get(pos).get(VALRTApplication.DEVICE_SOFTWARE_VERSION));
        return conv;
    }

    public static class ProductInfoViewHolder {
        public TextView nameView, serialNumberView, softwareVersionView;
    }

}
