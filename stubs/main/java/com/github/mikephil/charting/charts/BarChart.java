// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v2-style API): a plain
// view that draws the data sets as side-by-side bars per x index, scaled to the view, over two
// axis lines; only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private String description = "";
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** No animation here: the bars are simply drawn again. */
    public void animateXY(int durationMillisX, int durationMillisY) {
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
        if (data == null || data.getDataSets().isEmpty()) {
            return;
        }
        float min = 0;
        float max = 0;
        int groups = data.getXVals().size();
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
                groups = Math.max(groups, e.getXIndex() + 1);
            }
        }
        if (max == min) {
            max = min + 1;
        }
        float groupWidth = (right - left) / Math.max(groups, 1);
        float barWidth = groupWidth * 0.8f / data.getDataSets().size();
        float yScale = (bottom - top) / (max - min);
        float zeroY = bottom + min * yScale;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            paint.setColor(set.getColor());
            for (BarEntry e : set.getEntries()) {
                float x = left + e.getXIndex() * groupWidth + groupWidth * 0.1f + s * barWidth;
                float y = bottom - (e.getVal() - min) * yScale;
                canvas.drawRect(x, Math.min(y, zeroY), x + barWidth, Math.max(y, zeroY), paint);
            }
        }
    }
}
