/*
 * Stand-in for the GraphView 3 charting library (com.jjoe64.graphview): one data point.
 */
package com.jjoe64.graphview;

public interface GraphViewDataInterface {
    double getX();

    double getY();
}
