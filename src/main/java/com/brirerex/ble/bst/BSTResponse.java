/*
 * Carries one BST session response. The constructor stores all six values and the getters only
 * return them; there are no setters, so the fields stay as they were created.
 */
package com.brirerex.ble.bst;

public class BSTResponse {

	/**
	 * Values for m_type that say which kind of event the response reports.
	 */
	public static final int BST_RESP_CONN_STATE = 0;
	public static final int BST_RESP_BYTES_RECEIVED = 1;
	public static final int BST_RESP_BYTES_SENT = 2;
	public static final int BST_RESP_BYTES_SENT_PROGRESS = 3;
	
	//
	// Members
	//
	
	private int m_type;
	private boolean m_result;
	private int m_connState;
	private int m_version;
	private byte[] m_bytes;
	private int m_size;
	
	
	//
	// Methods
	//

	public BSTResponse(int type, boolean result, int connState, int version, byte[] bytes, int size) {
		
		m_type = type;
		m_result = result;
		m_connState = connState;
		m_version = version;
		// The array is stored as given, not copied, so the caller and every getBytes reader share
		// it.
		m_bytes = bytes;
		m_size = size;
	}
	
	public int getType()
	{
		return this.m_type;
	}
	
	public boolean getResult()
	{
		return this.m_result;
	}
	
	public int getConnState()
	{
		return this.m_connState;
	}
	
	public int getVersion()
	{
		return this.m_version;
	}
	
	public byte[] getBytes()
	{
		return this.m_bytes;
	}
	
	public int getSize()
	{
		return this.m_size;
	}
	
}
