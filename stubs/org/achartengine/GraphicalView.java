/*
 * Stand-in for the chart library (not served): a view that draws each series as a line with its
 * points inside the axis ranges, the axes, the grid at the text labels, and the X and Y text
 * labels.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    private float toX(double x, int left, int right) {
        double span = renderer.getXAxisMax() - renderer.getXAxisMin();
        return (float) (left + (x - renderer.getXAxisMin()) / span * (right - left));
    }

    private float toY(double y, int top, int bottom) {
        double span = renderer.getYAxisMax() - renderer.getYAxisMin();
        return (float) (bottom - (y - renderer.getYAxisMin()) / span * (bottom - top));
    }

    /**
     * No legend, automatic labels or setShowGrid grid is drawn; AChartEngine draws each when
     * enabled, and the legend by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = renderer.getMargins();
        int left = margins[1];
        int top = margins[0];
        int right = getWidth() - margins[3];
        int bottom = getHeight() - margins[2] - (int) renderer.getLabelsTextSize();
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawColor(renderer.getMarginsColor());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStrokeWidth(1);

        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            float x = toX(label.getKey(), left, right);
            if (renderer.isShowCustomTextGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(x, top, x, bottom, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(label.getValue(), x, bottom + renderer.getLabelsTextSize(), paint);
        }
        paint.setTextAlign(renderer.getYLabelsAlign());
        for (Map.Entry<Double, String> label : renderer.getYTextLabels().entrySet()) {
            float y = toY(label.getKey(), top, bottom);
            if (renderer.isShowCustomTextGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(label.getValue(), left - 4, y + renderer.getLabelsTextSize() / 3, paint);
        }

        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            // Renderers repeat round-robin when there are fewer of them than series (5 series, 2
            // renderers: series 4 uses renderer 0); AChartEngine rejects that mismatch.
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s
                    % renderer.getSeriesRendererCount());
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = toX(series.getX(i), left, right);
                float y = toY(series.getY(i), top, bottom);
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                // Each point is a circle of the point size and the series' PointStyle is ignored,
                // where AChartEngine draws that style's shape.
                canvas.drawCircle(x, y, renderer.getPointSize(), paint);
                lastX = x;
                lastY = y;
            }
        }
        canvas.restore();
    }
}
