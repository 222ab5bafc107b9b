package com.brirerex.cylinderble;

import android.graphics.Typeface;

import com.brirerex.cylinderble.model.CylinderBLEGattAttributes;

import java.util.UUID;

/**
 * Global variables of the application
 */
public class Globals {	

    /**
     * Splash Screen period in ms
     */
    public static final int SPLASH_SCREEN_PERIOD = 2000;
    
    /**
     * Time to wait between two BLE scans in ms
     */
    public static final int TIME_BETWEEN_TWO_SCANS = 1000;
    
    /**
     * Time to retry if BLE scanner busy in ms
     */
    public static final int TIME_RETRY_SCAN = 1000;
    
    /**
     * BLE scan period in ms
     */
    public static final int BLE_SCAN_PERIOD = 10000;
	
	/*----------------------------------*
	 * RocketScript font
	 *----------------------------------*/
	public final static Typeface ROCKETSCRIPT_TYPEFACE = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/RocketScript.ttf"); 
	
	/*----------------------------------*
	 * RSSI Constants
	 *----------------------------------*/
	/**
	 * Period of update of the signal strength (in ms)
	 */
	
	public final static int RSSI_UPDATE_INTVL= 1000;
	
	/**
	 * RSSI offset
	 */
    public static final int RSSI_OFFSET = 30; 
    
    /*-----------------------------------*
     * DEBUG Constants
     * ------------------------------------*/
    
    /**
     * Manage Offline tests
     */
    public static final boolean OFFLINE_TEST = false;
	 
	 /*----------------------------------
	 * UUID Filters Generation
	 *----------------------------------*/
	public static UUID[] getCylinderUUIDFilters() {
	    // A fresh array is built on each call, so a caller that alters it cannot change the
	    // filters of later scans. The activity passes it to every scan launch.
	    UUID[] filters = {
	            UUID.fromString(CylinderBLEGattAttributes.CYLINDER_FAKE_MONITOR_SERVICE),
       };
	    
	    return filters;
	}
}
