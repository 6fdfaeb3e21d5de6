/*
 * The controller calls PenCtrl answers only through the listener.
 */
package kr.neolab.sdk.pen;

import kr.neolab.sdk.pen.penmsg.IPenMsgListener;

/**
 * Stand-in for the NeoLAB pen SDK's pen controller interface (the SDK is not served): the calls
 * the app makes. Replies come back to the listener as PenMsg, on the main thread.
 */
public interface IPenCtrl {

    void startup();

    void setListener(IPenMsgListener listener);

    void connect(String macAddress);

    void disconnect();

    void inputPassword(String password);

    void reqOfflineDataList();

    void reqOfflineData(int sectionId, int ownerId, int noteId);

    void reqPenStatus();

    /** The MAC address of the connected pen, null when none is connected. */
    String getConnectedDevice();
}
