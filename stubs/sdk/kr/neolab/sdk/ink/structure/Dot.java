/*
 * Holds one immutable point with its pressure and timestamp.
 */
package kr.neolab.sdk.ink.structure;

/**
 * Stand-in for the NeoLAB pen SDK's dot (the SDK is not served): one point of a stroke, in paper
 * units (the pen's own coordinates, not pixels).
 */
public class Dot {

    public final float x;
    public final float y;
    public final int pressure;
    public final long timestamp;

    public Dot(float x, float y, int pressure, long timestamp) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.timestamp = timestamp;
    }
}
