/*
 * Stand-in for the GraphView 3 charting library (com.jjoe64.graphview): the graph's style settings.
 */
package com.jjoe64.graphview;

public class GraphViewStyle {
    private int legendWidth = 120;

    public int getLegendWidth() {
        return legendWidth;
    }

    public void setLegendWidth(int legendWidth) {
        this.legendWidth = legendWidth;
    }
}
