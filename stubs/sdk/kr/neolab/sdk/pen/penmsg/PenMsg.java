package kr.neolab.sdk.pen.penmsg;

/**
 * Stand-in for the NeoLAB pen SDK's pen message (the SDK is not served): a type from PenMsgType
 * and, for some types, a JSON content.
 */
public class PenMsg {

    public int penMsgType;
    private String content;

    public PenMsg(int penMsgType, String content) {
        this.penMsgType = penMsgType;
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
