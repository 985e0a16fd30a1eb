/*
 * Stand-in for the GraphView 3 charting library (com.jjoe64.graphview): a graph that joins each
 * series' points with straight lines.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float left, float top,
            float width, float height, double minX, double minY, double diffX, double diffY, Paint paint) {
        float lastX = 0, lastY = 0;
        for (int i = 0; i < values.length; i++) {
            float x = left + (float) ((values[i].getX() - minX) / diffX * width);
            float y = top + height - (float) ((values[i].getY() - minY) / diffY * height);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
