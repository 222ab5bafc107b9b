package com.brirerex.ble.bst;

/**
 * The <code>ByteSequenceTransferListener</code> interface is used to notify a BST session of responses.
 */
public interface ByteSequenceTransferListener
{
    /**
     * Defines the signature of the <code>handleBSTResponse</code> method used to receive BSTResponses
     *
     * @param resp Response packet sent with the event
     */
    public void handleBSTResponse(BSTResponse resp);
}
