// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v2-style API): a plain
// view that draws each data set as a line with dots, scaled to the view, over two axis lines;
// only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private String description = "";
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8 * density;
        float left = pad;
        float top = pad;
        float right = getWidth() - pad;
        float bottom = getHeight() - pad;
        paint.setStrokeWidth(density);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        if (data == null) {
            return;
        }
        float min = 0;
        float max = 0;
        int lastIndex = data.getXVals().size() - 1;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
                lastIndex = Math.max(lastIndex, e.getXIndex());
            }
        }
        if (max == min) {
            max = min + 1;
        }
        float xStep = (right - left) / Math.max(lastIndex, 1);
        float yScale = (bottom - top) / (max - min);
        paint.setStrokeWidth(2 * density);
        for (LineDataSet set : data.getDataSets()) {
            float prevX = 0;
            float prevY = 0;
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float x = left + e.getXIndex() * xStep;
                float y = bottom - (e.getVal() - min) * yScale;
                if (!first) {
                    paint.setColor(set.getColor());
                    canvas.drawLine(prevX, prevY, x, y, paint);
                }
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, 3 * density, paint);
                prevX = x;
                prevY = y;
                first = false;
            }
        }
    }
}
