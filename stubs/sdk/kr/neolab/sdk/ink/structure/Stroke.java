/*
 * Collects dots in insertion order; getDots returns the live list.
 */
package kr.neolab.sdk.ink.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NeoLAB pen SDK's stroke (the SDK is not served): the dots of one pen-down to
 * pen-up, in order, and the ink colour (ARGB).
 */
public class Stroke {

    private final int color;
    private final List<Dot> dots = new ArrayList<Dot>();

    public Stroke(int color) {
        this.color = color;
    }

    public void add(Dot dot) {
        dots.add(dot);
    }

    public int getColor() {
        return color;
    }

    public List<Dot> getDots() {
        return dots;
    }
}
