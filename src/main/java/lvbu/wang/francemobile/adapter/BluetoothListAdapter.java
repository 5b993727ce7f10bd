/*
 * Shows a list of BluetoothInfoBean entries as rows, each with a name, an address and an RSSI
 * line. The adapter keeps the caller's list by reference and reads it on every call, so the
 * caller's changes show up on the next refresh. Each row is inflated from item_bluetooth_list only
 * when no recycled view is passed in. A ViewHolder kept in the view's tag lets reused rows skip
 * the findViewById lookups.
 */
package lvbu.wang.francemobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.BluetoothInfoBean;

public class BluetoothListAdapter extends BaseAdapter {

    private Context context;
    private List<BluetoothInfoBean> bluetoothInfoBeanList;

    public BluetoothListAdapter(Context context, List<BluetoothInfoBean> bluetoothInfoBeanList){
        this.context = context;
        this.bluetoothInfoBeanList = bluetoothInfoBeanList;
    }

    @Override
    public int getCount() {
        return bluetoothInfoBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return bluetoothInfoBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so a row's id changes whenever entries are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_bluetooth_list,null);
            holder.tv_name = view.findViewById(R.id.tv_name);
            holder.tv_address = view.findViewById(R.id.tv_address);
            holder.tv_rssi = view.findViewById(R.id.tv_rssi);
            // Saving the holder in the tag is what lets the else branch below pick up the cached
            // TextViews.
            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }
        BluetoothInfoBean bean = bluetoothInfoBeanList.get(position);
        // "".equals(...) is false for null, so the null check after it still runs. Both a null
        // name and an empty name fall back to the localized unknown-name string.
        if ("".equals(bean.getName()) || bean.getName() == null){
            holder.tv_name.setText(context.getString(R.string.bluetoothList_unKnowName));
        }else {
            holder.tv_name.setText(bean.getName());
        }
        holder.tv_address.setText(bean.getAddress());
        // For example, an RSSI of -70 gives the text "RSSI:-70db".
        holder.tv_rssi.setText("RSSI:"+bean.getRssi()+"db");
        return view;
    }

    static class ViewHolder {
        private TextView tv_name;
        private TextView tv_address;
        private TextView tv_rssi;

    }
}
