package com.brirerex.ble.client;

/**
 * This interface is used to notify a base bluetooth connection of an equipment connection state events.
 * 
 */
public interface OnClientStateListener
{
    /**
     * Defines the signature of the listener which will be called upon receiving connection state.
     * 
     * @param clientState Current state of the client
     * @param rssi RSSI of the client
     */
	public void onClientStateChanged(GATTClient.ConnectionState clientState, int rssi);

    /**
     * Defines the signature of the listener which will be called upon MTU responses.
     *
     * @param result result of the MTU request
     * @param newMTU new value of the MTU
     */
    public void onMTUChanged(boolean result, int newMTU);}
