package kr.neolab.sdk.pen.penmsg;

/**
 * Stand-in for the NeoLAB pen SDK's listener interface (the SDK is not served).
 */
public interface IPenMsgListener {

    /** A dot written with the pen while connected. The stand-in pen writes none. */
    void onReceiveDot(int sectionId, int ownerId, int noteId, int pageId, int x, int y, int fx, int fy,
            int pressure, long timestamp, int type, int color);

    void onReceiveMessage(PenMsg msg);
}
