/*
 * Provides one process-wide logger that writes timestamped, level-prefixed messages to the Android
 * log and forwards the bare message to registered listeners. Callers get the shared instance
 * through getInstance, optionally narrow the threshold with setLevel, then call the error,
 * warning, info or debug methods. The tag variants only prefix the message with the tag and a
 * colon before delegating.
 */
package com.brirerex.utils;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Logger {

	public static final int LOG_ERR_LVL = 1;
	public static final int LOG_WARNING_LVL = 2;
	public static final int LOG_INFO_LVL = 3;
	public static final int LOG_DEBUG_LVL = 4;

	/**
	 * Lower numbers are more severe, and a message passes when the threshold is at least its
	 * level, so this default lets all four levels through.
	 */
	private static final int LOG_LVL = LOG_DEBUG_LVL;
	static Logger sharedLogger = null;
	static boolean initialized = false;

	private List<LoggerListener> m_lListener = new ArrayList<Logger.LoggerListener>();

	private int level;
	
	private Logger(){
		if(!initialized)
		{
			this.level = LOG_LVL;
			
		}
	}
	
	/**
	 * The instance is created lazily on the first call, and the initialized flag makes later calls
	 * return that same instance.
	 */
	public static Logger getInstance(){
		if(!initialized)
		{
			sharedLogger = new Logger();
			initialized = true;
		}
		return sharedLogger;
	}
	
	public interface LoggerListener
	{
		public void eventLog(int level, String strLog);
	}
	
	public void addEventListener(LoggerListener listener)
	{
		// Duplicates are rejected using the listener's equals, so a listener registered twice is
		// notified once.
		if(!m_lListener.contains(listener))
		{
			m_lListener.add(listener);
		}
	}
	
	public void removeEventListener(LoggerListener listener)
	{
		m_lListener.remove(listener);
	}
	
	/**
	 * Example: setLevel(LOG_WARNING_LVL) keeps errors and warnings and drops info and debug
	 * messages.
	 */
	public void setLevel(int level){
		this.level = level;
	}
	
	private void log(int msgLevel, String msg)
	{
		// The Android log priority follows the message's own level.
		switch(msgLevel){
			case LOG_ERR_LVL:
				Log.e("Logger", msg);
				break;
			case LOG_WARNING_LVL:
				Log.w("Logger", msg);
				break;
			case LOG_DEBUG_LVL:
				Log.d("Logger", msg);
				break;
			case LOG_INFO_LVL:
				Log.i("Logger", msg);
				break;
			// Any unrecognised level is written at info priority.
			default:
				Log.i("Logger", msg);
				break;
		}
	}
	
	public void logError(String msg)
	{
		if(level >= LOG_ERR_LVL)
		{
			Calendar c = Calendar.getInstance();
			log(LOG_ERR_LVL, "ERROR: " +DateFormat.format("yyyy-MM-dd kk:mm:ss",c.getTime()) + " : " + msg + "\n");
			// Listeners receive the message without the prefix and timestamp; the list size is
			// read once before notifying.
			int nSize = m_lListener.size();
			for(int i=0; i<nSize; ++i)
			{
				m_lListener.get(i).eventLog(LOG_ERR_LVL, msg);
			}
		}
	}
	
	public void logError(String tag, String msg)
	{
		logError(tag+": "+msg);
	}
	
	public void logWarning(String msg)
	{
		if(level >= LOG_WARNING_LVL)
		{
			Calendar c = Calendar.getInstance();
			log(LOG_WARNING_LVL, "WARNING: " +DateFormat.format("yyyy-MM-dd kk:mm:ss",c.getTime()) + " : " + msg + "\n");
			int nSize = m_lListener.size();
			for(int i=0; i<nSize; ++i)
			{
				m_lListener.get(i).eventLog(LOG_WARNING_LVL, msg);
			}
		}
	}
	
	public void logWarning(String tag, String msg)
	{
		logWarning(tag+": "+msg);
	}
	
	public void logInfo(String msg)
	{
		if(level >= LOG_INFO_LVL)
		{
			Calendar c = Calendar.getInstance();
			log(LOG_INFO_LVL, "INFO: " +DateFormat.format("yyyy-MM-dd kk:mm:ss",c.getTime()) + " : " + msg + "\n");
			int nSize = m_lListener.size();
			for(int i=0; i<nSize; ++i)
			{
				m_lListener.get(i).eventLog(LOG_INFO_LVL, msg);
			}
		}
	}
	
	public void logInfo(String tag, String msg)
	{
		logInfo(tag+": "+msg);
	}

	/**
	 * Debug messages go only to the Android log and are never forwarded to listeners.
	 */
	public void logDebug(String msg)
	{
		if(level >= LOG_DEBUG_LVL)
		{
			Calendar c = Calendar.getInstance();
			log(LOG_DEBUG_LVL, "DEBUG: " +DateFormat.format("yyyy-MM-dd kk:mm:ss",c.getTime()) + " : " + msg + "\n");

		}
	}
	public void logDebug(String tag, String msg)
	{
		logDebug(tag+": "+msg);
	}
}
