/*
 * Stand-in for the GraphView 3 charting library (com.jjoe64.graphview): a plain view that keeps its
 * series and draws them scaled to the view, with the title and, when shown, a legend. The x range
 * is the viewport when one is set, else the data's; the y range is the data's. Scrolling and
 * scaling are only recorded.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

    public enum LegendAlign {
        TOP, MIDDLE, BOTTOM
    }

    private final String title;
    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final GraphViewStyle style = new GraphViewStyle();
    private final Paint paint = new Paint();
    private double viewportStart;
    private double viewportSize;
    private boolean scrollable;
    private boolean scalable;
    private boolean showLegend;
    private LegendAlign legendAlign = LegendAlign.MIDDLE;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title == null ? "" : title;
        paint.setAntiAlias(true);
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        invalidate();
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
        invalidate();
    }

    public void setLegendAlign(LegendAlign legendAlign) {
        this.legendAlign = legendAlign;
        invalidate();
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void redrawAll() {
        invalidate();
    }

    /** Draws one series' values; x and y map to left + (x - minX) / diffX * width and so on. */
    protected abstract void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float left, float top,
            float width, float height, double minX, double minY, double diffX, double diffY, Paint paint);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = 12 * getResources().getDisplayMetrics().density;
        float border = textSize;
        float width = getWidth() - 2 * border;
        float height = getHeight() - 2 * border - textSize;
        if (width <= 0 || height <= 0) {
            return;
        }

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewDataInterface v : s.getValues()) {
                minX = Math.min(minX, v.getX());
                maxX = Math.max(maxX, v.getX());
                minY = Math.min(minY, v.getY());
                maxY = Math.max(maxY, v.getY());
            }
        }
        if (viewportSize > 0) {
            minX = viewportStart;
            maxX = viewportStart + viewportSize;
        }
        double diffX = maxX > minX ? maxX - minX : 1;
        double diffY = maxY > minY ? maxY - minY : 1;

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, getWidth() / 2f, textSize, paint);

        float top = border + textSize;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1);
        // Only two bare axis lines are drawn, with no grid or axis labels, which GraphView itself
        // draws.
        canvas.drawLine(border, top + height, border + width, top + height, paint);
        canvas.drawLine(border, top, border, top + height, paint);

        canvas.save();
        canvas.clipRect(border, top, border + width, top + height);
        for (GraphViewSeries s : series) {
            GraphViewDataInterface[] values = s.getValues();
            paint.setColor(s.style.color);
            paint.setStrokeWidth(s.style.thickness);
            drawSeries(canvas, values, border, top, width, height, minX, minY, diffX, diffY, paint);
        }
        canvas.restore();

        if (showLegend && !series.isEmpty()) {
            float lineHeight = textSize * 1.5f;
            float legendHeight = lineHeight * series.size();
            float legendLeft = border + width - style.getLegendWidth();
            float legendTop;
            if (legendAlign == LegendAlign.TOP) {
                legendTop = top;
            } else if (legendAlign == LegendAlign.BOTTOM) {
                legendTop = top + height - legendHeight;
            } else {
                legendTop = top + (height - legendHeight) / 2;
            }
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < series.size(); i++) {
                GraphViewSeries s = series.get(i);
                float y = legendTop + lineHeight * i;
                paint.setColor(s.style.color);
                canvas.drawRect(legendLeft, y + lineHeight / 4, legendLeft + textSize / 2,
                        y + lineHeight / 4 + textSize / 2, paint);
                canvas.drawText(s.description == null ? "" : s.description, legendLeft + textSize,
                        y + lineHeight / 4 + textSize / 2, paint);
            }
        }
    }
}
