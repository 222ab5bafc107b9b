package com.brirerex.cylinderble;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.brirerex.ble.BLEManager;
import com.brirerex.ble.scan.DeviceDiscoveryListener;
import com.brirerex.cylinderble.model.CylinderInfo;
import com.brirerex.utils.Logger;

import java.util.Locale;

/**
 * Main application activity
 */
public class CylinderBLEActivity extends Activity implements AdapterView.OnItemSelectedListener{
    
    /**
     * Request code of the Bluetooth activation intent
     */
    private static final int REQUEST_BT_ENABLE = 2846;
    
    /**
     * Request code of the location permission request
     */
    private static final int REQUEST_LOCATION = 2847;
    
    /**
     * Cylinders list fragment
     */
    private CylinderListFragment m_cylinderListFragment;
    
    /**
     * Settings fragment
     */
    private SettingsFragment m_settingsFragment;
    
    /**
     * Splash Screen fragment
     */
    private SplashFragment m_splashFragment;
    
    /**
     * Reference to the current displayed fragment
     */
    private Fragment m_currentFragment;
    
    /**
     * Indicate if activity is running in splash screen
     */
    private boolean m_inSplashScreen;
    
    /**
     * Indicate if activity is initialized
     */
    private boolean m_initialized;
    
    /**
     * Bluetooth Manager object
     */
    private BLEManager m_bleMngr;
    
    /**
     * Periodic scan launcher
     */
    private Handler m_periodicScanHandler;
    
    /**
     * Current displayed language indicator
     */
    int m_selectedLanguage;
    /**
     * Spinner for cylinderlist view
     */
    Spinner m_cylinderListLangSpinner;
    /**
     * Spinner for settings view
     */
    Spinner m_settingsLangSpinner;
    
    /**
     * DrawablesId's of the language selector
     */
    int[] m_langSpinnerResources =  {
    		R.drawable.flag_uk,
    		R.drawable.flag_fr,
    };
    
    /**
     * Object that defines how to configure the BLE scanner
     */
    Runnable m_scanLauncherRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pass scans for BLE_SCAN_PERIOD (10000 ms) with the cylinder UUID filter. A
            // false return means the scanner is busy, so this runnable reposts itself after
            // TIME_RETRY_SCAN (1000 ms) until a launch succeeds.
            if(!m_bleMngr.initBLEScan(Globals.getCylinderUUIDFilters(), Globals.BLE_SCAN_PERIOD)) {
                // Scanner is busy. Retry later
                m_periodicScanHandler.postDelayed(m_scanLauncherRunnable, Globals.TIME_RETRY_SCAN);
            }
        }
    };
    
    /**
     * Listener that defines callbacks from BLE scanner
     */
    DeviceDiscoveryListener m_scanListener = new DeviceDiscoveryListener() {

        // This is the normal end of a pass. Devices not seen during the pass are pruned, then the
        // next pass is scheduled TIME_BETWEEN_TWO_SCANS (1000 ms) later. This repost is what keeps
        // scanning periodic.
        @Override
        public void onScanStopped() {
            // List adapters are only changed on the UI thread, so scanner callbacks hand their
            // work over through runOnUiThread.
            runOnUiThread(new Runnable() {

                public void run() {
                    m_cylinderListFragment.removeUnexistingElementsFromLists();
                }
            });
            m_periodicScanHandler.postDelayed(m_scanLauncherRunnable, Globals.TIME_BETWEEN_TWO_SCANS);
        }

        /**
         * Callback on one device discovered.
         * Add it on corresponding discovered cylinders list and informs UI to be updated.
         */
        public void onDeviceDiscovered(final BluetoothDevice device, final int RSSI,
                final byte[] scandata) {
            runOnUiThread(new Runnable() {

                public void run() {
                    // The CylinderInfo is built from the raw scan record, and its isConfigured()
                    // decides which list receives it.
                    CylinderInfo info = new CylinderInfo(device, scandata);
                    m_cylinderListFragment.displayDiscoveredDevice(info);
                }
            });

        }

        @Override
        public void onScanStarted() {
            // do nothing
        }

        @Override
        public void onScanInterrupted() {
            // An interrupted pass prunes the lists like a finished one but schedules no next pass.
            // Scanning resumes only when startScan or the launcher runs again.
            runOnUiThread(new Runnable() {
                public void run() {
                    m_cylinderListFragment.removeUnexistingElementsFromLists();
                }
            });
            
        }

        
    };
    
    Locale m_appLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // requestWindowFeature must come before setContentView, since Android throws if it is
        // called after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_cylinder_ble);
        
        // fragments data
        m_initialized = false;
        m_splashFragment = new SplashFragment();
        m_cylinderListFragment = new CylinderListFragment();
        m_settingsFragment = new SettingsFragment();
        m_cylinderListFragment.setParentActivity(this);
        m_settingsFragment.setParentActivity(this);
        m_currentFragment = null;
        
        // periodic scan launcher
        m_periodicScanHandler = new Handler();
        
        // BLE manager object
        m_bleMngr = BLEManager.getInstance(this);
        // check Bluetooth support
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            // finish() does not leave onCreate, so only the else branch keeps the Bluetooth and
            // location checks from running.
            finish();
        }
        else{
        	// check Bluetooth and Location services activation
        	checkBluetoothActivation();
        	// no language selected yet
        	m_selectedLanguage = -1;
    		Logger.getInstance().setLevel(Logger.LOG_DEBUG_LVL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // first launch: display splash screen and schedule the UI display
        // of cylinder list fragment
        if(!m_initialized) {
            // On the first resume only, the splash stays for SPLASH_SCREEN_PERIOD (2000 ms) before
            // the list. Bluetooth was already checked in onCreate, so the delayed switch skips the
            // check through m_inSplashScreen. Later resumes recheck it. The switch is posted to
            // m_periodicScanHandler, whose pending work onDestroy removes.
            m_initialized = true;
            showSplashFragment();
            m_periodicScanHandler.postDelayed(new Runnable() {
                public void run() {
                    showCylinderListFragment();
                }
            }, Globals.SPLASH_SCREEN_PERIOD);                
        }
        else {
            showCylinderListFragment();
        }
        m_bleMngr.registerCallbackOnDeviceDiscovery(m_scanListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop BLE scan
        if(m_currentFragment == m_cylinderListFragment) {            
            // Only the list view keeps scanning. Entering settings through the BluetoothDevice
            // overload already interrupted the scan and removed the pending relaunch. The list
            // shown again on resume starts the scan again.
            m_bleMngr.interruptBLEScan();
            m_periodicScanHandler.removeCallbacks(m_scanLauncherRunnable);
        }
        if(m_currentFragment == m_settingsFragment) {
            m_settingsFragment.leaveSettingsFragment();
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The BLEManager comes from getInstance(this) in onCreate and is closed here when the
    	// activity ends, after the pending splash switch and scan launch are removed.
    	m_periodicScanHandler.removeCallbacksAndMessages(null);
    	m_bleMngr.close();
    }
        
    
    /**
     * Checks/requests BLE activation
     */
    private void checkBluetoothActivation()
    {
    	final BluetoothManager bluetoothManager =
    	        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    	// Request Bluetooth activation
        BluetoothAdapter bleAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth at all.
        if (bleAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        else if (!bleAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer arrives in onActivityResult. Only RESULT_OK continues to the
            // location check, and any other answer leaves the activity open with no scan.
            startActivityForResult(enableBtIntent, REQUEST_BT_ENABLE);
        }
        else {
            checkLocationActivation();
        }
    }
    
    
    /**
     * Intent response callback.
     * Used in the Bluetooth activation request
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_BT_ENABLE &&
           resultCode == Activity.RESULT_OK)
        {
            checkLocationActivation();
        }
    }
    
    /**
     * Checks location service state and request the location permission if needed
     */
    private void checkLocationActivation()
    {
        // Request Location Activation
        boolean locationOK = true;
        // From KitKat the location mode setting tells whether location is on. Before it, an empty
        // or null list of allowed providers means it is off.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                locationOK = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            }
            catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // Without the setting the method gives up: no scan starts and the activity stays
                // open.
                return;
            }            
        }
        else
        {
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationOK = (!TextUtils.isEmpty(locationProviders));
        }
        
        // Location must be on or the activity closes. From Android 6 (M) BLE scans also need the
        // coarse location permission at runtime, and the answer comes back in
        // onRequestPermissionsResult.
        if (!locationOK)
        {
            Toast.makeText(this, R.string.location_service_must_run, Toast.LENGTH_LONG)
            .show();
            finish();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            
            // Checks ACCESS_COARSE_LOCATION permission for BLE scanning
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // need to request permission
                requestPermissions(new String[] {(android.Manifest.permission.ACCESS_COARSE_LOCATION)}, REQUEST_LOCATION);
            } else {
                // Permission already granted, we can start scan immediately
                startScan();
            }
        }
        else
        {
            startScan();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // An empty grantResults array means the request was cancelled, which is treated as
                // a refusal and closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted !
                    startScan();
                } else {
                    finish();
                }
                return;
            }
        }
    }
    
    /**
     * Start scan and periodic scan jobs
     */
    void startScan()
    {
        // The first launch runs synchronously on the calling thread, and every later one is posted
        // to m_periodicScanHandler.
        if (!m_bleMngr.open()) {
            Toast.makeText(this, R.string.ble_not_started, Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            // A launch already pending is replaced, so only one chain of scans runs.
            m_periodicScanHandler.removeCallbacks(m_scanLauncherRunnable);
            m_scanLauncherRunnable.run();
        }
    }
    
    /**
     * Show splash Screen Fragment
     */
    public void showSplashFragment() {
        m_inSplashScreen = true;
        showFragment(m_splashFragment, "splash_fragment");
    }

    /**
     * Show cylinders list Fragment
     */
    public void showCylinderListFragment() {
        // After the splash, the Bluetooth chain has already run from onCreate. Any other display
        // reruns it, which can end in startScan and restart the periodic scan.
        if(m_inSplashScreen) { // exit splash screen
            m_inSplashScreen = false;
        }
        else { // no splash screen, manage Bluetooth activation task
            checkBluetoothActivation();
        }
        
        // executePendingTransactions in showFragment creates the fragment view right away, so the
        // spinner lookup and list reset below find their views and adapters in place.
        showFragment(m_cylinderListFragment, "cylinder_list_fragment");
        
        /**
		 * Initiating the Language Spinner
		 */
		m_cylinderListLangSpinner = (Spinner) findViewById(R.id.cylinder_list_lang_spinner);
		m_cylinderListLangSpinner.setAdapter(new LangSpinnerAdapter());
		m_cylinderListLangSpinner.setOnItemSelectedListener(this);	
		// Each display of the list selects position 0 (English). onItemSelected applies it only
		// when it differs from m_selectedLanguage.
		m_cylinderListLangSpinner.setSelection(0); //put app in En language by default
		
        // reset cylinder lists
        m_cylinderListFragment.resetCylinderLists();        
    }

    /**
     * Show settings panel
     * @param device clicked device
     */
    public void showSettingsFragment(BluetoothDevice device) {
        // scan running
        if(m_bleMngr.getScanStatus() == BLEManager.SCAN_ONGOING) {
            m_bleMngr.interruptBLEScan();
        }
        // Removing the pending relaunch keeps a scan from starting while the settings are shown.
        // Scanning resumes when the list is shown again.
        m_periodicScanHandler.removeCallbacks(m_scanLauncherRunnable);
        m_settingsFragment.enterSettingsFragment(this, device);
        showFragment(m_settingsFragment, "settings_fragment");
        //Le meme Language Spinner que l'autre fragment
		m_settingsLangSpinner = (Spinner) findViewById(R.id.settings_lang_spinner);
		m_settingsLangSpinner.setAdapter(new LangSpinnerAdapter());
		m_settingsLangSpinner.setOnItemSelectedListener(this);	
		m_settingsLangSpinner.setSelection(m_selectedLanguage); //put the interface language by default
    }
    
    /**
     * Show settings panel
     * @param device clicked device information
     */
    public void showSettingsFragment(CylinderInfo device)
    {          
        // Unlike the BluetoothDevice overload, this one neither interrupts the scan nor cancels
        // the relaunch, and it shows the fragment before entering it.
        showFragment(m_settingsFragment, "settings_fragment");
        m_settingsFragment.enterSettingsFragment(this, device);
        //Le meme Language Spinner que l'autre fragment 
		m_settingsLangSpinner = (Spinner) findViewById(R.id.settings_lang_spinner);
		m_settingsLangSpinner.setAdapter(new LangSpinnerAdapter());
		m_settingsLangSpinner.setOnItemSelectedListener(this);	
		m_settingsLangSpinner.setSelection(m_selectedLanguage); //put the interface language by default
    }

    /**
     * Show a given fragment
     * @param f fragment
     * @param tag fragment tag
     */
    public void showFragment(Fragment f, String tag) {
        // Showing the current fragment again is a no-op, which keeps m_currentFragment in step
        // with what is displayed.
        if (m_currentFragment != f) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            
            fragmentTransaction.replace(R.id.activity_cylinder_ble_layout, f, tag);
            // commitAllowingStateLoss lets the delayed splash switch commit even after
            // onSaveInstanceState, where commit() would throw. Such a transaction is not kept if
            // the state is restored.
            fragmentTransaction.commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
            m_currentFragment = f;
        }
    }

    @Override
    public void onBackPressed() {
        // on Settings fragment
        // => check if need to exit advanced panel
        if (m_currentFragment == m_settingsFragment) {
            if (m_settingsFragment.isInAdvanced()) {
                // Back first leaves the advanced panel. Only from the basic panel does it leave
                // settings and return to the list.
                m_settingsFragment.switchSettingsPanel();
            }
            else {
                m_settingsFragment.leaveSettingsFragment();
                showCylinderListFragment();
            }
        }
        // on Cylinder List fragment
        // => exit activity
        else if (m_currentFragment == m_cylinderListFragment) {
            finish();
        }
        else {
            super.onBackPressed();
        }

    }
    
    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
    	// Both spinners call here, including from setSelection. Picking the language already shown
    	// does nothing.
    	if (position != m_selectedLanguage ){
    		m_selectedLanguage=position;
        	// selects locale
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// From API 21 the current configuration is changed in place. Older versions go
				// through setLocale, which also changes the JVM default locale.
				Configuration app_config = this.getResources().getConfiguration();
				// Position 1 is French and any other position is English, matching the order of
				// m_langSpinnerResources.
				switch (position) {
	            case 1:
					app_config.setLocale(new Locale("fr","FR"));
	            	break;
	            default:
					app_config.setLocale(new Locale("en","US"));
	            	break;
				}
				this.getResources().updateConfiguration(app_config,this.getResources().getDisplayMetrics());	
			} else {
				switch (position) {
					case 1:
						setLocale("fr_FR");
						break;
					default:
						setLocale("en_US");
						break;
				}
			}			
			// updateView
			if (m_currentFragment == m_cylinderListFragment) {
				m_cylinderListFragment.updateLang();
			}
			else if (m_currentFragment == m_settingsFragment) {
				m_settingsFragment.updateLang();
			}
       	}
    }
    
    @Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Do nothing 
	} 
    
    /**
     * Adapter for Language spinner
     */
    
    private class LangSpinnerAdapter extends BaseAdapter {

    	/**
    	 * BaseAdapter.getDropDownView falls back to getView, so the drop-down list shows the same
    	 * flag rows.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = convertView;		
    		LangSpinnerViewHolder holder;
    		if (view == null) {

    			view = getLayoutInflater().inflate(R.layout.lang_spinner_row, parent, false);

    			holder = new LangSpinnerViewHolder();
    			holder.flag_image_view = (ImageView) view.findViewById(R.id.flag_image_view);
    			view.setTag(holder);

    		} else {
    			holder = (LangSpinnerViewHolder) view.getTag();
    		}

    		// The position indexes m_langSpinnerResources, so its order fixes which flag maps to
    		// which language.
    		holder.flag_image_view.setImageResource(m_langSpinnerResources[position]);
    	return view;
    	}
    	
    	public int getCount() {
    		return m_langSpinnerResources.length;
    	}

    	@Override
    	public Object getItem(int i) {
    		return m_langSpinnerResources[i];
    	}

    	@Override
    	public long getItemId(int i) {
    		return i;
    	}

	}
    
    protected static class LangSpinnerViewHolder {
		protected ImageView flag_image_view;
	}
    
    public void setLocale(String lang) {
    	// lang is a language code, with a country after '_' or not (fr_FR)
    	String[] parts = lang.split("_");
    	m_appLocale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    	Locale.setDefault(m_appLocale);
    	Configuration config = new Configuration();

    	config.locale = m_appLocale;
    	// The locale is applied to the application context resources with null display metrics,
    	// unlike the API 21 path, which uses this activity's resources and metrics.
    	getApplicationContext().getResources().updateConfiguration(config, null);
    }
}
