/*
 * Shows one screen of readings: a line chart of recent PM2.5 history plus the current temperature,
 * humidity, UV and barometer values, all read from the shared NearApplication instance. onCreate
 * sets up the action bar and display metrics, then initView wires the views, builds the chart
 * through CreateChart and fills the texts through setValue. CreateChart takes x positions from
 * getXdata and scaled y values from getYdata, configures an achartengine renderer through
 * buildRenderer, setYLabel and setChartSettings, and adds the line chart view to the layout. Menu
 * items, buttons and the share dialog mostly start another activity and finish this one; sharing
 * captures the chart layout as an image through HomeActivity.
 */
package com.melrolia.near.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;
import com.melrolia.near.util.Utility;
import com.melrolia.near.view.ScrollDownBT;
import com.melrolia.near.view.ScrollDownLL;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

@SuppressLint("UseSparseArrays")
public class ChartActivity extends Activity implements OnClickListener {

    /**
     * Set in the constructor, before onCreate runs, to the most recently constructed instance;
     * getInstance returns it, and nothing in this class clears it.
     */
    public static ChartActivity Activity_instance = null;
    public static ChartActivity getInstance() {
        return Activity_instance;
    }

    public ChartActivity() {
        super();
        Activity_instance = this;
    }

    private String TAG = "Chart";

    private Button btn_chart_index;
    private Button btn_chart_sug;
    private Button btn_chart_pm25;
    public MenuItem action_btlink;
    private Menu mainMenu;
    public Context mcontext;
    private LinearLayout chart_chart;
    private ScrollDownBT chart_scroll;
    private ScrollDownLL scroll_layout_big;
    public DisplayMetrics metrics;
    private LinearLayout scroll_ll;
    private TextView chart_sug_text, chart_sug_data, temp_value, temp_unit, hum_value, hum_unit, uv_value, uv_unit,
            baro_value, baro_unit;
    public AlertDialog.Builder attachbuilder;
    private AlertDialog attachbuilderalert;
    private LinearLayout share_facebook, share_other;
    private RelativeLayout chart_layout;

    /**
     * Height of scroll_ll after its first layout pass, recorded by the global layout listener in
     * initView; initScroll restores the scroll button to this height, and it stays 0 until that
     * layout has happened.
     */
    private int Scroll_OriginY;

    /**
     * SyncView compares against these IDs; ScrollDown_BT_ID is given to the scroll button created
     * in code in initView, which has no ID from the layout resources.
     */
    public class Const {
        public static final int ScrollDown_BT_ID = 0XCB;
        public static final int ScrollUP_LL_ID = 0XCC;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, since the window rejects feature
        // requests once content is set; it enables the action bar that getActionBar returns on the
        // next lines.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().setTitle(getResources().getString(R.string.index_des));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_chart);
        // metrics must be filled before initView runs, because initView sizes the scroll button
        // from metrics.xdpi.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        chart_layout = (RelativeLayout) findViewById(R.id.chart_layout);
        // Picks the background photo for PM2.5 levels 1 to 5; any other level leaves the
        // background defined by the layout.
        switch (NearApplication.getInstance().pm25_lv) {
        case 1:
            chart_layout.setBackgroundResource(R.drawable.photo_level1);
            break;
        case 2:
            chart_layout.setBackgroundResource(R.drawable.photo_level2);
            break;
        case 3:
            chart_layout.setBackgroundResource(R.drawable.photo_level3);
            break;
        case 4:
            chart_layout.setBackgroundResource(R.drawable.photo_level4);
            break;
        case 5:
            chart_layout.setBackgroundResource(R.drawable.photo_level5);
            break;
        }
        // mcontext is assigned here and used by the preference lookups below and by later
        // navigation in onOptionsItemSelected, onClick and onBackPressed, so initView must run
        // before any of those.
        mcontext = this;
        chart_chart = (LinearLayout) findViewById(R.id.chart_chart);

        scroll_ll = (LinearLayout) findViewById(R.id.scroll_layout);

        chart_scroll = new ScrollDownBT(ChartActivity.this);
        // Converts 25 density-independent units to pixels using the horizontal dpi; on a 320 dpi
        // screen the button is 25 * 320 / 160 = 50 pixels tall.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (25 * metrics.xdpi / 160f));
        chart_scroll.setLayoutParams(lp);
        chart_scroll.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_icon));
        chart_scroll.setScaleType(ScaleType.CENTER);
        // An alpha of 0 makes the button's background fully transparent, so only the dropdown icon
        // is visible.
        chart_scroll.getBackground().setAlpha(0);
        chart_scroll.setId(Const.ScrollDown_BT_ID);
        // Index 0 puts the button first in scroll_ll, ahead of the children declared in the
        // layout.
        scroll_ll.addView(chart_scroll, 0, lp);

        ViewTreeObserver vto = scroll_ll.getViewTreeObserver();
        // getHeight is 0 until scroll_ll has been laid out, so its height is read in the first
        // global layout callback. The listener then removes itself, so later layouts, including
        // those caused by SyncView resizing the button, do not overwrite Scroll_OriginY.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Scroll_OriginY = scroll_ll.getHeight();
                scroll_ll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        chart_scroll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        scroll_layout_big = (ScrollDownLL) findViewById(R.id.scrollDOWN_layout_big);

        scroll_layout_big.setOnClickListener(this);

        temp_value = (TextView) findViewById(R.id.chart_temp_data);
        temp_unit = (TextView) findViewById(R.id.chart_temp_unit);
        hum_value = (TextView) findViewById(R.id.chart_hum_data);
        hum_unit = (TextView) findViewById(R.id.chart_hum_unit);
        uv_value = (TextView) findViewById(R.id.chart_uv_data);
        uv_unit = (TextView) findViewById(R.id.chart_uv_unit);
        baro_value = (TextView) findViewById(R.id.chart_baro_data);
        baro_unit = (TextView) findViewById(R.id.chart_baro_unit);

        // These texts are set again by setValue at the end of initView, which also formats the
        // temperature with its fraction.
        temp_value.setText(NearApplication.getInstance().temp + "");
        // A true value for key_temp_unit selects Fahrenheit; the default, false, gives Celsius.
        if (Utility.getSharedPreferenceValue(mcontext, "key_temp_unit", false)) {
            temp_unit.setText(getResources().getString(R.string.temp_do) + "F");
        } else {
            temp_unit.setText(getResources().getString(R.string.temp_do) + "C");
        }
        hum_value.setText(NearApplication.getInstance().hum + "");
        hum_unit.setText(getResources().getString(R.string.persent));
        uv_value.setText(NearApplication.getInstance().uv + "");
        uv_unit.setText(getResources().getString(R.string.lv));
        baro_value.setText(NearApplication.getInstance().baro + "");

        btn_chart_sug = (Button) findViewById(R.id.btn_chart_sug);
        btn_chart_sug.setOnClickListener(this);
        btn_chart_index = (Button) findViewById(R.id.btn_chart_index);
        btn_chart_index.setOnClickListener(this);
        btn_chart_pm25 = (Button) findViewById(R.id.btn_chart_pm25);
        btn_chart_pm25.setOnClickListener(this);

        // CreateChart adds its view to chart_chart, so chart_chart has to be looked up first, as
        // it is above.
        CreateChart(4);

        setValue();

    }

    private void setValue() {
        // Temperature is stored as a whole part, temp, and a fractional part, tempfloat. In
        // Celsius the two are joined as text, so temp 23 with tempfloat 5 shows "23.5";
        // Utility.getFahrenheitText handles the Fahrenheit conversion.
        boolean flag = Utility.getSharedPreferenceValue(mcontext, "key_temp_unit", false);
        if (flag) {
            temp_value.setText(Utility.getFahrenheitText(NearApplication.getInstance().temp,
                    NearApplication.getInstance().tempfloat));
            temp_unit.setText(getResources().getString(R.string.temp_do) + "F");
        } else {
            temp_value.setText(NearApplication.getInstance().temp + "." + NearApplication.getInstance().tempfloat);
            temp_unit.setText(getResources().getString(R.string.temp_do) + "C");
        }
        hum_value.setText(NearApplication.getInstance().hum + "");
        hum_unit.setText(getResources().getString(R.string.persent));
        uv_value.setText(NearApplication.getInstance().uv + "");
        uv_unit.setText(getResources().getString(R.string.lv));
        baro_value.setText(NearApplication.getInstance().baro + "");
    }

    /*
     * type: 1 : temp 2 : baro 3 : uv 4 : pm25 5 : hum
     */
    private void CreateChart(int type) {
        // Each case fills titles, x and y with exactly one series. buildDatset uses titles.length
        // to decide how many entries of x and y to read.
        String[] titles = null;
        List<double[]> x = new ArrayList<double[]>();
        List<double[]> y = new ArrayList<double[]>();

        // One color and one point style give a single series renderer, and setChartSettings later
        // reads it back as series 0.
        int[] colors = new int[] { Color.WHITE };
        PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };
        XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles, true);

        // The parameter is overwritten here, so whatever the caller passes, only case 4 (PM2.5)
        // builds the chart.
        type = 4;
        switch (type) {
        case 1:
            // set chart temp
            titles = new String[] { getResources().getString(R.string.temperature) };
            x.add(getXdata(type));
            y.add(getYdata(type));

            setYLabelTemp(renderer, getResources().getString(R.string.temperature));
            setChartSettings(renderer, "", getResources().getString(R.string.time), "", 0, 6, 0, 8,
                    NearApplication.getInstance().TEMPdate, Color.GRAY);
            break;
        case 2:
            // set chart baro
            titles = new String[] { getResources().getString(R.string.barometer) };
            x.add(getXdata(type));
            y.add(getYdata(type));

            // With a step of 300, setYLabel puts 0, 300, ..., 2100 at y = 0..7 and the title at y
            // = 8, the top of the 0..8 range passed to setChartSettings.
            setYLabel(renderer, 300, getResources().getString(R.string.barometer));
            setChartSettings(renderer, "", getResources().getString(R.string.time), "", 0, 6, 0, 8,
                    NearApplication.getInstance().BAROdate, Color.GRAY);
            break;
        case 3:
            // set chart uv
            titles = new String[] { getResources().getString(R.string.uv) };
            x.add(getXdata(type));
            y.add(getYdata(type));

            setYLabel(renderer, 2, getResources().getString(R.string.uv));
            setChartSettings(renderer, "", getResources().getString(R.string.time), "", 0, 6, 0, 8,
                    NearApplication.getInstance().UVdate, Color.GRAY);
            break;
        case 4:

            titles = new String[] { getResources().getString(R.string.pm25) };
            x.add(getXdata(type));
            y.add(getYdata(type));

            String[] yAxis;
            // The CN locale shows numbers on the data's scale (PM2.5 / 25); other locales take
            // their labels from string resources. Either way there are four labels, placed at
            // y = 0..3.
            if (Locale.getDefault().getCountry().equals("CN")) {
                yAxis = new String[] { "0", "25", "50", "75" };
            } else {
                yAxis = new String[] { "0", getResources().getString(R.string.pm25_1),
                        getResources().getString(R.string.pm25_3), getResources().getString(R.string.pm25_4) };
            }
            setYLabel(renderer, yAxis, getResources().getString(R.string.pm25));
            // yMax is yAxis.length, which is 4, the position where setYLabel places the axis
            // title. The title therefore sits at the top of the axis, above the four value labels
            // at 0..3.
            setChartSettings(renderer, "", getResources().getString(R.string.time), "", 0, 6, 0, yAxis.length,
                    NearApplication.getInstance().PM25date, Color.GRAY);
            break;
        case 5:
            // set chart hum
            titles = new String[] { getResources().getString(R.string.humidity) };
            x.add(getXdata(type));
            y.add(getYdata(type));

            setYLabel(renderer, 15, getResources().getString(R.string.humidity));
            setChartSettings(renderer, "", getResources().getString(R.string.time), "", 0, 6, 0, 8,
                    NearApplication.getInstance().HUMdate, Color.GRAY);
            break;
        }

        // buildDatset pairs each x array with the y array at the same index. The x array's length,
        // which comes from the date list, decides how many of the seven y slots are plotted.
        XYMultipleSeriesDataset dataset = buildDatset(titles, x, y);
        View chart = ChartFactory.getLineChartView(this, dataset, renderer);

        chart_chart.addView(chart);
    }

    /*
     * type: 1 : temp 2 : baro 3 : uv 4 : pm25 5 : hum
     */
    private double[] getYdata(int type) {
        // Every case allocates 7 slots. With at least 7 entries, slot i takes entry size - (7 -
        // i), so the last seven readings land in order; with 10 entries, slots 0..6 take entries
        // 3..9. With fewer than 7 entries, the first size slots copy entries from index 0 and the
        // remaining slots stay 0.0. Each reading is divided by a per-type factor to fit the
        // chart's y scale.
        double[] datarow = null;
        // avg and counter sum and count the nonzero readings; only the type 4 block below turns
        // them into an average, which goes to the log.
        int avg = 0, counter = 0;
        switch (type) {
        case 1:
            datarow = new double[7];
            if (NearApplication.getInstance().TEMPdata.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    datarow[i] = (double) NearApplication.getInstance().TEMPdata
                            .get(NearApplication.getInstance().TEMPdata.size() - (7 - i)) / 14.28;
                    if (NearApplication.getInstance().TEMPdata
                            .get(NearApplication.getInstance().TEMPdata.size() - (7 - i)) != 0) {
                        avg += NearApplication.getInstance().TEMPdata.get(i);
                        counter++;
                    }
                }
            } else {
                for (int i = 0; i < NearApplication.getInstance().TEMPdata.size(); i++) {
                    datarow[i] = (double) NearApplication.getInstance().TEMPdata.get(i) / 14.28;
                    if (NearApplication.getInstance().TEMPdata.get(i) != 0) {
                        avg += NearApplication.getInstance().TEMPdata.get(i);
                        counter++;
                    }
                }
            }

            break;
        case 2:
            datarow = new double[7];
            if (NearApplication.getInstance().BAROdata.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    datarow[i] = (double) NearApplication.getInstance().BAROdata
                            .get(NearApplication.getInstance().BAROdata.size() - (7 - i)) / 28.57;
                    if (NearApplication.getInstance().BAROdata
                            .get(NearApplication.getInstance().BAROdata.size() - (7 - i)) != 0) {
                        avg += NearApplication.getInstance().BAROdata.get(i);
                        counter++;
                    }
                }
            } else {
                for (int i = 0; i < NearApplication.getInstance().BAROdata.size(); i++) {
                    datarow[i] = (double) NearApplication.getInstance().BAROdata.get(i) / 28.57;
                    if (NearApplication.getInstance().BAROdata.get(i) != 0) {
                        avg += NearApplication.getInstance().BAROdata.get(i);
                        counter++;
                    }
                }
            }
            break;
        case 3:
            datarow = new double[7];
            if (NearApplication.getInstance().UVdata.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    datarow[i] = (double) NearApplication.getInstance().UVdata
                            .get(NearApplication.getInstance().UVdata.size() - (7 - i)) / 2.14;
                    if (NearApplication.getInstance().UVdata
                            .get(NearApplication.getInstance().UVdata.size() - (7 - i)) != 0) {
                        avg += NearApplication.getInstance().UVdata.get(i);
                        counter++;
                    }
                }
            } else {
                for (int i = 0; i < NearApplication.getInstance().UVdata.size(); i++) {
                    datarow[i] = (double) NearApplication.getInstance().UVdata.get(i) / 2.14;
                    if (NearApplication.getInstance().UVdata.get(i) != 0) {
                        avg += NearApplication.getInstance().UVdata.get(i);
                        counter++;
                    }
                }
            }
            break;
        case 4:
            datarow = new double[7];
            if (NearApplication.getInstance().PM25data.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    // Dividing by 25 matches the CN y labels 0, 25, 50 and 75 at y = 0..3, so a
                    // reading of 50 plots at y = 2.
                    datarow[i] = NearApplication.getInstance().PM25data
                            .get(NearApplication.getInstance().PM25data.size() - (7 - i)) / 25;
                    if (NearApplication.getInstance().PM25data
                            .get(NearApplication.getInstance().PM25data.size() - (7 - i)) != 0) {
                        avg += NearApplication.getInstance().PM25data.get(NearApplication.getInstance().PM25data.size()
                                - (7 - i));
                        counter++;
                    }
                }
            } else {
                for (int i = 0; i < NearApplication.getInstance().PM25data.size(); i++) {
                    datarow[i] = NearApplication.getInstance().PM25data.get(i) / 25;
                    if (NearApplication.getInstance().PM25data.get(i) != 0) {
                        avg += NearApplication.getInstance().PM25data.get(i);
                        counter++;
                        Log.e("avg", "pm25 ++ =" + avg + " " + NearApplication.getInstance().PM25data.get(i)
                                + " counter= " + counter);
                    }
                }
            }
            break;
        case 5:
            datarow = new double[7];
            if (NearApplication.getInstance().HUMdata.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    datarow[i] = (double) NearApplication.getInstance().HUMdata
                            .get(NearApplication.getInstance().HUMdata.size() - (7 - i)) / 14.28;
                    if (NearApplication.getInstance().HUMdata
                            .get(NearApplication.getInstance().HUMdata.size() - (7 - i)) != 0) {
                        avg += NearApplication.getInstance().HUMdata.get(i);
                        counter++;
                    }
                }
            } else {
                for (int i = 0; i < NearApplication.getInstance().HUMdata.size(); i++) {
                    datarow[i] = (double) NearApplication.getInstance().HUMdata.get(i) / 14.28;
                    if (NearApplication.getInstance().HUMdata.get(i) != 0) {
                        avg += NearApplication.getInstance().HUMdata.get(i);
                        counter++;
                    }
                }
            }
            break;
        }

        // If no reading is nonzero, counter stays 0 and the integer division throws
        // ArithmeticException. The catch only logs it, and datarow is still returned.
        if (type == 4) {
            try {
                avg = avg / counter;
                Log.e("avg", "pm25 avg =" + avg);
            } catch (Exception ex) {
                Log.e("avg", "pm25 avg ex =" + ex);
            }
        }

        return datarow;
    }

    /**
     * Gives x positions 0..6 for as many points as there are dates, capped at 7. With fewer than 7
     * dates the array holds only those, so buildDatset plots no unfilled slot.
     */
    private double[] getXdata(int type) {
        // The 7-slot array serves the full case; the shorter branches replace it with an array
        // sized to the date list. For example, 3 dates give [0, 1, 2], and 0 dates give an empty
        // array and therefore an empty series.
        double[] timerow = new double[7];

        switch (type) {
        case 1:
            if (NearApplication.getInstance().TEMPdate.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    timerow[i] = i;
                }
            } else {
                timerow = new double[NearApplication.getInstance().TEMPdate.size()];
                for (int i = 0; i < NearApplication.getInstance().TEMPdate.size(); i++) {
                    timerow[i] = i;
                }
            }

            break;
        case 2:
            if (NearApplication.getInstance().BAROdate.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    timerow[i] = i;
                }
            } else {
                timerow = new double[NearApplication.getInstance().BAROdate.size()];
                for (int i = 0; i < NearApplication.getInstance().BAROdate.size(); i++) {
                    timerow[i] = i;
                }
            }
            break;
        case 3:
            if (NearApplication.getInstance().UVdate.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    timerow[i] = i;
                }
            } else {
                timerow = new double[NearApplication.getInstance().UVdate.size()];
                for (int i = 0; i < NearApplication.getInstance().UVdate.size(); i++) {
                    timerow[i] = i;
                }
            }
            break;
        case 4:
            if (NearApplication.getInstance().PM25date.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    timerow[i] = i;
                }
            } else {
                timerow = new double[NearApplication.getInstance().PM25date.size()];
                for (int i = 0; i < NearApplication.getInstance().PM25date.size(); i++) {
                    timerow[i] = i;
                }
            }
            break;
        case 5:
            if (NearApplication.getInstance().HUMdate.size() >= 7) {
                for (int i = 0; i < 7; i++) {
                    timerow[i] = i;
                }
            } else {
                timerow = new double[NearApplication.getInstance().HUMdate.size()];
                for (int i = 0; i < NearApplication.getInstance().HUMdate.size(); i++) {
                    timerow[i] = i;
                }
            }
            break;
        }

        return timerow;
    }

    /**
     * Sets axis ranges, colors, label sizes and disables interaction, then adds the x date labels
     * through setXLabel. It reads series renderer 0, so buildRenderer must already have added at
     * least one.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
            double xMin, double xMax, double yMin, double yMax, ArrayList<String> dateArray, int GridColor) {
        renderer.setAxisTitleTextSize(24.5f);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);

        renderer.setYLabelsAlign(Align.RIGHT);

        renderer.setAxesColor(Color.WHITE);
        renderer.setLabelsTextSize(30.5f);

        renderer.setLabelsColor(Color.WHITE); // x,y 軸數字顏色
        renderer.setMarginsColor(Color.TRANSPARENT);
        renderer.setShowGrid(true);
        renderer.setGridColor(GridColor);

        renderer.setZoomButtonsVisible(false);
        renderer.setPointSize(5.5f);

        renderer.setZoomEnabled(false, false);
        renderer.setInScroll(false);

        // With zero automatic labels on both axes, only the text labels added through
        // addXTextLabel and addYTextLabel appear, and setShowCustomTextGrid draws grid lines at
        // those positions.
        renderer.setXLabels(0);
        renderer.setYLabels(0);

        renderer.setShowCustomTextGrid(true);

        renderer.setPanEnabled(false, false);

        // achartengine reads margins in the order top, left, bottom, right.
        renderer.setMargins(new int[] { 40, 100, 5, 38 });
        // This replaces the TRANSPARENT margin color set above with red at alpha 0, which still
        // draws nothing visible.
        renderer.setMarginsColor(Color.argb(0, 255, 0, 0));

        // Hides the legend entry of the single series.
        renderer.getSeriesRendererAt(0).setShowLegendItem(false);

        setXLabel(renderer, dateArray);
    }

    /*
     * 設置X軸顯示的日期
     */
    private void setXLabel(XYMultipleSeriesRenderer renderer, ArrayList<String> dateArray) {

        // With fewer than 7 dates, positions 0..size-1 get the dates and positions size..7 get
        // empty labels. For 3 dates, positions 0..2 get dates, then i runs from 4 down to 0 and
        // blanks positions 3, 4, 5, 6 and 7. With 7 or more dates, position k gets entry size - (7
        // - k) for k = 1..6, matching the readings that getYdata places there, and position 0 gets
        // no label.
        if (dateArray.size() < 7) {
            for (int i = 0; i <= dateArray.size() - 1; i++) {
                renderer.addXTextLabel(i, dateArray.get(i));
            }
            for (int i = (7 - dateArray.size()); i >= 0; i--) {
                renderer.addXTextLabel(7 - i, "");
            }
        } else {
            renderer.addXTextLabel(1, dateArray.get(dateArray.size() - 6));
            renderer.addXTextLabel(2, dateArray.get(dateArray.size() - 5));
            renderer.addXTextLabel(3, dateArray.get(dateArray.size() - 4));
            renderer.addXTextLabel(4, dateArray.get(dateArray.size() - 3));
            renderer.addXTextLabel(5, dateArray.get(dateArray.size() - 2));
            renderer.addXTextLabel(6, dateArray.get(dateArray.size() - 1));
        }
    }

    /*
     * 設置Y軸顯示的刻度格式
     */
    private void setYLabel(XYMultipleSeriesRenderer renderer, int carve, String title) {

        // Places eight labels, carve multiples at y = 0..7, and puts the title one step higher at
        // y = 8.
        for (int i = 0; i <= 7; i++) {
            renderer.addYTextLabel(i, String.valueOf(carve * i));
        }
        renderer.addYTextLabel(8, title);
    }

    private void setYLabel(XYMultipleSeriesRenderer renderer, String[] carves, String title) {
        // Value i is labelled at y = i, and the title goes at y = carves.length, one step above
        // the last value.
        int size = carves.length;
        for (int i = 0; i < size; i++) {
            renderer.addYTextLabel(i, String.valueOf(carves[i]));
        }
        renderer.addYTextLabel(size, title);
    }

    private void setYLabelTemp(XYMultipleSeriesRenderer renderer, String title) {
        renderer.addYTextLabel(0, "-40");
        renderer.addYTextLabel(0, "-20");
        renderer.addYTextLabel(0, "0");
        renderer.addYTextLabel(0, "20");
        renderer.addYTextLabel(0, "40");
        renderer.addYTextLabel(0, "60");
        renderer.addYTextLabel(7, title);
    }

    /**
     * Builds an XY multiple series renderer.
     * 
     * @param colors
     *            the series rendering colors
     * @param styles
     *            the series point styles
     * @return the XY multiple series renderers
     */
    private XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles, boolean fill) {
        // setFillPoints(fill) overrides the earlier setFillPoints(true), so the fill argument
        // decides. styles[i] is read for every color, so styles needs at least as many entries as
        // colors.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setFillPoints(true);
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            r.setFillPoints(fill);
            r.setLineWidth((float) 5);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    /**
     * Builds an XY multiple dataset using the provided values.
     * 
     * @param titles
     *            the series titles
     * @param xValues
     *            the values for the X axis
     * @param yValues
     *            the values for the Y axis
     * @return the XY multiple dataset
     */
    private XYMultipleSeriesDataset buildDatset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // Each title becomes one series, so xValues and yValues need one entry per title, and each
        // y array must be at least as long as its x array. The series title is then set to "".
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            XYSeries series = new XYSeries(titles[i]);
            series.setTitle("");
            double[] xV = xValues.get(i);
            double[] yV = yValues.get(i);
            int seriesLength = xV.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(xV[k], yV[k]);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.index, menu);
        // Kept in a field because onPrepareOptionsMenu, which runs after this method, sets its
        // icon from the link and battery state.
        action_btlink = menu.findItem(R.id.action_btlink);
        action_btlink.setVisible(false);
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch that navigates starts its target and then finishes this activity, so the
        // chart screen is not left behind on the back stack.
        Intent intent = new Intent();
        switch (item.getItemId()) {
        // Up navigation takes the same path as onBackPressed: it starts HomeActivity with the
        // slide-from-top transition and finishes this activity.
        case android.R.id.home:
            Intent backIntent = new Intent();
            backIntent.setClass(mcontext, HomeActivity.class);
            startActivity(backIntent);
            overridePendingTransition(R.anim.slidein_top, R.anim.slideout_top);
            finish();
            break;
        case R.id.action_btlink:
            // While a Bluetooth link is active in the background, this item does nothing;
            // otherwise it opens PairActivity.
            if (!NearApplication.getInstance().hasBTLinkBackground) {
                intent.setClass(ChartActivity.this, PairActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
            break;
        case R.id.MENU_PAIR:
            intent.setClass(ChartActivity.this, PairActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            break;
        case R.id.ShareB:
            // Relies on HomeActivity's live instance for the connectivity check; without internet
            // access, only a toast is shown and no dialog opens.
            if (!HomeActivity.getInstance().InternetStatusCheck()) {
                Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                break;
            }
            View v_pop = getLayoutInflater().inflate(R.layout.share_layout, null);
            // The dialog is kept in attachbuilderalert so the share cases in onClick can dismiss
            // it. share_facebook and share_other exist only inside this dialog, so those onClick
            // cases can only run after this branch has executed.
            attachbuilderalert = new AlertDialog.Builder(ChartActivity.this)
                    .setTitle(getResources().getString(R.string.share)).setView(v_pop).show();

            share_facebook = (LinearLayout) v_pop.findViewById(R.id.share_facebook);
            share_facebook.setOnClickListener(this);
            share_other = (LinearLayout) v_pop.findViewById(R.id.share_other);
            share_other.setOnClickListener(this);
            break;
        case R.id.MENU_SETTING:
            intent.setClass(ChartActivity.this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            break;
        case R.id.MENU_ABOUT:
            intent.setClass(ChartActivity.this, ConfigurationAbout.class);
            Bundle aboutbundle = new Bundle();

            // With a live link, the battery text is refreshed from int_batt_lv; without one, the
            // hardware version is replaced by the no-device hint. Both values then reach
            // ConfigurationAbout in a bundle under "ABOUTDATA".
            if (NearApplication.getInstance().hasBTLinkBackground) {
                NearApplication.getInstance().batt_lv = NearApplication.getInstance().int_batt_lv + "";
            } else {
                NearApplication.getInstance().hardware_ver = getResources().getString(R.string.no_pair_device_hit);
            }

            aboutbundle.putString("battery", NearApplication.getInstance().batt_lv);
            aboutbundle.putString("hardware_version", NearApplication.getInstance().hardware_ver);
            intent.putExtra("ABOUTDATA", aboutbundle);

            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            break;
        }

        // Returns true for every item, including ones no case handles.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Battery icon ranges: values below 25, including negative ones, show level 1; 25-50 show
        // level 2; 51-75 show level 3; 76-100 show level 4; exactly 213 shows level 0; any other
        // value above 100 falls back to level 2. For example, 60 shows level 3.
        if (NearApplication.getInstance().hasBTLinkBackground) {
            if (NearApplication.getInstance().int_batt_lv < 25) {
                action_btlink.setIcon(getResources().getDrawable(R.drawable.act_battery_1));
            } else if (NearApplication.getInstance().int_batt_lv <= 50) {
                action_btlink.setIcon(getResources().getDrawable(R.drawable.act_battery_2));
            } else if (NearApplication.getInstance().int_batt_lv <= 75) {
                action_btlink.setIcon(getResources().getDrawable(R.drawable.act_battery_3));
            } else if (NearApplication.getInstance().int_batt_lv <= 100) {
                action_btlink.setIcon(getResources().getDrawable(R.drawable.act_battery_4));
            } else if (NearApplication.getInstance().int_batt_lv == 213) {
                action_btlink.setIcon(getResources().getDrawable(R.drawable.act_battery_0));
            } else {
                action_btlink.setIcon(getResources().getDrawable(R.drawable.act_battery_2));
            }
        } else {
            if (!NearApplication.getInstance().hasBTLinkBackground) {
                action_btlink.setIcon(getResources().getDrawable(R.drawable.bluetooth_off));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; the launch below still goes ahead and
        // opens HomeActivity with the slide transition.
        super.onBackPressed();
        Intent backIntent = new Intent();
        backIntent.setClass(mcontext, HomeActivity.class);
        startActivity(backIntent);
        overridePendingTransition(R.anim.slidein_top, R.anim.slideout_top);
        finish();

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        Bundle sugbundle = new Bundle();
        // The three suggestion buttons open SuggestionActivity with action_from set to 3, 5 or 4
        // in the "ABOUTDATA" bundle. The share cases are reached from the dialog built in
        // onOptionsItemSelected.
        switch (v.getId()) {
        case R.id.btn_chart_sug:
            intent.setClass(mcontext, SuggestionActivity.class);
            sugbundle.putInt("action_from", 3);
            intent.putExtra("ABOUTDATA", sugbundle);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();

            break;
        case R.id.btn_chart_index:
            intent.setClass(mcontext, SuggestionActivity.class);
            sugbundle.putInt("action_from", 5);
            intent.putExtra("ABOUTDATA", sugbundle);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            break;
        case R.id.btn_chart_pm25:

            intent.setClass(mcontext, SuggestionActivity.class);
            sugbundle.putInt("action_from", 4);
            intent.putExtra("ABOUTDATA", sugbundle);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();

            break;
        case R.id.share_facebook:

            attachbuilderalert.dismiss();
            Intent shareFBIntent = new Intent(ChartActivity.this, ShareEditorActivity.class);
            Bundle sharebundle = new Bundle();
            // Both the captured picture string from getScreen and the suggestion text come from
            // HomeActivity.getInstance(), so HomeActivity must have been created in this process.
            sharebundle.putString("EXTRA_PICTURE", HomeActivity.getInstance().getScreen(chart_layout));
            sharebundle.putString("EXTRA_TEXT", HomeActivity.getInstance().setSugtext());

            shareFBIntent.putExtra("SHAREDATA", sharebundle);
            startActivity(shareFBIntent);
            finish();
            break;

        case R.id.share_other:
            String shareBody = HomeActivity.getInstance().setSugtext();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

            attachbuilderalert.dismiss();
            String path = null;
            try {
                // insertImage copies the captured file into the media store and returns its
                // content URI as a string, or null if the image could not be stored. A missing
                // file throws FileNotFoundException, which also leaves path null.
                path = MediaStore.Images.Media.insertImage(ChartActivity.this.getContentResolver(), HomeActivity
                        .getInstance().getScreen(chart_layout), "title", null);
            } catch (FileNotFoundException error) {
                error.printStackTrace();
            }

            // With an image URI, the chooser shares the picture. Otherwise it falls back to plain
            // text, using the suggestion text as the body.
            if (path != null) {
                sharingIntent.setType("image/*");
                Uri screenshotUri = Uri.parse(path);

                sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            }

            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));

            break;
        }
    }

    /**
     * finish is called before startActivity, and the launch still happens because finishing only
     * takes effect after this call returns to the framework.
     */
    public void StartHome() {
        Intent intent = new Intent();
        intent.setClass(mcontext, HomeActivity.class);
        finish();
        startActivity(intent);
        overridePendingTransition(R.anim.slidein_top, R.anim.slideout_top);
    }

    public void initScroll() {
        // Returns the scroll button to the height scroll_ll had after its first layout. The
        // button's params and the parent's stored params are both replaced with the new height.
        chart_scroll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Scroll_OriginY));
        scroll_ll.updateViewLayout(chart_scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                Scroll_OriginY));
    }

    public void SyncView(int id, int int_h) {
        // Both IDs resize the same view, the scroll button, to int_h pixels, so a height reported
        // for either the button or the large layout produces the same change.
        if (id == Const.ScrollDown_BT_ID) {
            chart_scroll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, int_h));
            scroll_ll.updateViewLayout(chart_scroll,
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, int_h));
        } else if (id == R.id.scrollDOWN_layout_big) {
            chart_scroll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, int_h));
            scroll_ll.updateViewLayout(chart_scroll,
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, int_h));
        }

    }
}
