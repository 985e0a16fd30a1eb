/*
 * Immutable x/y pair that the GraphView library reads through its data interface; both values are
 * fixed at construction and the getters return them unchanged.
 */
package com.sollemex.routeshoot.util;

import com.jjoe64.graphview.GraphViewDataInterface;

/**
 * One point of a graph series.
 */
public class GraphViewData implements GraphViewDataInterface {
    private final double x;
    private final double y;

    public GraphViewData(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }
}
