/*
 * Shows a cylinder device's settings in three lists. It reads them from the device over a GATT
 * connection, lets the user edit the read-write ones and write them back, and can order a reset to
 * defaults followed by a reread. Every row draws from m_settings, a map from UUID string to
 * setting, and m_characteristics maps the same keys to the connected characteristics; each adapter
 * lists UUIDs into m_settings in display order. enterSettingsFragment with a device creates a
 * client whose state listener, on connection, registers read, write and notification listeners and
 * queues reads; each callback is posted to the UI thread, updates m_settings and refreshes a list,
 * and the progress dialog closes once m_busySettings, the UUIDs still awaiting an answer, is
 * empty. setParentActivity must run before onCreateView, whose adapters take their inflater from
 * the activity, and onCreateView must run before any connection callback, since it fills
 * m_settings and creates the busy and invalid lists.
 */
package com.brirerex.cylinderble;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirerex.ble.BLEManager;
import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnClientStateListener;
import com.brirerex.ble.client.OnNotificationListener;
import com.brirerex.ble.client.OnReadListener;
import com.brirerex.ble.client.OnWriteListener;
import com.brirerex.cylinderble.model.CylinderBLEGattAttributes;
import com.brirerex.cylinderble.model.CylinderBLESetting;
import com.brirerex.cylinderble.model.CylinderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SettingsFragment extends Fragment {

    /**
     * Device of the current connection, compared by reference in enterSettingsFragment so that
     * entering again with the same device object keeps the existing client; set back to null on
     * disconnection and in leaveSettingsFragment.
     */
    private BluetoothDevice m_device;
    /**
     * Client for m_device; every read, write, listener registration and RSSI switch goes through
     * it.
     */
    private GATTClient m_client;
    /**
     * Set only by the CylinderInfo overload of enterSettingsFragment, which fills the rows without
     * any connection.
     */
    private CylinderInfo m_info;

    /**
     * These four services are looked up only once the state listener sees STATE_CONNECTED, and the
     * characteristics below are taken from them.
     */
    private BluetoothGattService m_configurationService;
    private BluetoothGattService m_monitoringService;
    private BluetoothGattService m_batteryService;
    private BluetoothGattService m_genericAccessService;
    /**
     * Null until the first connection; the reset button checks for null and does nothing before
     * then.
     */
    private BluetoothGattCharacteristic m_resetCharacteristic;

    /**
     * Last state handled by the state listener, so the connect and disconnect work runs once per
     * transition rather than on every callback.
     */
    private GATTClient.ConnectionState m_currState;

    /**
     * Filled on connection with the same string keys as m_settings and cleared on disconnection
     * and in leaveSettingsFragment; the configure listener treats an empty map as having no
     * connection.
     */
    private HashMap<String, BluetoothGattCharacteristic> m_characteristics =
            new HashMap<String, BluetoothGattCharacteristic>();

    private Button m_configureBtn;
    private ImageButton m_advancedBtn;
    private Button m_advConfigureBtn;
    private Button m_resetDefaultBtn;

    /**
     * Only one of these two layouts is visible at a time; switchSettingsPanel swaps them and keeps
     * m_inAdvanced in step.
     */
    private LinearLayout m_advancedSettingsLayout;
    private LinearLayout m_basicSettingsLayout;

    /**
     * Each list view has a UUID list and an adapter; the adapter holds the same list object, so
     * UUIDs added to the list show up after notifyDataSetChanged.
     */
    private ListView m_deviceSettingsList;
    private SettingsListAdapter m_deviceSettingsListAdapter;
    private List<String> m_deviceSettings;
    private ListView m_watchChargingSettingsList;
    private SettingsListAdapter m_watchChargingSettingsListAdapter;
    private List<String> m_watchChargingSettings;
    private ListView m_advancedSettingsList;
    private SettingsListAdapter m_advancedSettingsListAdapter;
    private List<String> m_advancedSettings;

    private TextView m_deviceSettingsTitle;
    private TextView m_watchChargingSettingsTitle;
    private TextView m_advancedSettingsTitle;

    /**
     * UUIDs whose last read or write failed; a failure adds the UUID and a later success removes
     * it, and a non-empty list at the end of a load or save shows an error toast.
     */
    private List<String> m_invalidSettings;

    /**
     * UUIDs with a read or write still pending; a UUID is added before its request is sent,
     * removed when its callback arrives, and the dialog is dismissed when the list is empty.
     */
    private List<String> m_busySettings;
    /**
     * True from the start of a load or a reset reread until the dialog is dismissed, so the read
     * and state callbacks dismiss it only once.
     */
    private boolean m_loading;
    /**
     * A new dialog is built each time one is shown, so a dismiss always acts on the most recently
     * shown one.
     */
    private ProgressDialog m_progressDialog;
    private boolean m_inAdvanced;

    /**
     * Model of every row, keyed by UUID string; it also holds the description-only entries and the
     * signal-quality entry, which have no characteristic in m_characteristics.
     */
    private HashMap<String, CylinderBLESetting> m_settings = new HashMap<String, CylinderBLESetting>();

    /**
     * Used for runOnUiThread, resources and the inflater; must be set before onCreateView because
     * the adapter constructor calls getLayoutInflater on it.
     */
    CylinderBLEActivity m_parentActivity;

    /**
     * Receives the connection state together with an RSSI value; state changes drive setup and
     * teardown, and every call updates the signal-quality row.
     */
    private OnClientStateListener m_clientStateListener = new OnClientStateListener() {

        public void onClientStateChanged(GATTClient.ConnectionState newState, int rssi) {
            // Repeated calls with the same state skip this block and only run the RSSI update
            // below.
            if (m_currState != newState){
                if (newState == GATTClient.ConnectionState.STATE_CONNECTED) {
                    // On connection the services are fetched first, because each characteristic
                    // below is looked up from its service.
                    m_configurationService =
                            m_client.getService(UUID.fromString(CylinderBLEGattAttributes.CYLINDER_CONFIG_SERVICE));
                    m_monitoringService =
                            m_client.getService(UUID.fromString(CylinderBLEGattAttributes.CYLINDER_MONITOR_SERVICE));
                    m_batteryService =
                            m_client.getService(UUID.fromString(CylinderBLEGattAttributes.BATTERY_MONITOR_SERVICE));
                    m_genericAccessService =
                            m_client.getService(UUID.fromString(CylinderBLEGattAttributes.GENERIC_ACCESS_SERVICE));
                    // Each characteristic is stored under its UUID string constant, while the loop
                    // below looks settings up with chr.getUuid().toString(); UUID.toString gives
                    // lowercase hex, so these constants must be in that form for the lookup to
                    // find a setting.
                    m_characteristics.put(CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME,
                            m_genericAccessService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME)));
                    m_characteristics.put(CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY,
                            m_batteryService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY)));
                    m_characteristics.put(CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS,
                            m_monitoringService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS)));
                    m_characteristics.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS,
                            m_configurationService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS)));
                    m_characteristics.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS,
                            m_configurationService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS)));
                    m_characteristics.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO,
                            m_configurationService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO)));
                    m_characteristics.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE,
                            m_configurationService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE)));
                    m_characteristics.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC,
                            m_configurationService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC)));
                    m_characteristics.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH,
                            m_configurationService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH)));

                    //Access codes: 0 read-only, 1 read-only with notifications, 2 read-write.
                    for (BluetoothGattCharacteristic chr : m_characteristics.values()) {
                        // The access code selects the listeners below; for example an ACC_RW
                        // characteristic gets a write listener, a read listener, a busy entry and
                        // a read, and an ACC_RN one gets a read listener, a busy entry, a read and
                        // notifications.
                        int access = m_settings.get(chr.getUuid().toString()).getAccess();
                        if (access == CylinderBLESetting.ACC_RW) {
                            //Register a write listener to watch all writes.
                            m_client.registerWriteListener(chr, null, m_writeListener);
                        }
                        // The UUID enters the busy list before its read is requested, so the
                        // dialog cannot close until every queued read has answered through
                        // m_readListener.
                        if ((access == CylinderBLESetting.ACC_RO) ||
                                (access == CylinderBLESetting.ACC_RN) ||
                                (access == CylinderBLESetting.ACC_RW)) {
                            //Register a read listener to watch all reads.
                            m_client.registerReadListener(chr, null, m_readListener);
                            //Stack all tentative readings to be sure that the readings are done before stopping the loading message.
                            m_busySettings.add(chr.getUuid().toString());
                            //Order a read of the characteristic.
                            m_client.refreshGATTCharacteristic(chr);
                        }
                        // Only ACC_RN characteristics get notifications, and
                        // m_notificationListener acts only on the battery and status ones.
                        if (access == CylinderBLESetting.ACC_RN) {
                            //Register a notification listener to watch all incoming notifications.
                            m_client.registerNotificationListener(chr, true, m_notificationListener);
                        }
                    }
                    //The reset characteristic will be used only on action, so not stored in the list.
                    m_resetCharacteristic =
                            m_configurationService.getCharacteristic(UUID.fromString(CylinderBLEGattAttributes.CONFIG_CHAR_WO_RESET_DEFAULT));
                    // The reset characteristic gets its own write listener, so a completed reset
                    // write starts the reread instead of the save bookkeeping in m_writeListener.
                    m_client.registerWriteListener(m_resetCharacteristic, null, m_resetDefaultListener);

                }
                else if (newState == GATTClient.ConnectionState.STATE_DISCONNECTED) {
                    //All listeners are unregistered
                    for (BluetoothGattCharacteristic chr : m_characteristics.values()) {
                        // On disconnection each characteristic's listeners are unregistered by
                        // passing null, following the same access-code rules used on connection.
                        m_client.registerReadListener(chr, null, null);
                        int access = m_settings.get(chr.getUuid().toString()).getAccess();
                        if (access == CylinderBLESetting.ACC_RW) {
                            m_client.registerWriteListener(chr, null, null);
                        }
                        if ((access == CylinderBLESetting.ACC_RO) ||
                                (access == CylinderBLESetting.ACC_RN) ||
                                (access == CylinderBLESetting.ACC_RW)) {
                            m_client.registerReadListener(chr, null, null);
                        }
                        if (access == CylinderBLESetting.ACC_RN) {
                            m_client.registerNotificationListener(chr, false, null);
                        }
                    }
                    // Cleared so the configure button returns early until a new connection fills
                    // the map again.
                    m_characteristics.clear();
                    // Unregisters the reset listener too, so no reread can start from this
                    // connection.
                    m_client.registerWriteListener(m_resetCharacteristic, null, null);

                    //Stops the GATTClient, so one can scan for other devices and connect to the GATTServer again.
                    m_client.stop();
                    // With m_device null, entering again with the same device passes the reference
                    // check and creates a new client.
                    m_device = null;

                    // Toasts and the fragment switch are posted to the UI thread because this
                    // callback is not guaranteed to run on it.
                    m_parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Stops the session as the device is no longer connected, and re-display the cylinder list.
                            Toast toast = Toast.makeText(m_parentActivity,
                                    m_parentActivity.getResources().getString(R.string.disconnect_msg),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            m_parentActivity.showCylinderListFragment();
                        }
                    });
                }
                // Recorded only after the transition was handled, so a repeated state does nothing
                // above.
                m_currState = newState;
            }
            // Runs on every callback, connected or not, so the signal-quality row follows each
            // RSSI value.
            m_parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //read RSSI
                    m_settings.get(CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL)
                            .setValue(rssi);
                    // Only the visible row is rewritten instead of notifying the whole adapter.
                    refreshSettingsListValue(CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL);
                    //Stop the activity indicator and finish the settings reads when all reads are received. Otherwise only the current read is received.
                    if (m_busySettings.contains(CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL)) {
                        m_busySettings.remove(CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL);
                    }
                    // The dialog is dismissed only while loading is flagged, so later callbacks
                    // with an empty busy list do nothing here, and only once connected: before
                    // that no read is queued yet.
                    if (m_loading && (m_busySettings.size() == 0) &&
                            (newState == GATTClient.ConnectionState.STATE_CONNECTED)) {
                        m_loading = false;
                        m_progressDialog.dismiss();
                    }
                }
            });
        }

        public void onMTUChanged(boolean status, int mtu) {
        }
    };

    /**
     * Notifications arrive for ACC_RN characteristics; only battery and status values are copied
     * into their settings, and any other notification is ignored.
     */
    private OnNotificationListener m_notificationListener = new OnNotificationListener() {

        @Override
        public void onNotificationReceived(final BluetoothGattCharacteristic characteristic) {
            m_parentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if ((characteristic.getUuid().equals(UUID.fromString(CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY))) ||
                            (characteristic.getUuid().equals(UUID.fromString(CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS)))) {
                        // The raw characteristic bytes are handed to the setting, which produces
                        // the text shown in the row.
                        m_settings.get(characteristic.getUuid().toString()).setValue(characteristic.getValue());
                        //Refresh the list box value after a notification is received.
                        refreshSettingsListValue(characteristic.getUuid().toString());
                    }
                }
            });
        }
    };

    /**
     * Answers both the reads queued on connection and the rereads after a reset; each answer
     * updates the model, the invalid list and the busy list.
     */
    private OnReadListener m_readListener = new OnReadListener() {

        @Override
        public void onReadCompleted(final BluetoothGattCharacteristic characteristic,
                                    final BluetoothGattDescriptor descriptor,
                                    final int status) {
            m_parentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A callback without a characteristic skips all per-UUID bookkeeping but still
                    // reaches the dismiss check below.
                    if (characteristic != null) {
                        String uuid = characteristic.getUuid().toString();
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            //The read was successfully done. Displays the new value in the settings view list.
                            if (m_settings.containsKey(uuid)) {
                                // Each UUID belongs to one list, so only that list's adapter is
                                // notified, which rebinds all its rows from m_settings.
                                m_settings.get(uuid).setValue(characteristic.getValue());
                                if (m_deviceSettings.contains(uuid)) {
                                    m_deviceSettingsListAdapter.notifyDataSetChanged();
                                } else if (m_watchChargingSettings.contains(uuid)) {
                                    m_watchChargingSettingsListAdapter.notifyDataSetChanged();
                                } else if (m_advancedSettings.contains(uuid)) {
                                    m_advancedSettingsListAdapter.notifyDataSetChanged();
                                }
                            }
                            //The read was successfully done. If in error before, the setting can be removed of the invalid list.
                            if (m_invalidSettings.contains(uuid)) {
                                m_invalidSettings.remove(uuid);
                            }
                        } else {
                            //The reading was not successful. The setting is added to the invalid settings list for further processing.
                            m_invalidSettings.add(characteristic.getUuid().toString());
                        }
                        //Remove the uuid from the busy list to resolve the loading indicator
                        if (m_busySettings.contains(uuid)) {
                            m_busySettings.remove(uuid);
                        }
                    }
                    // Example: with three reads pending the first two callbacks leave two and then
                    // one entry, and the third empties the list, clears m_loading, dismisses the
                    // dialog and shows "Read Error" if any read failed.
                    if ((m_loading) && (m_busySettings.size() <= 0)) {
                        m_loading = false;
                        m_progressDialog.dismiss();
                        if (m_invalidSettings.size() > 0) {
                            Toast toast = Toast.makeText(m_parentActivity,
                                    "Read Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            });
        }
    };

    /**
     * Answers the saves sent by the configure buttons, updating the invalid and busy lists before
     * a final check.
     */
    private OnWriteListener m_writeListener = new OnWriteListener() {
        @Override
        public void onWriteCompleted(final BluetoothGattCharacteristic characteristic,
                                     final BluetoothGattDescriptor descriptor,
                                     final int status) {
            m_parentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (characteristic != null) {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            //The setting could not be saved. It is added to the invalid settings list.
                            m_invalidSettings.add(characteristic.getUuid().toString());
                        } else {
                            //The setting was saved. If it was in the invalid settings list, it is removed.
                            if (m_invalidSettings.contains(characteristic.getUuid().toString())) {
                                m_invalidSettings.remove(characteristic.getUuid().toString());
                            }
                        }
                        // Removed whether the write succeeded or failed, so a failed write does
                        // not keep the dialog open.
                        m_busySettings.remove(characteristic.getUuid().toString());
                        //The persistent value is overwritten with the valid value without checking
                        //that the value of the setting was actually stored.
                        m_settings.get(characteristic.getUuid().toString()).setPersist(true);
                    }
                    // Unlike the read listener this does not test m_loading, because the configure
                    // listener shows the dialog without setting it.
                    if (m_busySettings.size() <= 0) {
                        m_progressDialog.dismiss();
                        //The error list is treated here.
                        if (m_invalidSettings.size() > 0) {
                            Toast toast = Toast.makeText(m_parentActivity,
                                    "Write Error", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            });

        }
    };

    /**
     * Acts only on a successful write of the reset characteristic, then rereads every read-write
     * setting to show the values the device now holds.
     */
    private OnWriteListener m_resetDefaultListener = new OnWriteListener() {
        @Override
        public void onWriteCompleted(final BluetoothGattCharacteristic characteristic,
                                     final BluetoothGattDescriptor descriptor,
                                     final int status) {
            // A failed reset write or any other characteristic is ignored here, so no dialog is
            // shown and nothing is reread.
            if ((characteristic != null) && (characteristic.getUuid().equals(m_resetCharacteristic.getUuid())) &&
                    (status == BluetoothGatt.GATT_SUCCESS)) {
                m_parentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        //We set the loading sequence to show progress
                        m_loading = true;
                        m_progressDialog = CustomProgressDialog.constructDialog(m_parentActivity);
                        m_progressDialog.show();
                        // Each ACC_RW setting's UUID must be a key in m_characteristics, because
                        // that characteristic is the one refreshed.
                        for (CylinderBLESetting setting : m_settings.values()) {
                            //Send refresh commands for all settings to read the new factory default values

                            if (setting.getAccess() == CylinderBLESetting.ACC_RW) {
                                //Set persist to false
                                setting.setPersist(false);
                                //Push the uuid to the busy list, this way we will wait for all settings to be read before having the loading sequence dismissed.
                                m_busySettings.add(setting.getUUID());
                                //Refresh the setting characteristic
                                m_client.refreshGATTCharacteristic(m_characteristics.get(setting.getUUID()));
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Shared by both configure buttons; it copies each read-write setting's current value, edited
     * or not, into its characteristic and saves it.
     */
    private View.OnClickListener m_configurePressedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing to write before a connection gave the characteristics, or in the preview.
            if (m_characteristics.isEmpty()) {
                return;
            }
            // The dialog stays up until m_writeListener has removed every UUID queued below from
            // the busy list.
            m_progressDialog = CustomProgressDialog.constructDialog(m_parentActivity);
            m_progressDialog.show();
            for (CylinderBLESetting setting : m_settings.values()) {
                //Send save to all characteristics that can be saved...
                if (setting.getAccess() == CylinderBLESetting.ACC_RW) {
                    //Set persist to false
                    setting.setPersist(false);
                    //Push the uuid to the busy list, if this list is not empty, the loading and persist status are not dismissed yet.
                    m_busySettings.add(setting.getUUID());
                    //Set Characteristic Value from currentValue
                    m_characteristics.get(setting.getUUID()).setValue(setting.getValue());
                    //Save the characteristic
                    m_client.saveGATTCharacteristic(m_characteristics.get(setting.getUUID()));
                }
            }
        }
    };

    /**
     * Builds the views, the three UUID lists with their adapters, and the settings model, whose
     * entries later callbacks look up without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        m_configureBtn = (Button) view.findViewById(R.id.configure_button);
        // Writes only after a connection, since the listener returns early while m_characteristics
        // is empty.
        m_configureBtn.setOnClickListener(m_configurePressedListener);
        m_advancedBtn = (ImageButton) view.findViewById(R.id.adv_settings_button);
        m_advancedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Button to switch to the other panel.
                switchSettingsPanel();
            }
        });
        m_advConfigureBtn = (Button) view.findViewById(R.id.adv_configure_button);
        //The two configuration buttons send the same signal
        m_advConfigureBtn.setOnClickListener(m_configurePressedListener);

        m_resetDefaultBtn = (Button) view.findViewById(R.id.reset_button);
        m_resetDefaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Sends the reset characteristic command, once a connection gave it.
                if (m_resetCharacteristic == null) {
                    return;
                }
                // Writes the one-byte value 1; the device's answer arrives in
                // m_resetDefaultListener, which starts the reread.
                m_resetCharacteristic.setValue(new byte[]{1});
                m_client.saveGATTCharacteristic(m_resetCharacteristic);
            }
        });


        m_basicSettingsLayout = (LinearLayout) view.findViewById(R.id.basic_settings_layout);
        // The basic panel starts visible and the advanced one gone, which matches m_inAdvanced
        // being false for switchSettingsPanel.
        m_inAdvanced = false;
        m_advancedSettingsLayout = (LinearLayout) view.findViewById(R.id.advanced_settings_layout);
        m_advancedSettingsLayout.setVisibility(View.GONE);

        m_deviceSettingsList = (ListView) view.findViewById(R.id.device_settings_list);
        // The list is created as an ArrayList because the adapter constructor casts it to one and
        // keeps the same object.
        m_deviceSettings = new ArrayList<String>();
        m_deviceSettingsListAdapter = new SettingsListAdapter(m_deviceSettings);
        m_deviceSettingsList.setAdapter(m_deviceSettingsListAdapter);

        m_watchChargingSettingsList = (ListView) view.findViewById(R.id.watch_charging_settings_list);
        m_watchChargingSettings = new ArrayList<String>();
        m_watchChargingSettingsListAdapter = new SettingsListAdapter(m_watchChargingSettings);
        m_watchChargingSettingsList.setAdapter(m_watchChargingSettingsListAdapter);

        m_advancedSettingsList = (ListView) view.findViewById(R.id.advanced_settings_list);
        m_advancedSettings = new ArrayList<String>();
        m_advancedSettingsListAdapter = new SettingsListAdapter(m_advancedSettings);
        m_advancedSettingsList.setAdapter(m_advancedSettingsListAdapter);

        // Created here because the state and read listeners use both lists, so a connection
        // callback before onCreateView would find them null.
        m_busySettings = new ArrayList<String>();
        m_invalidSettings = new ArrayList<String>();

        //-------------------------------------------------------
        //Device information
        m_settings.put(CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME,
                new CylinderBLESetting(CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME,
                        getResources().getString(R.string.name),
                        ""));
        m_settings.put(CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY,
                new CylinderBLESetting(CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY,
                        getResources().getString(R.string.batt_remain_months),
                        ""));
        m_settings.put(CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS,
                new CylinderBLESetting(CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS,
                        getResources().getString(R.string.state),
                        ""));
        m_settings.put(CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL,
                new CylinderBLESetting(CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL,
                        getResources().getString(R.string.conn_sig_qual),
                        ""));
        // The order of these adds is the order of the rows in the device list.
        m_deviceSettings.add(CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME);
        m_deviceSettings.add(CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY);
        m_deviceSettings.add(CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS);
        m_deviceSettings.add(CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL);
        //-------------------------------------------------------
        //Common Configuration
        m_settings.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS,
                new CylinderBLESetting(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS,
                        getResources().getString(R.string.clockwise_turns),
                        ""));
        m_settings.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS,
                new CylinderBLESetting(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS,
                        getResources().getString(R.string.counterclockwise_turns),
                        ""));
        m_settings.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO,
                new CylinderBLESetting(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO,
                        getResources().getString(R.string.cycle_timeout),
                        ""));
        m_watchChargingSettings.add(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS);
        m_watchChargingSettings.add(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS);
        m_watchChargingSettings.add(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO);
        //Description-only entries shown above the advanced settings;
        //no listeners are registered for them.
        m_settings.put(CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_TRQ,
                new CylinderBLESetting(CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_TRQ,
                        "",
                        getResources().getString(R.string.motor_torque_desc)));
        m_settings.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE,
                new CylinderBLESetting(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE,
                        getResources().getString(R.string.motor_torque),
                        ""));
        m_settings.put(CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_PRTC,
                new CylinderBLESetting(CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_PRTC,
                        "",
                        getResources().getString(R.string.motor_protection_desc)));
        m_settings.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC,
                new CylinderBLESetting(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC,
                        getResources().getString(R.string.motor_protection),
                        ""));
        m_settings.put(CylinderBLEGattAttributes.DESC_CHAR_RO_DTCT_THRS,
                new CylinderBLESetting(CylinderBLEGattAttributes.DESC_CHAR_RO_DTCT_THRS,
                        "",
                        getResources().getString(R.string.detection_threshold_desc)));
        m_settings.put(CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH,
                new CylinderBLESetting(CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH,
                        getResources().getString(R.string.detection_threshold),
                        ""));
        // Each description entry is placed just before the setting it describes, so the advanced
        // list alternates description and value rows.
        m_advancedSettings.add(CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_TRQ);
        m_advancedSettings.add(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE);
        m_advancedSettings.add(CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_PRTC);
        m_advancedSettings.add(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC);
        m_advancedSettings.add(CylinderBLEGattAttributes.DESC_CHAR_RO_DTCT_THRS);
        m_advancedSettings.add(CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH);

        m_deviceSettingsTitle = (TextView) view.findViewById(R.id.devices_settings_title);
        m_watchChargingSettingsTitle = (TextView) view.findViewById(R.id.watch_charging_settings_title);
        m_advancedSettingsTitle = (TextView) view.findViewById(R.id.advanced_settings_title);

        //We sets the typeface for all the text on the fragment.
        m_deviceSettingsTitle.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
        m_watchChargingSettingsTitle.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
        m_advancedSettingsTitle.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
        m_configureBtn.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
        m_advConfigureBtn.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
        m_resetDefaultBtn.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);

        return view;
    }

    /**
     * Must be called before onCreateView, since the adapters built there take their inflater from
     * this activity.
     */
    public void setParentActivity(CylinderBLEActivity activity) {
        m_parentActivity = activity;
    }

    /**
     * A different device object starts a new session: the loading flag, a dialog and a new client;
     * the same object again does nothing beyond setting the activity.
     */
    public void enterSettingsFragment(CylinderBLEActivity activity, BluetoothDevice device) {
        setParentActivity(activity);

        if (m_device != device) {
            m_device = device;
            //Shows the activity indicator
            m_loading = true;

            m_parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_progressDialog = CustomProgressDialog.constructDialog(m_parentActivity);
                    m_progressDialog.show();
                }
            });
            //Creates a GATT Client to manage the BLE connection
            m_client = BLEManager.getInstance().createClientForDevice(device, m_clientStateListener);
            //Enable the RSSI updates
            m_client.enableRSSIUpdate(true, Globals.RSSI_UPDATE_INTVL);
        }
    }

    /**
     * Fills every row from the given info and fixed values without any connection, and closes the
     * dialog after a delay instead of after reads.
     */
    public void enterSettingsFragment(CylinderBLEActivity activity, CylinderInfo info) {
        setParentActivity(activity);

        m_loading = true;

        m_info = info;

        m_parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_progressDialog = CustomProgressDialog.constructDialog(m_parentActivity);
                m_progressDialog.show();
                // Only the name and battery level come from the info; the other values are fixed
                // literals.
                m_settings.get(CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME).setValueString(m_info.getName());
                m_settings.get(CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY).setValue(m_info.getBatteryLevel());
                m_settings.get(CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS).setValue(7);
                m_settings.get(CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL).setValue(-30);
                m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS).setValueString("200");
                m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS).setValueString("200");
                m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO).setValueString("240");
                m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE).setValueString("100");
                m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC).setValueString("1000");
                m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH).setValueString("1000");
                // All three adapters are notified because the values span every list.
                m_advancedSettingsListAdapter.notifyDataSetChanged();
                m_watchChargingSettingsListAdapter.notifyDataSetChanged();
                m_deviceSettingsListAdapter.notifyDataSetChanged();
                //Simulates a loading time with delay
                Handler testLoadingHandler = new Handler();
                testLoadingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_loading = false;
                        m_progressDialog.dismiss();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Does nothing without a client; otherwise unregisters every listener, stops RSSI updates and
     * stops the client.
     */
    public void leaveSettingsFragment() {
        if (m_client != null) {
            //Cancel RSSI reading
            m_client.enableRSSIUpdate(false, 0);
            for (BluetoothGattCharacteristic chr : m_characteristics.values()) {
                int access = m_settings.get(chr.getUuid().toString()).getAccess();
                // Access codes other than these three unregister nothing.
                switch (access) {
                    case CylinderBLESetting.ACC_RN:
                        m_client.registerReadListener(chr, null, null);
                        m_client.registerNotificationListener(chr, false, null);
                        break;
                    case CylinderBLESetting.ACC_RO:
                        m_client.registerReadListener(chr, null, null);
                        break;
                    case CylinderBLESetting.ACC_RW:
                        m_client.registerReadListener(chr, null, null);
                        m_client.registerWriteListener(chr, null, null);
                        break;
                }
            }
            // Cleared like on a disconnection, once every listener is unregistered.
            m_characteristics.clear();
            //Unregister the callback
            m_client.registerClientStateListener(null);
            //Stops the GATT Client activity
            m_client.stop();
            // Entering again with the same device makes a new client.
            m_device = null;
        }
    }

    /**
     * Lets a caller know whether the advanced panel is showing, and so whether switchSettingsPanel
     * would return to the basic one.
     */
    public boolean isInAdvanced() {
        return m_inAdvanced;
    }

    /**
     * Swaps the two panels and flips m_inAdvanced; the advanced button is INVISIBLE rather than
     * GONE on the advanced panel, so it keeps its space in the layout.
     */
    public void switchSettingsPanel() {
        if (m_inAdvanced) {
            m_advancedSettingsLayout.setVisibility(View.GONE);
            m_basicSettingsLayout.setVisibility(View.VISIBLE);
            m_advancedBtn.setVisibility(View.VISIBLE);
        } else {
            m_advancedSettingsLayout.setVisibility(View.VISIBLE);
            m_basicSettingsLayout.setVisibility(View.GONE);
            m_advancedBtn.setVisibility(View.INVISIBLE);
        }
        m_inAdvanced = !m_inAdvanced;
    }

    /**
     * Rewrites only the visible row of one setting, so the value changes without notifying the
     * adapter.
     */
    private void refreshSettingsListValue(String settingUUID) {
        int idx = 0;
        // If the UUID is in none of the three lists, lastPos stays -1 and the loop below does not
        // run.
        int lastPos = -1;
        //This procedure only updates the values actually displayed, instead of changing the full array.
        ListView listView = m_deviceSettingsList;
        if (m_deviceSettings.contains(settingUUID)) {
            idx = m_deviceSettingsList.getFirstVisiblePosition();
            lastPos = m_deviceSettingsList.getLastVisiblePosition();
            listView = m_deviceSettingsList;
        } else if (m_advancedSettings.contains(settingUUID)) {
            idx = m_advancedSettingsList.getFirstVisiblePosition();
            lastPos = m_advancedSettingsList.getLastVisiblePosition();
            listView = m_advancedSettingsList;
        } else if (m_watchChargingSettings.contains(settingUUID)) {
            idx = m_watchChargingSettingsList.getFirstVisiblePosition();
            lastPos = m_watchChargingSettingsList.getLastVisiblePosition();
            listView = m_watchChargingSettingsList;
        }

        for (int i = idx; i <= lastPos; i++) {
            // getItemAtPosition returns the adapter's getItem, which maps the position through its
            // UUID list to the setting in m_settings.
            CylinderBLESetting elem = (CylinderBLESetting) listView.getItemAtPosition(i);
            CylinderBLESetting target = m_settings.get(settingUUID);
            if (target.equals(elem)) {
                // ListView children are only the visible rows, so the child index is the position
                // minus the first visible one; example: first visible 2, match at 4, child 2.
                View v = listView.getChildAt(i - idx);

                // A missing child ends the search, as the row is then not on screen.
                if (v == null)
                    break;

                TextView tv = (TextView) v.findViewById(R.id.settingsvalue);

                // Read-only rows have a settingsvalue view and read-write rows an edit field, so
                // the lookup that succeeds tells which kind of row this is.
                if (tv != null) {
                    // Read-Only Element
                    tv.setText(m_settings.get(settingUUID).getValueString());
                } else {
                    // Read-Write Element
                    EditText et = (EditText) v.findViewById(R.id.settingseditvalue);
                    // Setting the edit text fires the row's text watcher, which stores the same
                    // string back into the setting.
                    et.setText(m_settings.get(settingUUID).getValueString());
                }
                //The UUID has been found and corrected. Let's stop the search here.
                break;
            }
        }
    }

    /**
     * Reapplies the localized names and descriptions from resources, then notifies every adapter
     * so getView rebinds all visible rows.
     */
    public void forceRedrawLists() {
        m_settings.get(CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME).setName(getResources().getString(R.string.name));
        m_settings.get(CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY).setName(getResources().getString(R.string.batt_remain_months));
        m_settings.get(CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS).setName(getResources().getString(R.string.state));
        m_settings.get(CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL).setName(getResources().getString(R.string.conn_sig_qual));
        m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS).setName(getResources().getString(R.string.clockwise_turns));
        m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS).setName(getResources().getString(R.string.counterclockwise_turns));
        m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO).setName(getResources().getString(R.string.cycle_timeout));

        // Description entries get setDesc because their text is shown by the description layout,
        // while value rows show their name.
        m_settings.get(CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_TRQ).setDesc(getResources().getString(R.string.motor_torque_desc));
        m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE).setName(getResources().getString(R.string.motor_torque));
        m_settings.get(CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_PRTC).setDesc(getResources().getString(R.string.motor_protection_desc));
        m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC).setName(getResources().getString(R.string.motor_protection));
        m_settings.get(CylinderBLEGattAttributes.DESC_CHAR_RO_DTCT_THRS).setDesc(getResources().getString(R.string.detection_threshold_desc));
        m_settings.get(CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH).setName(getResources().getString(R.string.detection_threshold));

        m_advancedSettingsListAdapter.notifyDataSetChanged();
        m_watchChargingSettingsListAdapter.notifyDataSetChanged();
        m_deviceSettingsListAdapter.notifyDataSetChanged();
    }


    /**
     * After the rows, the button captions and list titles are reloaded from resources as well.
     */
    public void updateLang() {

        forceRedrawLists();

        m_configureBtn.setText(getResources().getString(R.string.configure));
        m_advConfigureBtn.setText(getResources().getString(R.string.configure));
        m_resetDefaultBtn.setText(getResources().getString(R.string.reset_factory_default));
        m_deviceSettingsTitle.setText(getResources().getString(R.string.devices_settings));
        m_watchChargingSettingsTitle.setText(getResources().getString(R.string.watch_charging_settings));
        m_advancedSettingsTitle.setText(getResources().getString(R.string.advanced_settings));
    }


    /**
     * Caches one row's views; only the fields used by that row's layout are non-null, and getView
     * binds only those.
     */
    protected static class SettingsListViewHolder {
        protected TextView settingsdesc;
        protected TextView settingsname;
        protected TextView settingsvalue;
        protected EditText settingseditvalue;
        // The setting the row was made for: a row is reused only for it
        protected String uuid;
    }

    /**
     * Maps a list of UUIDs onto rows, reading each row's data from m_settings.
     */
    private class SettingsListAdapter extends BaseAdapter {

        private ArrayList<String> m_settingsUUIDList;
        private LayoutInflater m_inflator;

        public SettingsListAdapter(List<String> settingsUUID) {
            super();
            // Keeps the caller's list itself, so later adds to it change what getCount and getItem
            // return.
            m_settingsUUIDList = (ArrayList<String>) settingsUUID;
            // Needs m_parentActivity already set when the adapter is built in onCreateView.
            m_inflator = m_parentActivity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return m_settingsUUIDList.size();
        }

        @Override
        public CylinderBLESetting getItem(int position) {
            // Goes from position to UUID to setting, so a UUID missing from m_settings would give
            // a null item.
            return m_settings.get(m_settingsUUIDList.get(position));
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id.
            return i;
        }

        /**
         * Returns a row for the setting at this position, building a new one unless the offered
         * view was made for the same setting.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final SettingsListViewHolder viewHolder;
            // An existing view made for this setting is reused; else the view is inflated from XML
            final CylinderBLESetting item = m_settings.get(m_settingsUUIDList.get(position));
            // A row made for another setting may have another layout, field set-up and watcher
            if (view == null || !item.getUUID().equals(((SettingsListViewHolder) view.getTag()).uuid)) {
                viewHolder = new SettingsListViewHolder();
                viewHolder.uuid = item.getUUID();
                // Any UUID not named in the cases below falls to default, which shares the
                // description layout with the three description entries.
                switch (item.getUUID()) {
                    case CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_TRQ:
                    case CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_PRTC:
                    case CylinderBLEGattAttributes.DESC_CHAR_RO_DTCT_THRS:
                    default:
                        view = m_inflator.inflate(R.layout.settings_desc_list_item, viewGroup, false);
                        viewHolder.settingsdesc = (TextView) view.findViewById(R.id.settingsdesc);
                        viewHolder.settingsname = null;
                        viewHolder.settingsvalue = null;
                        viewHolder.settingseditvalue = null;
                        viewHolder.settingsdesc.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
                        break;
                    case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO:
                    case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE:
                    case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC:
                    case CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH:
                    case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS:
                    case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS:
                    case CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME:
                        view = m_inflator.inflate(R.layout.settings_rw_list_item, viewGroup, false);
                        viewHolder.settingsdesc = null;
                        viewHolder.settingsname = (TextView) view.findViewById(R.id.settingsname);
                        viewHolder.settingsvalue = null;
                        viewHolder.settingseditvalue = (EditText) view.findViewById(R.id.settingseditvalue);
                        viewHolder.settingsname.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
                        viewHolder.settingseditvalue.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
                        viewHolder.settingseditvalue.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        // The device name takes text of up to 20 characters forced to upper case;
                        // the other editable settings take digits only, at most 4, so the largest
                        // entry is 9999.
                        if (item.getUUID().equals(CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME)) {
                            viewHolder.settingseditvalue.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            viewHolder.settingseditvalue.setEms(15);
                            InputFilter[] FilterArray = new InputFilter[2];
                            FilterArray[0] = new InputFilter.LengthFilter(20);
                            FilterArray[1] = new InputFilter.AllCaps();
                            viewHolder.settingseditvalue.setFilters(FilterArray);
                        } else {
                            viewHolder.settingseditvalue.setInputType(InputType.TYPE_CLASS_NUMBER);
                            viewHolder.settingseditvalue.setEms(5);
                            InputFilter[] FilterArray = new InputFilter[1];
                            FilterArray[0] = new InputFilter.LengthFilter(4);
                            viewHolder.settingseditvalue.setFilters(FilterArray);
                        }
                        // Watched once the field is set up: setting its input type sets its empty text
                        // again, which the watcher would store into the setting.
                        viewHolder.settingseditvalue.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                //When the value changed, the value is temporarily set in the array to refresh the display.
                                //This does not write the actual value to the Cylinder.
                                item.setValueString(s.toString());
                            }
                        });
                        // Tapping anywhere on the row focuses the edit field, shows the keyboard
                        // and puts the cursor after the last character.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //If the row is clicked, we move the focus to the edittext field, and we move the cursor to the end.
                                final SettingsListViewHolder holder = (SettingsListViewHolder) v.getTag();
                                holder.settingseditvalue.requestFocus();
                                InputMethodManager imm = (InputMethodManager) m_parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(holder.settingseditvalue, InputMethodManager.SHOW_IMPLICIT);
                                holder.settingseditvalue.setSelection(holder.settingseditvalue.getText().length());
                            }
                        });
                        break;
                    case CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL:
                    case CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS:
                        // Signal quality and status share one read-only layout, and the battery
                        // row uses another.
                        view = m_inflator.inflate(R.layout.settings_ro_green_list_item, viewGroup, false);
                        viewHolder.settingsdesc = null;
                        viewHolder.settingsname = (TextView) view.findViewById(R.id.settingsname);
                        viewHolder.settingsvalue = (TextView) view.findViewById(R.id.settingsvalue);
                        viewHolder.settingseditvalue = null;
                        viewHolder.settingsname.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
                        viewHolder.settingsvalue.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
                        break;
                    case CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY:
                        view = m_inflator.inflate(R.layout.settings_ro_white_list_item, viewGroup, false);
                        viewHolder.settingsdesc = null;
                        viewHolder.settingsname = (TextView) view.findViewById(R.id.settingsname);
                        viewHolder.settingsvalue = (TextView) view.findViewById(R.id.settingsvalue);
                        viewHolder.settingseditvalue = null;
                        viewHolder.settingsname.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
                        viewHolder.settingsvalue.setTypeface(Globals.ROCKETSCRIPT_TYPEFACE);
                        break;
                }
                // The tag holds the holder and its UUID, which the reuse check at the top of
                // getView reads.
                view.setTag(viewHolder);
            } else {
                viewHolder = (SettingsListViewHolder) view.getTag();
            }

            // Every call rebinds all the texts from the item, so notifyDataSetChanged alone
            // refreshes the values, names and descriptions.
            if (viewHolder.settingsdesc != null) {
                viewHolder.settingsdesc.setText(item.getDesc());
            }

            if (viewHolder.settingsname != null) {
                viewHolder.settingsname.setText(item.getName());
            }

            if (viewHolder.settingsvalue != null) {
                viewHolder.settingsvalue.setText(item.getValueString());
            }
            if (viewHolder.settingseditvalue != null) {
                // Fires the row's text watcher, which writes the same string back into the item,
                // so rebinding does not change the setting.
                viewHolder.settingseditvalue.setText(item.getValueString());
            }
            return view;
        }
    }
}
