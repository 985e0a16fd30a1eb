/*
 * Stand-in for the GraphView 3 charting library (com.jjoe64.graphview): a named series of points
 * with a line colour and thickness.
 */
package com.jjoe64.graphview;

public class GraphViewSeries {

    public static class GraphViewSeriesStyle {
        public int color;
        public int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    final String description;
    final GraphViewSeriesStyle style;
    private GraphViewDataInterface[] values;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values) {
        this.description = description;
        this.style = style;
        this.values = values;
    }

    public synchronized GraphViewDataInterface[] getValues() {
        return values;
    }

    /** Adds a point at the end, keeping only the latest maxDataCount points. */
    public synchronized void appendData(GraphViewDataInterface value, boolean scrollToEnd, int maxDataCount) {
        // scrollToEnd is ignored; GraphView would move the viewport to the newest point.
        int count = Math.min(values.length, maxDataCount - 1);
        GraphViewDataInterface[] newValues = new GraphViewDataInterface[count + 1];
        System.arraycopy(values, values.length - count, newValues, 0, count);
        newValues[count] = value;
        values = newValues;
    }
}
