package kr.neolab.sdk.pen.penmsg;

/**
 * Stand-in for the NeoLAB pen SDK's message types (the SDK is not served): the types that
 * NSPenBroadcastRecevie handles, with the numbers it switches on.
 */
public class PenMsgType {

    public static final int PEN_CONNECTION_SUCCESS = 2;
    public static final int PEN_CONNECTION_FAILURE = 3;
    public static final int PEN_DISCONNECTED = 4;
    public static final int PEN_AUTHORIZED = 5;
    /** Content: {"battery":int,"used_memory":int}. */
    public static final int PEN_STATUS = 17;
    /** Content: [{"section_id":int,"owner_id":int,"note_id":int},...]. */
    public static final int OFFLINE_DATA_NOTE_LIST = 48;
    public static final int OFFLINE_DATA_SEND_START = 49;
    /** Content: {"total_size":int,"received_size":int}. */
    public static final int OFFLINE_DATA_SEND_STATUS = 50;
    public static final int OFFLINE_DATA_SEND_SUCCESS = 51;
    public static final int OFFLINE_DATA_SEND_FAILURE = 52;
    /** Content: the path of the file written. */
    public static final int OFFLINE_DATA_FILE_CREATED = 53;
    /** Content: {"retry_count":tries left,"reset_count":tries allowed}. */
    public static final int PASSWORD_REQUEST = 81;
}
