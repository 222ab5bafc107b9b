/*
 * Holds one device setting tied to a GATT characteristic UUID and converts its value between raw
 * characteristic bytes, an int and display text. Every conversion switches on the UUID. Most
 * configuration settings are two-byte little-endian unsigned numbers, while status, battery and
 * torque are one byte and the device name is UTF-8 text. setValue(byte[]), setValue(int) and
 * setValueString fill m_value and m_strValue, and getValue and getValueString turn them back into
 * bytes for a write or text for display. A separate persisted flag is cleared by setValue(int) and
 * set only through setPersist.
 */
package com.brirerex.cylinderble.model;

import android.content.Context;
import android.content.res.Resources;

import com.brirerex.cylinderble.App;
import com.brirerex.cylinderble.Globals;
import com.brirerex.cylinderble.R;
import com.brirerex.utils.Logger;

import java.io.UnsupportedEncodingException;

public class CylinderBLESetting 
{   	
    /**
     * Access codes returned by getAccess; a UUID that getAccess does not list yields -1 instead of
     * any of these.
     */
    public static final int ACC_RO = 0;
    public static final int ACC_RN = 1;
    public static final int ACC_RW = 2;
    public static final int ACC_WO = 3;
	
    /**
     * Device status codes that getValueString matches when the UUID is the status characteristic;
     * any other code shows as an empty string.
     */
    public final static int STATE_INIT = 0;
    public final static int STATE_SHOW_BATTERY = 1;
    public final static int STATE_VERT_POS = 2;
    public final static int STATE_DTCT_WATCH = 3;
    public final static int STATE_STRT_ROT = 4;
    public final static int STATE_DTCT_SLEEP = 5;
    public final static int STATE_CW_ROT = 6;
    public final static int STATE_CCW_ROT = 7;
    public final static int STATE_WAIT_TO = 8;
    public final static int STATE_MTR_ERR = 9;
    
    
    /**
     * Key of the setting: every conversion method switches on it, and equals and hashCode include
     * it.
     */
    private String m_UUID;
    private String m_name;
    private String m_desc;
    /**
     * Text form of the value: for the device name it is the value itself, and for numbers decoded
     * from bytes it is their decimal form; setValue(int) leaves it as it was.
     */
    private String m_strValue;
    /**
     * Numeric value; it is set to 0 for the device name and for UUIDs with no numeric encoding.
     */
    private int m_value;
    /**
     * Cleared by setValue(int) and set only through setPersist; the byte and string setters leave
     * it unchanged.
     */
    private boolean m_persisted;

    /**
     * The Constructor
     * @param UUID: the UUID of corresponding GATT characteristic
     * @param name: the name to display to the user
     * @param desc: description of setting to display to the user
     */
    public CylinderBLESetting(String UUID, String name, String desc)
    {
        m_UUID = UUID;
        m_name = name;
        m_desc = desc;
        m_value = 0;
        m_strValue = "";
        m_persisted = false;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality uses UUID, name and description only, so two settings for one characteristic
        // with different values or persisted flags are equal; a null name or description matches
        // only another null.
        boolean res = false;

        if (null != obj)
        {
            // Exact class comparison, so a subclass instance never equals a base-class instance.
            if (getClass() == obj.getClass())
            {
                CylinderBLESetting other = (CylinderBLESetting)obj;
                if (m_UUID.equals(other.m_UUID) &&
                    ((null == m_name) ? (null == other.m_name) : (m_name.equals(other.m_name))) &&
                    ((null == m_desc) ? (null == other.m_desc) : (m_desc.equals(other.m_desc))))
                {
                    res = true;
                }
            }
        }

        return (res);
    }

    @Override
    public int hashCode()
    {
        int res;

        // Combines the same three fields as equals, seeded with 7 and multiplied by 31 at each
        // step, so settings that are equal hash alike.
        res = 7;
        res = 31*res + ((null == m_UUID) ? 0 : m_UUID.hashCode());
        res = 31*res + ((null == m_name) ? 0 : m_name.hashCode());
        res = 31*res + ((null == m_desc) ? 0 :m_desc.hashCode());

        return (res);
    }
    
    public boolean isPersisted()
    {
    	return (m_persisted);
    }
    
    public void setPersist(boolean persisted)
    {
    	m_persisted = persisted;
    }
    
    /**
     * Get UUID of corresponding BLE characteristic
     * @return the UUID of corresponding BLE characteristic
     */
    public String getUUID()
    {
    	return (m_UUID);
    }

    /**
     * get the name to display to the user
     * @return the name to display to the user
     */
    public String getName()
    {
    	return (m_name);
    }
    
    /**
     * set the name to display to the user
     * @param name the name to display to the user
     */
    public void setName(String name)
    {
    	m_name = name;
    }
    
    /**
     * get description of setting to display to the user
     * @return the description of setting to display to the user
     */
    public String getDesc()
    {
    	return (m_desc);
    }
    
    /**
     * set the description of setting to display to the user
     * @param desc the description of setting to display to the user
     */
    public void setDesc(String desc)
    {
    	m_desc = desc;
    }

    /**
     * Get access of the setting from its UUID
     * @return Returns the access (Read/Write?)
     */
    public int getAccess()
    {
    	// UUIDs not listed here, such as motor current, IR sensor, position sensor and the
    	// write-only characteristics, fall to the default and return -1.
    	int res = -1;
    	
    	switch (m_UUID)
    	{
        	case CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS :
        	case CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY :
        		res = ACC_RN;
        		break;

        	case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS :
        	case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS :
        	case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO :
        	case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE :
        	case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC :
        	case CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH :
        	case CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME :
        		res = ACC_RW;
        		break;

        	case CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL :
        	case CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_TRQ :
        	case CylinderBLEGattAttributes.DESC_CHAR_RO_MTR_PRTC :
        	case CylinderBLEGattAttributes.DESC_CHAR_RO_DTCT_THRS :
        		res = ACC_RO;
        		break;

        	default :
        		res = -1;
        		break;
    	}
    
    	return (res);
    }
    
    /**
     * Set the value using a raw byte array
     * @param value : make sure this raw byte array corresponds to the UUID type
     */
    public void setValue(byte[] value)
    {
        // The array must fit the UUID: the one-byte cases read value[0] and the 16-bit cases read
        // value[0] and value[1], so a shorter array makes the index throw.
        switch (m_UUID)
        {
            case CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS :
            case CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE :
            	// Masking turns the signed byte into 0 to 255, e.g. byte -1 becomes 255 rather
            	// than -1.
            	m_value = value[0] & 0x0FF;
                m_strValue = "" + m_value;
                break;
            	
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH :
                // Little-endian: value[0] is the low byte, e.g. {0x2C, 0x01} gives 0x012C = 300;
                // the result always lies in 0 to 65535.
                m_value = (value[1] & 0x0FF) << 8 | (value[0] & 0x0FF);
                m_strValue = "" + m_value;
                break;

            case CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME :
            	try
            	{
            		// The whole array is decoded as UTF-8; m_value is then cleared because the
            		// name has no numeric form.
            		m_strValue = new String(value, "UTF-8");
            	}
            	catch (UnsupportedEncodingException e)
            	{
            		Logger.getInstance().logWarning("Could not parse name from BLE device");
            		m_strValue = "";
            	}
            	m_value = 0;
            	break;

            case CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL :
            case CylinderBLEGattAttributes.CONFIG_CHAR_WO_RESET_DEFAULT :
            case CylinderBLEGattAttributes.CONFIG_CHAR_WO_CNTDWN_TIMER :
            case CylinderBLEGattAttributes.MONITOR_CHAR_WO_START :
            // The listed UUIDs and unknown ones share this branch: the bytes are ignored and both
            // value fields are cleared.
            default :
            	m_strValue = "";
            	m_value = 0;
            	break;
        }
    }
    
   /**
    * Set the value using an integer
    * @param value the integer value
    */
   public void setValue(int value)
   {
       // Stored as given with no range check; getValue later keeps only the low 8 or 16 bits, so
       // 70000 on a two-byte setting is written as 70000 & 0xFFFF = 4464.
       m_value = value;

       // Any new numeric value clears the persisted flag until setPersist(true) is called again.
       m_persisted = false;
   }

   /**
    * Set the value using a string, will be converted to corresponding type depending on UUID
    * @param valueStr : numeric values will be converted to integer, make sure this string 
    * contains a numeric value representation
    * @return false if the string is not a valid value for this setting
    */
   public boolean setValueString(String valueStr)
   {
       boolean res = true;

       // Cleared up front, so only the device-name branch leaves text behind, including when
       // parsing throws.
       m_strValue = "";
       try
       {
    	   int value;
    	   
           switch (m_UUID)
           {
           	   case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS :
               case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS :
               case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO :
               case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC :
               case CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH :
               	// parseInt throws NumberFormatException on non-numeric text, which is caught
               	// below; the 0 to 65535 range matches the two-byte encoding in getValue, so
               	// "70000" stores 0 and returns false.
               	value = Integer.parseInt(valueStr);
           		if ((value >= 0) && (value <= 65535))
           		{
           			m_value = value;
           		}
           		else
           		{
           			m_value = 0;
           			res = false;
           		}

           		break;

           	   case CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS :
               case CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY :
               case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE :
               	value = Integer.parseInt(valueStr);
           		// The 0 to 255 range matches the one-byte encoding in getValue; "300" stores 0 and
           		// returns false.
           		if ((value >= 0) && (value <= 255))
           		{
           			m_value = value;
           		}
           		else
           		{
           			m_value = 0;
           			res = false;
           		}
               	
               	break;

           	   case CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME :
           		   // The name is stored with no length check; getValue encodes it as UTF-8 when it
           		   // is written.
           		   m_strValue = valueStr;
           		   m_value = 0;
           		   break;
               	
               case CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL :
               case CylinderBLEGattAttributes.MONITOR_CHAR_RN_MOTOR_CURRENT :
               case CylinderBLEGattAttributes.MONITOR_CHAR_RN_IR_SENSOR :
               case CylinderBLEGattAttributes.MONITOR_CHAR_RN_POS_SENSOR :
               case CylinderBLEGattAttributes.CONFIG_CHAR_WO_RESET_DEFAULT :
               case CylinderBLEGattAttributes.CONFIG_CHAR_WO_CNTDWN_TIMER :
               case CylinderBLEGattAttributes.MONITOR_CHAR_WO_START :
           	
               // The listed UUIDs and unknown ones reset both fields and still return true,
               // because res is never set to false on this path.
               default :
               	m_strValue = "";
               	m_value = 0;
           }
       }
       catch(NumberFormatException e)
       {
    	   // Reached only from the numeric branches before any assignment, so m_value keeps its
    	   // previous value and the call returns false.
    	   Logger.getInstance().logDebug("Invalid integer string to parse for UUID " + m_UUID + " : " + valueStr);
    	   res = false;
       }

       return (res);
   }

    /**
     * Get raw value (byte array) for this setting, represented according to UUID
     * @return : the raw value as a byte array
     */
    public byte[] getValue()
    {
        // Inverse of setValue(byte[]) for the numeric UUIDs: m_value 300 on a two-byte setting
        // gives {0x2C, 0x01}; a new array is built on each call.
        byte[] res;
        switch (m_UUID)
        {
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH :
                res = new byte[2];
                res[0] = (byte) (m_value & 0xFF);
                res[1] = (byte) ((m_value >> 8) & 0xFF);
            	break;

            case CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS :
            case CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE :
            case CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL :
            	// A single byte; any bits above the low 8 are dropped.
            	res = new byte[1];
                res[0] = (byte) (m_value & 0xFF);
            	break;

            case CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME :
            	try
            	{
            		// Encoded from m_strValue, so the name must first have been set through
            		// setValueString or setValue(byte[]).
            		res = m_strValue.getBytes("UTF-8");
            	}
            	catch (UnsupportedEncodingException e)
            	{
            		Logger.getInstance().logDebug("UnsupportedEncoding for : " + m_strValue);
            		res = new byte[0];
            	}
            	break;

            case CylinderBLEGattAttributes.MONITOR_CHAR_WO_START :
            default : 
            	// Write-only start and any UUID not listed above give an empty array.
            	res = new byte[0];
        }

        return (res);
   }

   /**
     * get the value for this setting as a formated string, depending on setting semantic
     * @return the formatted value
    */
    public String getValueString()
    {
        String res;

        switch (m_UUID)
        {
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CW_TURNS :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CCW_TURNS :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_CYCLE_TO :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_TORQUE :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_MOTOR_PROTEC :
            case CylinderBLEGattAttributes.CONFIG_CHAR_RW_IR_DETECT_THRESH :
            	// Configuration values are shown as plain decimal from m_value; m_strValue is not
            	// consulted.
            	res = "" + m_value;
            	break;
                
            case CylinderBLEGattAttributes.GA_CHAR_RW_DEVICE_NAME :
            	res = m_strValue;
                break;
                  	
            case CylinderBLEGattAttributes.BATTERY_CHAR_RN_BATTERY :
            	// The int cast truncates the product toward zero, e.g. m_value 100 gives 18.
            	res = ((int)(0.18 * m_value)) + "";
            	break;
                
            case CylinderBLEGattAttributes.MONITOR_CHAR_RO_SIG_QAL :
            	// shift the value by 128, scale it by 100/127 and add an offset of 30
                res = "" + ((int)(0.7874015748031497 * (m_value + 128)) + Globals.RSSI_OFFSET) + " %";
            	break;
            
            case CylinderBLEGattAttributes.MONITOR_CHAR_RN_STATUS :
            	// Status text comes from string resources looked up through the application
            	// context, so App.getContext must return a usable context at this point.
            	Context context = App.getContext();
            	Resources resources = context.getResources();
            	switch(m_value)
            	{
		            case STATE_INIT : res = resources.getString(R.string.state_init);
		            	break;
		
		            case STATE_SHOW_BATTERY : res = resources.getString(R.string.state_show_battery);
		            	break;
		        	
		        	case STATE_VERT_POS : res = resources.getString(R.string.state_vert_pos);
		        		break;
		        	    
		        	case STATE_DTCT_WATCH : res = resources.getString(R.string.state_dtct_watch);
		        		break;
		        	    
		        	case STATE_STRT_ROT : res = resources.getString(R.string.state_strt_rot);
		        		break;
		        	    
		        	case STATE_DTCT_SLEEP : res = resources.getString(R.string.state_dtct_sleep);
		        		break;
		        	    
		        	case STATE_CW_ROT : res = resources.getString(R.string.state_cw_rot);
		        		break;
		        	    
		        	case STATE_CCW_ROT : res = resources.getString(R.string.state_ccw_rot);
		        		break;
		        	    
		        	case STATE_WAIT_TO : res = resources.getString(R.string.state_wait_to);
		        		break;
		        	    
		        	case STATE_MTR_ERR : res = resources.getString(R.string.state_mtr_err);
		        		break;
		        	    
		        	default : res = "";
		        		break;
            	}
                break;

            case CylinderBLEGattAttributes.CONFIG_CHAR_WO_RESET_DEFAULT :
            case CylinderBLEGattAttributes.CONFIG_CHAR_WO_CNTDWN_TIMER :
            case CylinderBLEGattAttributes.MONITOR_CHAR_WO_START :
        	// Write-only UUIDs and any others not listed, including motor current, IR sensor and
        	// position sensor, display as an empty string.
        	default : res = "";
            	break;
        }

        return (res);
   }
}
