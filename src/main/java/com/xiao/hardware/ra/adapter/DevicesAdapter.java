/*
 * Shows devices as fixed-height rows, each a quarter of the list height given at construction.
 * Short lists are padded with blank devices whose host is empty. getView draws blank rows with no
 * text or icon and marks the row whose host equals the connected device's host. setDevices and
 * setConnectionDevice both refresh the list.
 */
package com.xiao.hardware.ra.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiao.hardware.ra.R;
import com.xiao.hardware.ra.bean.RemoteDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表适配器：固定显示4行，不足以空行补齐
 */
public class DevicesAdapter extends BaseAdapter {
    private static final int ROW_COUNT = 4;//固定行数
    private final Context mContext;
    private final int mItemHeight;//行高
    private final List<RemoteDevice> mDevices = new ArrayList<>();//设备列表(含空行)
    private RemoteDevice mConnectionDevice;//当前连接设备

    public DevicesAdapter(Context context, List<RemoteDevice> devices, int listHeight) {
        mContext = context;
        // Integer division, e.g. a 402 px list gives 100 px rows and leaves 2 px unused.
        mItemHeight = listHeight / ROW_COUNT;
        fillDevices(devices);
    }

    /**
     * 设置设备列表
     */
    public void setDevices(List<RemoteDevice> devices) {
        fillDevices(devices);
        notifyDataSetChanged();
    }

    /**
     * 设置当前连接设备
     */
    public void setConnectionDevice(RemoteDevice device) {
        mConnectionDevice = device;
        notifyDataSetChanged();
    }

    /**
     * 复制列表并以空行补齐
     */
    private void fillDevices(List<RemoteDevice> devices) {
        mDevices.clear();
        // A list of four or more is kept whole, so getCount can exceed four.
        if (devices != null) mDevices.addAll(devices);
        while (mDevices.size() < ROW_COUNT) mDevices.add(new RemoteDevice("", "", ""));
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public RemoteDevice getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_devices_layout, parent, false);
        }
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
        }
        // The height is set again on every call, since a recycled view keeps whatever params it
        // had.
        params.height = mItemHeight;
        convertView.setLayoutParams(params);
        RemoteDevice device = mDevices.get(position);
        boolean blank = TextUtils.isEmpty(device.host);
        // Matching is by host only, so a new instance of the same device from a later search still
        // shows as connected.
        boolean connected = mConnectionDevice != null && device.host.equals(mConnectionDevice.host);
        ImageView select = convertView.findViewById(R.id.item_devices_select);
        // Resource 0 clears any icon left on a recycled view.
        select.setImageResource(blank ? 0 : connected ?
                R.mipmap.ic_popup_config_select_focus :
                R.mipmap.ic_popup_config_select_normal);
        ((TextView) convertView.findViewById(R.id.item_devices_name)).setText(device.name);
        ((TextView) convertView.findViewById(R.id.item_devices_address)).setText(blank ? "" : device.host + "  " + device.rtsp);
        return convertView;
    }
}
