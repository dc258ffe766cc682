/*
 * Shows the logged blood-sugar readings as either a line chart for one week or one month, or a pie
 * chart that sorts the readings into five bands around the target range. onCreate restores the
 * chart mode, the pie period and the shown date from saved state, then builds both charts; only
 * one of the two areas is visible at a time, and the action-bar menu switches between them. Each
 * chart is rebuilt from the database whenever its period changes: the pie buttons go through
 * setupPieChart, and the previous/next buttons shift calendar and go through
 * setupScrollPagerChart. The line chart finishes its ScrollPager setup lazily on its first paint,
 * using calendar and the week/month mode that getCalendarVon and getCalendarBis derive from it.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.provider.DBConst;
import com.tordera.diabetesplus.typ2.provider.DatabaseHelper;
import com.steema.teechart.DateTime;
import com.steema.teechart.IBaseChart;
import com.steema.teechart.Rectangle;
import com.steema.teechart.TChart;
import com.steema.teechart.Wall;
import com.steema.teechart.axis.Axis;
import com.steema.teechart.axis.AxisLabelResolver;
import com.steema.teechart.axis.NextAxisLabelValue;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.DashStyle;
import com.steema.teechart.drawing.Gradient;
import com.steema.teechart.events.ChartDrawEvent;
import com.steema.teechart.events.ChartPaintAdapter;
import com.steema.teechart.events.ScrollModEventArgs;
import com.steema.teechart.legend.Legend;
import com.steema.teechart.legend.LegendAlignment;
import com.steema.teechart.legend.LegendItemCoordinates;
import com.steema.teechart.legend.LegendResolver;
import com.steema.teechart.legend.LegendStyle;
import com.steema.teechart.styles.ISeries;
import com.steema.teechart.styles.Line;
import com.steema.teechart.styles.Pie;
import com.steema.teechart.styles.PointerStyle;
import com.steema.teechart.styles.Series;
import com.steema.teechart.styles.ValueList;
import com.steema.teechart.themes.OperaTheme;
import com.steema.teechart.themes.ThemesList;
import com.steema.teechart.tools.ColorBand;
import com.steema.teechart.tools.ScrollPager;
import com.steema.teechart.tools.SeriesBand;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChartActivity extends SherlockActivity implements View.OnClickListener {

  private final String LOG_TAG = this.getClass().getSimpleName();

  // aktueller Chart-Mode
  private ChartMode chartMode;

  // aktueller Mode für Piechart
  private PieChartMode pieChartMode;

  // aktueller Mode für Linienchart
  private ScrollPagerChartMode scrollPagerChartMode;

  /**
   * Das aktuelle Datum bei der ScrollPager-Ansicht; über die Prev- und
   * Next-Buttons lässt sich die Ansicht wochen- bzw. monatsweise verschieben.
   */
  private Calendar calendar;

  /**
   * Der maximale Blutzucker-Wert, der im aktuellen Scrollpager-Chart eingetragen ist (in der Einheit gemäß User-Pref).
   */
  private float maxYValue;

  /**
   * Der Scrollpager (basierend auf der ColorBand) beim Scrollpager-Chart
   */
  private ScrollPager scrollPager;

  /**
   * Formatters for the main x-axis labels, the day labels of the pager subchart, the week range
   * text and the month text. Every instance of this activity has its own, and all are used on the
   * UI thread.
   */
  private final SimpleDateFormat sdfHourMinute = new SimpleDateFormat("HH:mm");
  private final SimpleDateFormat sdfDay = new SimpleDateFormat("dd.");
  private final SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
  private final SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMMM yyyy");

  /**
   * Menu-IDs für das ActionBar-Menu
   */
  private static final int MENU_ITEM_ID__SCROLL_PAGER_CHART = 1;
  /**
   * The ids only have to differ from each other; onOptionsItemSelected matches on them.
   */
  private static final int MENU_ITEM_ID__PIE_CHART = 0;

  /**
   * Bundle keys. Class.toString yields "class " plus the full enum class name, so the two enum
   * keys cannot collide with each other or with CALENDAR.
   */
  private static class Keys {
    private static final String CHART_MODE = ChartMode.class.toString();
    private static final String PIE_CHART_MODE = PieChartMode.class.toString();
    private static final String CALENDAR = "calendar";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.chartactivity);

    getSupportActionBar().setTitle(R.string.app_name_actionbar);
    getSupportActionBar().setSubtitle(R.string.grafik);

    // festlegen des ChartMode (Linien- oder Tortendiagramm?)
    if (savedInstanceState != null && savedInstanceState.getString(Keys.CHART_MODE) != null)
      chartMode = ChartMode.valueOf(savedInstanceState.getString(Keys.CHART_MODE));
    else
      // Default: Linienchart
      chartMode = ChartMode.SCROLL_PAGER;

    // Runs right after chartMode is set, so the matching area is shown before any chart is built.
    setAreaVisibility();

    // festlegen des Zeitmodus für Tortendiagramm
    if (savedInstanceState != null && savedInstanceState.getString(Keys.PIE_CHART_MODE) != null)
      pieChartMode = PieChartMode.valueOf(savedInstanceState.getString(Keys.PIE_CHART_MODE));
    else
      pieChartMode = PieChartMode.ZWEI_WOCHEN;
    setPieChartButtonDrawables();

    // tatsächlich angezeigter Zeitraum im Linien-Chart;
    // standardmäßig eine Woche im Portrait-Mode, ein Monat im Landscape-Mode
    scrollPagerChartMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ScrollPagerChartMode.MONTH : ScrollPagerChartMode.WEEK;

    // lese zuletzt angezeigtes Datum, wenn existent
    calendar = Calendar.getInstance();
    // The shown week runs Monday to Sunday in every locale, also where weeks start on Sunday.
    calendar.setFirstDayOfWeek(Calendar.MONDAY);
    // A saved value of 0 counts as absent, and then the current date stays in place.
    if (savedInstanceState != null && savedInstanceState.getLong(Keys.CALENDAR) != 0)
      calendar.setTimeInMillis(savedInstanceState.getLong(Keys.CALENDAR));

    // Truncating to midnight makes getCalendarVon/getCalendarBis land on day starts, and it
    // centres the pager band on a midnight. A restored band midpoint is snapped back to its day
    // here as well.
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    // Both charts share one try block, so an exception from setupPieChart also skips
    // setupScrollPagerChart. Such errors are only logged.
    try {
      setupPieChart();
      setupScrollPagerChart();
    } catch (Exception e) {
      Log.e(LOG_TAG, "", e);
    }
    findViewById(R.id.btn_previous).setOnClickListener(this);
    findViewById(R.id.btn_next).setOnClickListener(this);
    findViewById(R.id.btn_letzte_2_wochen).setOnClickListener(this);
    findViewById(R.id.btn_letzte_2_monate).setOnClickListener(this);
    findViewById(R.id.btn_alle).setOnClickListener(this);
  }

  /**
   * The chart modes are saved by enum name so that onCreate can read them back with valueOf.
   * scrollPagerChartMode is not saved, because onCreate derives it from the orientation each time.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString(Keys.CHART_MODE, chartMode.toString());
    outState.putString(Keys.PIE_CHART_MODE, pieChartMode.toString());

    // The midpoint of the band is saved. The band is built centred on calendar, so this gives back
    // calendar, or wherever the user moved the band to. onCreate then truncates it to midnight.
    // The band is set on the first paint of the line chart; before that calendar is saved.
    long bandMidpoint = scrollPager.getSeries() == null ? calendar.getTimeInMillis()
        : Math.round((scrollPager.getColorBandTool().getEnd() + scrollPager.getColorBandTool().getStart()) / 2);
    // Math.round of the double average gives a long in epoch milliseconds.
    outState.putLong(Keys.CALENDAR, bandMidpoint);

    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Both items are always shown as action icons. Their ids, not their order, decide which chart
    // they select.
    menu.add(0, MENU_ITEM_ID__SCROLL_PAGER_CHART, 0, R.string.linechart)
        .setIcon(R.drawable.chartmenu_bar)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(0, MENU_ITEM_ID__PIE_CHART, 0, R.string.piechart)
        .setIcon(R.drawable.chartmenu_pie)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Choosing the chart that is already shown does nothing. Switching only toggles visibility,
    // because both charts are already built and are not reloaded.
    switch (item.getItemId()) {
      case MENU_ITEM_ID__PIE_CHART:
        if (chartMode != ChartMode.PIE) {
          chartMode = ChartMode.PIE;
          setAreaVisibility();
        }
        break;

      case MENU_ITEM_ID__SCROLL_PAGER_CHART:
        if (chartMode != ChartMode.SCROLL_PAGER) {
          chartMode = ChartMode.SCROLL_PAGER;
          setAreaVisibility();
        }
        break;
    }
    // Returns true for every item, including ids not handled above.
    return true;
  }

  /**
   * Blendet Line- und PieChart-Bereich ein/aus
   */
  private void setAreaVisibility() {
    if (chartMode == ChartMode.PIE) {
      findViewById(R.id.area_piechart).setVisibility(View.VISIBLE);
      findViewById(R.id.area_scrollpagerchart).setVisibility(View.GONE);
    }
    else {
      findViewById(R.id.area_piechart).setVisibility(View.GONE);
      findViewById(R.id.area_scrollpagerchart).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Exactly one of the three period buttons gets the coloured background: the one matching
   * pieChartMode, with ALLE as the fallback branch.
   */
  private void setPieChartButtonDrawables() {
    if (pieChartMode == PieChartMode.ZWEI_WOCHEN) {
      findViewById(R.id.btn_letzte_2_wochen).setBackgroundResource(R.drawable.selector_button_colored);
      findViewById(R.id.btn_letzte_2_monate).setBackgroundResource(R.drawable.selector_button_gray);
      findViewById(R.id.btn_alle).setBackgroundResource(R.drawable.selector_button_gray);
    } else if (pieChartMode == PieChartMode.ZWEI_MONATE) {
      findViewById(R.id.btn_letzte_2_wochen).setBackgroundResource(R.drawable.selector_button_gray);
      findViewById(R.id.btn_letzte_2_monate).setBackgroundResource(R.drawable.selector_button_colored);
      findViewById(R.id.btn_alle).setBackgroundResource(R.drawable.selector_button_gray);
    } else {
      findViewById(R.id.btn_letzte_2_wochen).setBackgroundResource(R.drawable.selector_button_gray);
      findViewById(R.id.btn_letzte_2_monate).setBackgroundResource(R.drawable.selector_button_gray);
      findViewById(R.id.btn_alle).setBackgroundResource(R.drawable.selector_button_colored);
    }
  }

  /**
   * The pie buttons rebuild the pie only when the period actually changes. Previous and next
   * always shift calendar and rebuild the line chart, which also resets the pager band to the new
   * calendar.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      // Button "Letzte 2 Wochen"
      case R.id.btn_letzte_2_wochen:
        if (pieChartMode != PieChartMode.ZWEI_WOCHEN) {
          pieChartMode = PieChartMode.ZWEI_WOCHEN;
          setPieChartButtonDrawables();
          try {
            setupPieChart();
          } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
          }
        }
        break;

      // Button "Letzte 2 Monate"
      case R.id.btn_letzte_2_monate:
        if (pieChartMode != PieChartMode.ZWEI_MONATE) {
          pieChartMode = PieChartMode.ZWEI_MONATE;
          setPieChartButtonDrawables();
          try {
            setupPieChart();
          } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
          }
        }
        break;

      // Button "Alle"
      case R.id.btn_alle:
        if (pieChartMode != PieChartMode.ALLE) {
          pieChartMode = PieChartMode.ALLE;
          setPieChartButtonDrawables();
          try {
            setupPieChart();
          } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
          }
        }
        break;

      // Button "<" bei der Ansicht mit dem ScrollPager
      case R.id.btn_previous:
        decrementCalendar();
        try {
          setupScrollPagerChart();
        } catch (Exception e) {
          Log.e(LOG_TAG, "", e);
        }
        break;

      // Button ">" bei der Ansicht mit dem ScrollPager
      case R.id.btn_next:
        incrementCalendar();
        try {
          setupScrollPagerChart();
        } catch (Exception e) {
          Log.e(LOG_TAG, "", e);
        }
        break;
    }
  }

  /**
   * @return calendar.clone(), wobei: <br>
   * Im Ansichtsmodus WEEK immer auf den Montag gesetzt <br>
   * Im Ansichtsmodus MONTH immer auf den 1. des Monats gesetzt
   */
  private Calendar getCalendarVon() {
    // A clone is returned so calendar itself is not moved.
    Calendar res = (Calendar) calendar.clone();
    // Because calendar uses Monday as the first day of the week, setting DAY_OF_WEEK stays inside
    // the current week. A Sunday moves back six days to its Monday.
    if (scrollPagerChartMode == ScrollPagerChartMode.WEEK) {
      res.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    } else {
      res.set(Calendar.DAY_OF_MONTH, 1);
    }
    return res;
  }

  /**
   * @return calendar.clone(), wobei: <br>
   * Im Ansichtsmodus WEEK immer auf den Sonntag gesetzt <br>
   * Im Ansichtsmodus MONTH immer auf den letzten des Monats gesetzt
   */
  private Calendar getCalendarBis() {
    // Works on its own clone, so calendar and the result of getCalendarVon are left unchanged.
    Calendar res = (Calendar) calendar.clone();
    if (scrollPagerChartMode == ScrollPagerChartMode.WEEK) {
      res.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
      res.add(Calendar.DAY_OF_YEAR, 6);
    } else {
      // Going to the 1st, adding one month and then subtracting one day gives the month's last
      // day. For February in a leap year this is 1 Feb, then 1 Mar, then 29 Feb.
      res.set(Calendar.DAY_OF_MONTH, 1);
      res.add(Calendar.MONTH, 1);
      res.add(Calendar.DAY_OF_YEAR, -1);
    }
    return res;
  }

  /**
   * Verschiebt calendar dem Ansichtsmodus entsprechend um 1 Woche bzw. 1 Monat zurück.
   */
  private void decrementCalendar() {
    // Calendar.add keeps the day-of-week when going back a week. For a month it clamps the day, so
    // the 31st becomes the 30th, or the 28th or 29th in February. In each case getCalendarVon then
    // snaps the result to the start of the period.
    if (scrollPagerChartMode == ScrollPagerChartMode.WEEK) {
      calendar.add(Calendar.WEEK_OF_YEAR, -1);
    } else {
      calendar.add(Calendar.MONTH, -1);
    }
  }

  /**
   * Verschiebt calendar dem Ansichtsmodus entsprechend um 1 Woche bzw. 1 Monat vor.
   */
  private void incrementCalendar() {
    if (scrollPagerChartMode == ScrollPagerChartMode.WEEK) {
      calendar.add(Calendar.WEEK_OF_YEAR, 1);
    } else {
      calendar.add(Calendar.MONTH, 1);
    }
  }

  // Anteil des Zeitbereichs für den Zoombereich des ScrollPagers
  private static final float RANGE_FACTOR = 0.14F;
  // Y-Achse noch um eine bestimmte Sicherheitsspanne erweitern
  private static final float EXTEND_Y_AXIS_BY = 1.05F;
  // Konstante für einen Tag
  private static final long A_DAY = 1000L * 60 * 60 * 24;

  /**
   * Builds a fresh chart each call and replaces any previous one in the subarea, so the
   * ScrollPager and the paint listener are created again. The pager's band, axes and subchart are
   * only set on the first paint, through the listener below.
   */
  private void setupScrollPagerChart() {
    LinearLayout subarea = ((LinearLayout) findViewById(R.id.subarea_scrollpagerchart));
    // neuen Chart mit einem Line-Series erstellen
    final TChart chart = new TChart(this);
    // Removing the old views first leaves only the new chart in the subarea.
    subarea.removeAllViews();
    subarea.addView(chart);

    chart.getAspect().setView3D(false);

    // Chart-Header aktivieren, aber leer lassen
    chart.getHeader().setVisible(true);
    chart.setText("");

    // keine Legende anzeigen
    chart.getLegend().setVisible(false);

    // kein Zoom drauf
    chart.getZoom().setAllow(false);

    chart.getPanel().setBevel(null);

    // Linien-Serie erstellen
    final Line lineSeries = new Line(chart.getChart());
    // The measurement series is created first, so it is series 0; the paint listener later hands
    // chart.getSeries(0) to the pager.
    lineSeries.getLinePen().setWidth(3);
    lineSeries.setColor(new Color(51, 181, 229));
    lineSeries.getPointer().setVisible(true);
    lineSeries.getPointer().setStyle(PointerStyle.CIRCLE);

    // Zielbereich-Grenzen
    float zielbereichVon = Util.getInstance().getBlutzuckerZielbereichVon(this);
    float zielbereichBis = Util.getInstance().getBlutzuckerZielbereichBis(this);

    // die 2 Markierungen (für Zielbereich min und max) werden links und rechts über den aktuellen Zeitbereich hinaus eingezeichnet
    long range = (getCalendarBis().getTimeInMillis() + A_DAY) - getCalendarVon().getTimeInMillis();
    DateTime start = new DateTime(getCalendarVon().getTimeInMillis() - range * RANGE_FACTOR * 2);
    DateTime bis = new DateTime((getCalendarBis().getTimeInMillis() + A_DAY) + range * RANGE_FACTOR * 2);

    // Markierung für Zielbereich

    Line seriesUpperLimit = new Line(chart.getChart());
    // Only the points and the SeriesBand fill between the two limit series are meant to show, so
    // their line pens are hidden.
    seriesUpperLimit.getLinePen().setVisible(false);
    seriesUpperLimit.setColor(new Color(0, 200, 0));
    seriesUpperLimit.add(start, zielbereichBis);
    seriesUpperLimit.add(bis, zielbereichBis);

    Line seriesLowerLimit = new Line(chart.getChart());
    seriesLowerLimit.getLinePen().setVisible(false);
    seriesLowerLimit.setColor(new Color(0, 200, 0));
    seriesLowerLimit.add(start, zielbereichVon);
    seriesLowerLimit.add(bis, zielbereichVon);

    // anzuzeigenden Zeitbereich in TextView eintragen
    TextView txtDatum = ((TextView) findViewById(R.id.txt_current_range));
    // WEEK shows the Monday-to-Sunday dates; MONTH shows only the month name and year.
    if (scrollPagerChartMode == ScrollPagerChartMode.WEEK)
      txtDatum.setText(String.format("%s - %s", sdfDate.format(getCalendarVon().getTime()), sdfDate.format(getCalendarBis().getTime())));
    else
      txtDatum.setText(sdfMonth.format(getCalendarVon().getTime()));

    // ermittle Messungen im anzuzeigenden Zeitbereich
    int einheitUserPref = Util.getInstance().getBlutzuckerEinheitByUserPref(this);

    DatabaseHelper dbHelper = new DatabaseHelper(this);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // Reset before the query, so a rebuild does not keep the maximum from the previous period.
    maxYValue = 0;
    try {
      // The tag values are compared as ISO day strings, so the text order matches the date order.
      // Both ends are inclusive, which puts the whole of the last day in range.
      String limitDatum = String.format("%s >= '%s' AND %s <= '%s'", 
          "tag", Util.FORMAT_ISO8601_TAG.format(getCalendarVon().getTime()), 
          "tag", Util.FORMAT_ISO8601_TAG.format(getCalendarBis().getTime()));
      String sql = String.format("SELECT * FROM %s", "view_log_entry_list");
      sql += String.format(" WHERE %s IS NOT NULL", "blutzucker_wert");
      sql += String.format(" AND (%s)", limitDatum);

      Log.d(LOG_TAG, sql);
      Cursor cursor = db.rawQuery(sql, null);
      // With no rows, the "no values" text replaces the chart area. The chart is still built, just
      // hidden.
      Log.d(LOG_TAG, String.format("fetch size: %d", cursor.getCount()));
      // kein Eintrage vorhanden?
      if (cursor.getCount() == 0) {
        findViewById(R.id.txt_keine_werte_scrollpager).setVisibility(View.VISIBLE);
        findViewById(R.id.subarea_scrollpagerchart).setVisibility(View.GONE);
      }
      // Einträge vorhanden?
      else {
        findViewById(R.id.txt_keine_werte_scrollpager).setVisibility(View.GONE);
        findViewById(R.id.subarea_scrollpagerchart).setVisibility(View.VISIBLE);
      }

      while (cursor.moveToNext()) {
        float wert = cursor.getFloat(cursor.getColumnIndex("blutzucker_wert"));
        int einheit = cursor.getInt(cursor.getColumnIndex("blutzucker_einheit"));
        String tagPlusUhrzeit = cursor.getString(cursor.getColumnIndex("tag_plus_uhrzeit"));
        // An unparsable timestamp throws here; the catch below logs it, and the points added so
        // far stay in the series.
        Date date = Util.FORMAT_ISO8601.parse(tagPlusUhrzeit);

        // Each reading is converted from its stored unit into the user's preferred unit, so the
        // points, maxYValue and the target lines share one scale.
        float wertUmgerechnet = Util.getInstance().convertBlutzucker(this, wert, einheit, einheitUserPref);

        DateTime dateTime = new DateTime(date.getTime());
        lineSeries.add(dateTime, wertUmgerechnet);

        maxYValue = Math.max(maxYValue, wertUmgerechnet);
      }
      cursor.close();
    } catch (Exception e) {
      Log.e(LOG_TAG, "", e);
    } finally {
      // The database is closed in finally, so it is closed after an exception as well as after a
      // normal run.
      db.close();
      dbHelper.close();
    }

    // Created before the SeriesBand, so the paint listener finds it at tool index 0. Its series
    // stays null until the first paint, and onSaveInstanceState relies on that.
    scrollPager = new ScrollPager(chart.getChart(), this);
    scrollPager.getChart().getPanel().setBevel(null);

    // Applied after the three line series exist, so the theme's series loop styles each of them.
    ThemesList.applyTheme(chart.getChart(), new DiabetesChartTheme(chart.getChart().getChart()));

    Axis yAxis = chart.getAxes().getLeft();

    yAxis.setAutomaticMaximum(false);
    double limitY;
    // beachte den Fall dass mg/dl als aktuelle Einheit hinterlegt ist (dann Y-Maximum 405, das entspricht 22,5 mmol/l)
    if (DBConst.getMgDlEinheit(this) == Util.getInstance().getBlutzuckerEinheitByUserPref(this))
      limitY = 405;
    else
      limitY = Math.round(Util.getInstance().convertMgdlToMmoll(405));
    // Readings above the fixed ceiling raise the axis top to 5 % above the largest value. A
    // maximum of 450 mg/dl gives 472.5.
    if (maxYValue > limitY)
      limitY = maxYValue * EXTEND_Y_AXIS_BY;
    yAxis.setMaximum(limitY);

    yAxis.setAutomaticMinimum(false);
    yAxis.setMinimum(0);

    chart.getAxes().getBottom().setIncrement(12);
    chart.getAxes().getBottom().getLabels().setDateTimeFormat("HH:mm");

    // den Chart-AxisLabelResolver umdefinieren, sodass X-Achsen-Beschriftung sofort die Uhrzeit darstellt
    chart.setAxisLabelResolver(new AxisLabelResolver() {

      @Override
      public String getLabel(Axis axis, ISeries series, int valueIndex, String label) {
        // Labels with an index are taken from the measurement series' x value, so the main chart
        // shows the reading's time of day instead of the default date text.
        if (axis.getHorizontal() && valueIndex > -1) {
          ValueList vl = lineSeries.getXValues();
          long millis = (long) vl.getValue(valueIndex);
          label = sdfHourMinute.format(new Date(millis));
        }
        return label;
      }

      @Override
      public NextAxisLabelValue getNextLabel(Axis axis, int index, NextAxisLabelValue nextlabel) {return nextlabel;}

      @Override
      public void scrollModHandler(Axis axis, ScrollModEventArgs args) {}
    });

    // Runs after every paint; the null-series check below makes the setup happen only once for
    // each chart built.
    chart.addChartPaintListener(new ChartPaintAdapter() {
      @Override
      public void chartPainted(ChartDrawEvent e) {
        // The class check ensures that tool 0 is really the ScrollPager before the cast.
        if (chart.getTools().getTool(0).getClass() == ScrollPager.class) {
          ScrollPager s = (ScrollPager) chart.getTools().getTool(0);
          if (s.getSeries() == null) {
            s.setSeries(chart.getSeries(0));

            // The subchart axis runs from the period's first midnight to the midnight after its
            // last day. For a week that is 7 × A_DAY wide.
            double axisStart = getCalendarVon().getTimeInMillis();
            Calendar calTmp = getCalendarBis();
            calTmp.add(Calendar.DAY_OF_YEAR, 1);    // +1 Tag, damit der letzte Tag vollständig im Bereich liegt
            double axisEnd = calTmp.getTimeInMillis();
            double range = axisEnd - axisStart;

            ColorBand cb = scrollPager.getColorBandTool();

            // The band is centred on calendar and is RANGE_FACTOR of the period wide. For a week,
            // 0.14 × 7 days is about 23.5 hours, or about 11.8 hours on each side of midnight.
            // Fixed ends keep that width while the band is dragged.
            cb.setStart(calendar.getTimeInMillis() - RANGE_FACTOR * range / 2);
            cb.setEnd(calendar.getTimeInMillis() + RANGE_FACTOR * range / 2);
            cb.setResizeStart(false);
            cb.setResizeEnd(false);

            TChart scrollPagerChart = s.getSubChartTChart();
            // The main chart's x-axis is set to the band, so it zooms into the part the band
            // covers in the subchart.
            chart.getAxes().getBottom().setMinMax(scrollPager.getColorBandTool().getStart(), scrollPager
                .getColorBandTool().getEnd());

            scrollPagerChart.getAxes().getBottom().setAutomaticMinimum(false);
            scrollPagerChart.getAxes().getBottom().setAutomaticMaximum(false);
            // Weeks label each day with its weekday name, months with its day number. The
            // increment of A_DAY gives one label per day.
            if (scrollPagerChartMode == ScrollPagerChartMode.WEEK)
              scrollPagerChart.getAxes().getBottom().getLabels().setDateTimeFormat("EEE");
            else
              scrollPagerChart.getAxes().getBottom().getLabels().setDateTimeFormat("dd.");
            scrollPagerChart.getAxes().getBottom().setIncrement(A_DAY);

            scrollPagerChart.getAxes().getBottom().setMinimum(axisStart);

            scrollPagerChart.getAxes().getBottom().setMaximum(axisEnd);

            // den Chart-AxisLabelResolver umdefinieren, sodass nur das Tages-Datum dargestellt wird
            scrollPagerChart.setAxisLabelResolver(new AxisLabelResolver() {

              @Override
              public String getLabel(Axis axis, ISeries series, int valueIndex, String label) {
                // Uses the same index lookup into the measurement series as the main chart, but
                // formats only the day of the month.
                if (axis.getHorizontal() && valueIndex > -1) {
                  ValueList vl = lineSeries.getXValues();
                  long millis = (long) vl.getValue(valueIndex);
                  label = sdfDay.format(new Date(millis));
                }
                return label;
              }

              @Override
              public NextAxisLabelValue getNextLabel(Axis axis, int index, NextAxisLabelValue nextlabel) {return nextlabel;}

              @Override
              public void scrollModHandler(Axis axis, ScrollModEventArgs args) {}
            });

            // The subchart only exists once the pager is active, so it gets its theme here rather
            // than together with the main chart.
            ThemesList.applyTheme(scrollPagerChart.getChart(), new DiabetesChartTheme(scrollPagerChart.getChart().getChart()));
          }
        }
      }
    });

    // Fills the area between the upper and lower target lines, which are built wider than the
    // period, with a translucent green.
    SeriesBand seriesBandTool = new SeriesBand(chart.getChart());
    seriesBandTool.setSeries(seriesUpperLimit);
    seriesBandTool.setSeries2(seriesLowerLimit);
    seriesBandTool.getBrush().setColor(Color.GREEN);
    seriesBandTool.getBrush().setTransparency(80);
  }

  /**
   * Like setupScrollPagerChart, it replaces the previous chart view on each call. The period comes
   * from pieChartMode, and the slice data and legend texts come from addBlutzuckerSeriesPieChart.
   */
  private void setupPieChart()
      throws IllegalArgumentException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    LinearLayout subarea = ((LinearLayout) findViewById(R.id.subarea_piechart));
    final TChart chart = new TChart(this);
    subarea.removeAllViews();
    subarea.addView(chart);

    chart.getAspect().setView3D(true);
    chart.removeAllSeries();
    chart.getPanel().setBevel(null);
    chart.getHeader().setText("");
    chart.setBackground(new Color(255, 255, 255));
    chart.getLegend().setAlignment(LegendAlignment.BOTTOM);
    chart.getWalls().getBack().setVisible(false);
    chart.getWalls().setVisible(false);

    Pie pie = new Pie(chart.getChart());

    // Map, um je Index den Legenden-Text zu speichern
    final Map<Integer, String> mapIndexToLegendText = new HashMap<Integer, String>();

    DatabaseHelper dbHelper = new DatabaseHelper(this);
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    // One of the two Integer arguments is set, or neither: weeks for ZWEI_WOCHEN, months for
    // ZWEI_MONATE, and both null for ALLE, which leaves the query without a date filter.
    try {
      // Ermittele Daten aus DB und lade sie in das Pie-Objekt
      // die letzten 2 Wochen?
      if (pieChartMode == PieChartMode.ZWEI_WOCHEN)
        addBlutzuckerSeriesPieChart(2, null, db, pie, mapIndexToLegendText);
      // die letzten 2 Monate?
      else if (pieChartMode == PieChartMode.ZWEI_MONATE)
        addBlutzuckerSeriesPieChart(null, 2, db, pie, mapIndexToLegendText);
      // alle Daten?
      else
        addBlutzuckerSeriesPieChart(null, null, db, pie, mapIndexToLegendText);

    } catch (Exception e) {
      Log.e(LOG_TAG, "", e);
    } finally {
      db.close();
      dbHelper.close();
    }

    // für bessere Lesbarkeit der Pie-Legende ändere ihre Schriftgröße auf 18
    chart.getLegend().getFont().setSize(18);

    // Legend item i shows the text stored under key i. This works because
    // addBlutzuckerSeriesPieChart fills keys 0 to 4 in the same order as it adds the slices.
    chart.setLegendResolver(new LegendResolver() {
      @Override
      public String getItemText(Legend legend, LegendStyle style, int index, String value) {
        // gebe den mappingspezifischen Wert aus, nicht den Wert aus Key/Value-Legenden
        return mapIndexToLegendText.get(index);
      }

      @Override
      public LegendItemCoordinates getItemCoordinates(Legend l, LegendItemCoordinates coordinates) {return coordinates;}

      @Override
      public Rectangle getBounds(Legend l, Rectangle bounds) {return bounds;}
    });

    pie.setCircled(true);
    pie.getMarks().setVisible(false);
  }

  /**
   * Ergänzt das PIE-Objekt um die Daten aus der SQLite-DB, wobei diese ggfs. auf die letzten N Wochen bzw. Monate
   * eingeschränkt sind.
   */
  private void addBlutzuckerSeriesPieChart(Integer letzteNWochen, Integer letzteNMonate, SQLiteDatabase db, Pie pie,
                                           Map<Integer, String> mapIndexToLegendText) {
    // Grenzwerte und Blutzucker-Einheit aus Preferences lesen

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The target limits stay in the user's unit. Every reading is converted into that unit before
    // it is sorted into a band.
    float limitVon = Util.getInstance().getBlutzuckerZielbereichVon(this);
    float limitBis = Util.getInstance().getBlutzuckerZielbereichBis(this);
    String prefBlutzuckerEinheit = prefs.getString(getString(R.string.prefkey_blutzucker_einheit), null);
    int limitEinheit = Integer.parseInt(prefBlutzuckerEinheit);
    int einheitMgDl = DBConst.getMgDlEinheit(this);
    DBConst.getMmolLEinheit(this);
    String einheitKuerzel = Util.getInstance().getBlutzuckerKuerzelByUserPref(this);
    Log.d(LOG_TAG, String.format("limitVon: %f", limitVon));
    Log.d(LOG_TAG, String.format("limitBis: %f", limitBis));
    Log.d(LOG_TAG, String.format("limitEinheit: %d", limitEinheit));

    // Stays empty for ALLE, so the SQL then only filters out rows without a reading.
    String limitDatum = "";
    if (letzteNWochen != null) {
      Calendar cal = Calendar.getInstance();
      // The cutoff is now minus 14 days. The comparison is strictly greater than, so the cutoff
      // day itself is left out, and today plus the 13 days before it remain.
      cal.add(Calendar.DAY_OF_YEAR, letzteNWochen * -7);

      // Entsprechender String, um die Einträge im SQL auf den gewünschten Zeitraum via WHERE einzuschränken
      limitDatum = String.format(" AND %s > '%s'", "tag", Util.FORMAT_ISO8601_TAG.format(cal.getTime()));
    } else if (letzteNMonate != null) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.MONTH, -letzteNMonate);
      limitDatum = String.format(" AND %s > '%s'", "tag", Util.FORMAT_ISO8601_TAG.format(cal.getTime()));
    }
    Log.d(LOG_TAG, String.format("limit datum: %s", limitDatum));

    // Daten einlesen
    String sql = String.format("SELECT * FROM %s", "view_log_entry_list");
    sql += String.format(" WHERE %s IS NOT NULL", "blutzucker_wert");
    sql += limitDatum;

    // No selection arguments are used; the date filter is already formatted into the SQL text.
    Cursor cursor = db.rawQuery(sql, null);
    Log.d(LOG_TAG, String.format("fetch %d rows", cursor.getCount()));

    // 70 Prozent des niedrigeren Wertes des Zielbereichs
    float limit70Prozent = limitVon * 0.7F;

    // 130 Prozent des höheren Wertes des Zielbereichs
    float limit130Prozent = limitBis * 1.3F;

    // wird gleich (in passender Einheit gemäß Pref) der Wert in kleiner 70 Prozente bis hin zu größer 130 Prozent einkategorisiert
    int anzahlKleiner70 = 0;

    // wird gleich (in passender Einheit gemäß Pref) der Wert in 70 Prozent bis zum Zielbereich
    int anzahl70BisZielbereich = 0;

    // wird gleich (in passender Einheit gemäß Pref) der Wert in den Zielbereich
    int anzahlZielbereich = 0;

    // wird gleich (in passender Einheit gemäß Pref) der Wert in Zielbereich bis 130 Prozent
    int anzahlZielbereichBis130 = 0;

    // wird gleich (in passender Einheit gemäß Pref) der Wert in größer 130 Prozent
    int anzahlGroesser130 = 0;

    // kein Eintrage vorhanden?
    if (cursor.getCount() == 0) {
      findViewById(R.id.txt_keine_werte_piechart).setVisibility(View.VISIBLE);
      findViewById(R.id.subarea_piechart).setVisibility(View.GONE);
    }
    // Einträge vorhanden?
    else {
      findViewById(R.id.txt_keine_werte_piechart).setVisibility(View.GONE);
      findViewById(R.id.subarea_piechart).setVisibility(View.VISIBLE);
    }

    // Counts every non-null reading into exactly one of five bands.
    while (cursor.moveToNext()) {
      float wert = cursor.getFloat(cursor.getColumnIndex("blutzucker_wert"));
      int einheit = cursor.getInt(cursor.getColumnIndex("blutzucker_einheit"));
      float wertNormalisiert;
      // Readings already in the user's unit are kept as they are. Otherwise a mg/dl reading is
      // converted to mmol/l, and any other unit is treated as mmol/l and converted to mg/dl.
      if (einheit == limitEinheit)
        wertNormalisiert = wert;
      else {
        if (einheit == einheitMgDl)
          wertNormalisiert = Util.getInstance().convertMgdlToMmoll(wert);
        else
          wertNormalisiert = Util.getInstance().convertMmollToMgdl(wert);
      }

      // The lower band edges are exclusive and the upper ones inclusive. With limits 80 and 140,
      // the edges are 56 and 182: a reading of 56 counts as 70 % bis ZB, 140 counts as ZB, and 182
      // counts as ZB bis 130 %.
      if (wertNormalisiert < limit70Prozent) {
        // < 70 %
        anzahlKleiner70++;
      } else if (wertNormalisiert < limitVon) {
        // 70 % bis Zielbereich
        anzahl70BisZielbereich++;
      } else if (wertNormalisiert <= limitBis) {
        // Zielbereich
        anzahlZielbereich++;
      } else if (wertNormalisiert <= limit130Prozent) {
        // Zielbereich bis 130 %
        anzahlZielbereichBis130++;
      } else {
        // > 130 %
        anzahlGroesser130++;
      }
    }
    // A cursor error would skip this close; the caller's finally only closes the database.
    cursor.close();

    // All five slices are always added, including empty ones, so the pie indexes always match
    // legend keys 0 to 4. Changing the order of these calls needs the same change to the keys.
    pie.add(anzahlKleiner70, "< 70 %", Color.RED);
    // The legend shows the actual thresholds in the user's unit, with one decimal, instead of the
    // percentage labels given to the slices.
    mapIndexToLegendText.put(0, String.format("< %.1f %s", limit70Prozent, einheitKuerzel));
    pie.add(anzahl70BisZielbereich, "70 % bis ZB", Color.fromArgb(255, 255, 137, 48));
    mapIndexToLegendText.put(1, String.format("%.1f %s bis %.1f %s", limit70Prozent, einheitKuerzel, limitVon, einheitKuerzel));
    pie.add(anzahlZielbereich, "ZB", Color.GREEN);
    mapIndexToLegendText.put(2, String.format("%.1f %s bis %.1f %s", limitVon, einheitKuerzel, limitBis, einheitKuerzel));
    pie.add(anzahlZielbereichBis130, "ZB bis 130 %", Color.YELLOW);
    mapIndexToLegendText.put(3, String.format("%.1f %s bis %.1f %s", limitBis, einheitKuerzel, limit130Prozent, einheitKuerzel));
    pie.add(anzahlGroesser130, "> 130 %", Color.INDIGO);
    mapIndexToLegendText.put(4, String.format("> %.1f %s", limit130Prozent, einheitKuerzel));
  }

  /**
   * Period for the pie chart: the last two weeks, the last two months, or all readings.
   */
  private enum PieChartMode {
    ZWEI_WOCHEN, ZWEI_MONATE, ALLE
  }

  /**
   * Period for the line chart: the orientation chooses it in onCreate, and it decides how
   * getCalendarVon/getCalendarBis and the previous/next steps move.
   */
  private enum ScrollPagerChartMode {
    WEEK, MONTH
  }

  /**
   * Which of the two chart areas setAreaVisibility shows.
   */
  private enum ChartMode {
    PIE, SCROLL_PAGER
  }

  /**
   * Theme used for the main line chart and its pager subchart. It hides gradients, wall pens and
   * the back wall, and gives the axes, grid, ticks and series marks one uniform colour.
   */
  public class DiabetesChartTheme extends OperaTheme {
    public DiabetesChartTheme(IBaseChart baseChart) {
      super(baseChart);
    }

    @Override
    public void apply() {
      // resetGradient is overridden below to only hide a gradient, so the panel has no gradient
      // fill.
      resetGradient(chart.getPanel().getGradient());
      chart.getPanel().getGradient().setEndColor(Color.fromArgb(-12171706));
      chart.getPanel().setColor(Color.fromArgb(-1));
      changeWall(chart.getWalls().getBack());
      changeWall(chart.getWalls().getBottom());
      changeWall(chart.getWalls().getLeft());

      chart.getWalls().getBack().setVisible(false);

      chart.getLegend().getFont().setColor(Color.fromArgb(-1));
      resetGradient(chart.getLegend().getGradient());
      chart.getLegend().getShadow().setWidth(0);
      chart.getLegend().getPen().setVisible(false);
      chart.getHeader().getFont().setColor(Color.fromArgb(-1));

      // Styles every axis the chart has when apply runs; axes added later are not styled.
      for (int t = 0; t < chart.getAxes().getCount(); ++t)
        changeAxis(chart.getAxes().getAxis(t));

      // Only series that exist when the theme is applied get their marks changed, which is why the
      // theme is applied after the series are created.
      for (int t = 0; t < chart.getSeriesCount(); ++t) {
        Series series = chart.getSeries(t);
        doChangeSeries(series);
      }
    }

    @Override
    public String getDescription() {
      return "BlackIsBack";
    }

    /**
     * Replaces the inherited gradient reset, so every gradient it is called on is just made
     * invisible.
     */
    @Override
    public void resetGradient(Gradient chartGradient) {
      chartGradient.setVisible(false);
    }

    /**
     * Removes the wall outline and its gradient; apply uses it for the back, bottom and left
     * walls.
     */
    public void changeWall(Wall chartWall) {
      chartWall.getPen().setVisible(false);
      resetGradient(chartWall.getGradient());
    }

    /**
     * Draws the axis line, grid, labels and ticks in one colour with a solid grid, and hides the
     * minor ticks.
     */
    @Override
    public void changeAxis(Axis chartAxis) {
      chartAxis.getAxisPen().setColor(Color.fromArgb(-16777216));
      chartAxis.getGrid().setColor(Color.fromArgb(-16777216));
      chartAxis.getGrid().setStyle(DashStyle.SOLID);
      chartAxis.getLabels().getFont().setColor(Color.fromArgb(-16777216));
      chartAxis.getTicks().setColor(Color.fromArgb(-16777216));
      chartAxis.getMinorTicks().setVisible(false);
    }

    /**
     * Makes the mark backgrounds transparent, so only their text, in the axis colour, is drawn.
     */
    private void doChangeSeries(Series series) {
      series.getMarks().getFont().setColor(Color.fromArgb(-16777216));
      series.getMarks().setTransparent(true);
    }
  }

}
