/*
 * Shows scanned cylinders in two lists, one for configured devices and one for devices not yet
 * configured, and passes a tapped device to the parent activity so it can open the settings view.
 * The activity must call setParentActivity before the view is created, because each adapter takes
 * its layout inflater from that activity. Discovery callbacks add entries through
 * displayDiscoveredDevice. When a scan ends, removeUnexistingElementsFromLists drops entries not
 * seen again since the previous diff, and resetCylinderLists empties both lists. All three return
 * without effect until onCreateView has built the adapters, which then outlive later view
 * rebuilds.
 */
package com.brirerex.cylinderble;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirerex.cylinderble.model.CylinderInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Cylinders list fragment
 * 
 */
public class CylinderListFragment extends Fragment {

    /**
     * Parent activity
     */
    CylinderBLEActivity m_parentActivity;
    /**
     * Configured devices list view
     */
    ListView m_configuredDevicesListView;
    /**
     * Configured devices adapter
     */
    ScanListAdapter m_configuredScanListAdapter;
    /**
     * Not configured devices list view
     */
    ListView m_notConfiguredDevicesListView;
    /**
     * Not configured devices adapter
     */
    ScanListAdapter m_notConfiguredScanListAdapter;
    
    /**
     * Title of the configured devices list
     */
    TextView m_confListViewTitle;
    /**
     * Title of the not configured devices list
     */
    TextView m_notConfListViewTitle;
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cylinder_list_fragment, container, false);

        /* UI init. */
        m_configuredDevicesListView = (ListView)view.findViewById(R.id.conf_listview);
        m_notConfiguredDevicesListView = (ListView)view.findViewById(R.id.unconf_listview);        
        m_confListViewTitle = (TextView)view.findViewById(R.id.conf_listview_title);
        m_notConfListViewTitle = (TextView)view.findViewById(R.id.unconf_listview_title);

        // Adapters are built only the first time the view is created. On a rebuild, such as coming
        // back from settings, the existing adapters and their lists are attached to the new list
        // views and notified so the rows are drawn again.
        if (m_configuredScanListAdapter == null) {
            m_configuredScanListAdapter = new ScanListAdapter(true);
            m_configuredDevicesListView.setAdapter(m_configuredScanListAdapter);
        }
        else {
            m_configuredDevicesListView.setAdapter(m_configuredScanListAdapter);
            m_configuredScanListAdapter.notifyDataSetChanged();
        }
        if (m_notConfiguredScanListAdapter == null) {
            m_notConfiguredScanListAdapter = new ScanListAdapter(false);
            m_notConfiguredDevicesListView.setAdapter(m_notConfiguredScanListAdapter);
        }
        else {
            m_notConfiguredDevicesListView.setAdapter(m_notConfiguredScanListAdapter);
            m_notConfiguredScanListAdapter.notifyDataSetChanged();
        }        
        m_configuredDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position indexes the adapter's current list, the same list that getCount and
                // getView read, so the device matches the tapped row.
                final BluetoothDevice device = m_configuredScanListAdapter.getDevice(position);

                // enter settings panel
                m_parentActivity.showSettingsFragment(device);
            }
        });
        
        m_notConfiguredDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                final BluetoothDevice device = m_notConfiguredScanListAdapter.getDevice(position);

                // enter settings panel
                m_parentActivity.showSettingsFragment(device);
            }
        });
        
        m_confListViewTitle.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
        m_notConfListViewTitle.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
    
        return view;
    }    

    public void setParentActivity(CylinderBLEActivity parentActivity) {
        m_parentActivity = parentActivity;
    }

    /**
     * The activity calls this when a scan stops or is interrupted. Each adapter keeps only the
     * devices reported again since its last diff, then its view refreshes.
     */
    public void removeUnexistingElementsFromLists() {
        if(m_configuredScanListAdapter == null || m_notConfiguredScanListAdapter == null)
            return;
        
        m_configuredScanListAdapter.diffDevices();
        m_configuredScanListAdapter.notifyDataSetChanged();
        
        m_notConfiguredScanListAdapter.diffDevices();
        m_notConfiguredScanListAdapter.notifyDataSetChanged();
    }    
    
    /**
     * Both lists of each adapter are cleared, so entries from earlier scans don't carry over when
     * the list view is shown again.
     */
    public void resetCylinderLists() {
        if(m_configuredScanListAdapter == null || m_notConfiguredScanListAdapter == null)
            return;
        
        m_configuredScanListAdapter.clear();
        m_configuredScanListAdapter.notifyDataSetChanged();
        
        m_notConfiguredScanListAdapter.clear();
        m_notConfiguredScanListAdapter.notifyDataSetChanged();
    }
    
   /**
    * Add a discovered cylinder to the configured or not configured list
    * @param cInfo discovered cylinder information
    */
    public void displayDiscoveredDevice(final CylinderInfo cInfo) {
        if (m_notConfiguredScanListAdapter == null ||
            m_configuredScanListAdapter == null) {
            return;
        }

        // Each call sends the cylinder to exactly one adapter, chosen by isConfigured.
        if (cInfo.isConfigured()) {
            m_configuredScanListAdapter.addDevice(cInfo);
            m_configuredScanListAdapter.notifyDataSetChanged();
        }
        else {
            m_notConfiguredScanListAdapter.addDevice(cInfo);
            m_notConfiguredScanListAdapter.notifyDataSetChanged();
        }
    }
    
    
    /**
    * This class provides support for the ScanList View
    *
    */
    private class ScanListAdapter extends BaseAdapter {
        /**
         * m_currInfoList is what the list shows. m_newInfoList collects the devices reported
         * during the current scan and is emptied by each diffDevices.
         */
        private ArrayList<CylinderInfo> m_currInfoList, m_newInfoList;
        private LayoutInflater m_inflator;
        private boolean m_configured;

        public ScanListAdapter(boolean configured) {
            m_configured = configured;
            m_currInfoList = new ArrayList<CylinderInfo>();
            m_newInfoList = new ArrayList<CylinderInfo>();
            // m_parentActivity must already be set here, or this line throws.
            m_inflator = m_parentActivity.getLayoutInflater();
        }

        /**
         * Add a given device in the current and newly discovered lists.
         * @param cInfo new device
         */
        public void addDevice(CylinderInfo cInfo) {
            // An entry already present by equals is not added again, so a device reported several
            // times in one scan appears once in each list.
            if(!m_currInfoList.contains(cInfo)) {
                m_currInfoList.add(cInfo);
            }
            if(!m_newInfoList.contains(cInfo)) {
                m_newInfoList.add(cInfo);
            }
        }               

        /**
         * Diff current list vs newly discovered devices
         */
        public void diffDevices() {
            // Matching here is by address, not by equals. For example, current [A, B, C] and new
            // [A, C] leave current as [A, C]. If nothing was reported during the scan, the new
            // list is empty and every entry is removed.
            boolean found = false;
            CylinderInfo nci;
            // The walk goes from the end so that removing index i never shifts the entries still
            // to be visited.
            for(int i = m_currInfoList.size() - 1; i >= 0 ; i--) {
                found = false;
                for(Iterator<CylinderInfo> it = m_newInfoList.iterator(); it.hasNext() && !found;)
                {
                    nci = it.next();
                    if(nci.getAddress().equals(m_currInfoList.get(i).getAddress())) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    m_currInfoList.remove(i);
                }
            }
            // Emptying the new list makes the next diff judge only devices reported after this
            // point.
            m_newInfoList.clear();
        }
        
        /**
         * Get BluetoothDevice at position
         * @param position
         * @return BluetoothDevice object
         */
        public BluetoothDevice getDevice(int position) {
            // An index outside the current list throws IndexOutOfBoundsException.
            return m_currInfoList.get(position).getDevice();
        }

        /**
         * Clear list
         */
        public void clear() {
            m_currInfoList.clear();
            m_newInfoList.clear();
        }

        @Override
        public int getCount() {
            // The list view sizes itself from the current list only. Devices seen since the last
            // diff are already in it, because addDevice puts them in both lists.
            return m_currInfoList.size();
        }

        @Override
        public CylinderInfo getItem(int i) {
            return m_currInfoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ScanListViewHolder holder;
            // General ListView optimization code.
            if (view == null) {
                // A row view is inflated and its child views are looked up only when none is
                // recycled. Recycled rows reuse the holder stored in the tag.
                view = m_inflator.inflate(R.layout.scan_list_item, viewGroup, false);
                holder = new ScanListViewHolder();
                holder.ble_device_name = (TextView) view.findViewById(R.id.bledevicename);                
                holder.ble_device_battery = (TextView) view.findViewById(R.id.bledevicebattery);
                holder.ble_device_battery_img = (ImageView) view.findViewById(R.id.bledevicebatteryimage);
                holder.ble_device_name.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
                holder.ble_device_battery.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
                view.setTag(holder);
            }
            else {
                holder = (ScanListViewHolder) view.getTag();
            }
            
            CylinderInfo item = m_currInfoList.get(i);
            String name = null;
            if(m_configured) {
                name = item.getName().toUpperCase();
            }
            else {
                // suffix built from the last three address bytes
                String[] addr_bytes = item.getAddress().split(":");
                // The three hex bytes are read as one number and cut to three decimal digits. For
                // example, "AA:BB:CC:12:34:56" gives 0x123456 = 1193046, then 046, so the name
                // ends in " 046". The address must have at least six colon-separated parts.
                int ext = Integer.parseInt(addr_bytes[3]+addr_bytes[4]+addr_bytes[5], 16);
                ext %= 1000;
                name = item.getName().toUpperCase()+" "+String.format("%03d", ext);
            }
            holder.ble_device_name.setText(name);
            
            int battery = item.getBatteryLevel();
            holder.ble_device_battery.setText(battery+"%");
            
            // Level bands: above 95 shows batt_100, 81 to 95 shows batt_80, 61 to 80 batt_60, 41
            // to 60 batt_40, 21 to 40 batt_20. Anything 20 or lower, including negative values,
            // shows batt_0. For example, 81 picks batt_80, while 80 picks batt_60.
            if (battery > 95) {
                holder.ble_device_battery_img.setBackgroundResource(R.drawable.batt_100);
            } else if (battery > 80) {
                holder.ble_device_battery_img.setBackgroundResource(R.drawable.batt_80);
            } else if (battery > 60) {
                holder.ble_device_battery_img.setBackgroundResource(R.drawable.batt_60);
            } else if (battery > 40) {
                holder.ble_device_battery_img.setBackgroundResource(R.drawable.batt_40);
            } else if (battery > 20) {
                holder.ble_device_battery_img.setBackgroundResource(R.drawable.batt_20);
            } else {
                holder.ble_device_battery_img.setBackgroundResource(R.drawable.batt_0);
            }            
            
            return view;
        }
    }

    /**
     * Holds the child views of one inflated row so that getView doesn't look them up on every
     * bind.
     */
    protected static class ScanListViewHolder {
        protected TextView ble_device_name;
        protected TextView ble_device_battery;
        protected ImageView ble_device_battery_img;
    }

	/**
	 * The activity calls this after it changes the locale. The titles are read again from
	 * resources, which now resolve through the updated configuration. The title views must exist,
	 * so it only works after onCreateView.
	 */
	public void updateLang()
	{
	    m_confListViewTitle.setText(getResources().getString(R.string.configured_devices));
	    m_notConfListViewTitle.setText(getResources().getString(R.string.not_configured_devices));
	}
  
}
