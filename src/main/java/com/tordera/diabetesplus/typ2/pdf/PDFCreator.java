/*
 * Renders a diabetes logbook export to a PDF file with the PDFjet library. createPDF opens the
 * target file and lays out one grid table per day from top to bottom. It starts a fresh page
 * whenever checkIfTableFits says the next day would pass the bottom limit. After the days it adds
 * paged blood pressure and pulse tables and a statistics page when the export holds them. Every
 * page goes through initPage, which draws the shared header and a footer that takes and advances
 * the pageNumber counter. The one Helvetica font object is shared by all drawing code and resized
 * before each part, so its size when measuring must match its size when drawing.
 */
package com.tordera.diabetesplus.typ2.pdf;

import com.pdfjet.A4;
import com.pdfjet.Align;
import com.pdfjet.Box;
import com.pdfjet.Color;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Paragraph;
import com.pdfjet.Point;
import com.pdfjet.TextColumn;
import com.pdfjet.TextLine;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one config and one export for its life; createPDF resets the page counter at its start, so
 * it can run again, and each run rewrites the target file from the beginning.
 */
public class PDFCreator {
  /**
   * Number of time columns per day table; the grid adds a label column before them and a total
   * column after them, so with baseX 50 the time columns span x 145 to 495 and the total column
   * 495 to 545.
   */
  public static final int COLUMN_COUNT = 7;
  private final PDFConfigVO configVO;
  private final PDFExportVO exportVO;
  /**
   * Next number drawPageFooter prints; set to 1 at the start of createPDF and raised by one for
   * each page created.
   */
  private int pageNumber = 1;
  private static double PAGE_BORDER = 50;

  private static double DINA4_WIDTH = 600;
  private static double DINA4_HEIGHT = 842;
  /**
   * Width shared by the day tables and the blood pressure table: 95 for the label column, 7 × 50
   * for the time columns and 50 for the totals, 495 in all.
   */
  private static double TABLE_WIDTH = 495;

  /**
   * Vertical gap below each day table; drawTableFrame includes it in the height it returns, so
   * createPDF's next currentY already allows for it.
   */
  private static double TABLE_SPACE = 35;

  /**
   * Height of one grid row in the day tables, used both for measuring in calculateTableBodyHeight
   * and for placing cells in calculatePoint.
   */
  private static double ROW_HEIGHT = 20;

  /**
   * Day format for table dates, birthday and the date range; the time format below is used for
   * cells and note prefixes.
   */
  private final SimpleDateFormat sdfTag;
  private final SimpleDateFormat sdfUhrzeit;

  public PDFCreator(PDFConfigVO config, PDFExportVO exportVO) {
    this.configVO = config;
    this.exportVO = exportVO;
    sdfTag = new SimpleDateFormat("dd.MM.yyyy");
    sdfUhrzeit = new SimpleDateFormat("HH:mm");
  }

  /**
   * Writes the whole document to the configured target file and returns true once it is flushed
   * and closed; any failure comes out as an exception instead.
   */
  public boolean createPDF() throws Exception {
    FileOutputStream fos = new FileOutputStream(configVO.getTargetFileName());
    // 100 is the top of the writing area just below the header box, which ends at 80; the loop
    // also treats exactly this value as a page with nothing on it yet.
    double currentY = 100;
    PDF pdf = new PDF(fos);
    pageNumber = 1;

    Font f1 = new Font(pdf, CoreFont.HELVETICA);
    Page page = initPage(pdf, f1);

    for (int i = 0; i < exportVO.getDays().size(); i++) {
      PDFExportDayVO day = exportVO.getDays().get(i);

      // Check rest Space on Page. A day too tall even for an empty page is drawn on it as it is.
      if (currentY == 100 || checkIfTableFits(day, currentY, f1, page)) {
        // drawTable returns the table height plus TABLE_SPACE, so the next day starts below the
        // gap.
        currentY += drawTable(day, currentY, page, f1);
      } else {
        page = initPage(pdf, f1);
        currentY = 100;
        // Repeats the same day on the new page, where currentY of 100 then forces it to be drawn.
        i--;
      }
    }

    // Blood pressure tables get pages of their own after the last day page; drawBloodPressure
    // opens them itself.
    if (exportVO.hasBlutdruckAndPulsItems()) {
      drawBloodPressure(pdf, f1, exportVO.getDays());
    }

    if (exportVO.hasStatistics()) {
      // Statistics always start on a new page, even if the last page has room.
      page = initPage(pdf, f1);
      drawStatistics(pdf, page, f1, exportVO.getStatistics());
    }

    pdf.flush();
    fos.close();

    return true;
  }

  /**
   * Creates an A4 portrait page and draws header and footer; because the footer consumes the page
   * number, pages are numbered in the order this method is called.
   */
  private Page initPage(PDF pdf, Font f1) throws Exception {
    Page page = new Page(pdf, A4.PORTRAIT);
    drawPageHeader(page, f1);
    drawPageFooter(page, f1);
    return page;
  }

  /**
   * Draws a 495 × 30 box at the top-left margin, split by dividers at x 240 and 360 into cells for
   * name, birthday and the export's date range; each text starts 5 into its cell and is centred on
   * y 75, the middle of the box from 50 to 80.
   */
  private void drawPageHeader(Page page, Font f1) throws Exception {
    // draw frame
    Box outline = new Box();
    outline.setPosition(PAGE_BORDER, PAGE_BORDER);
    outline.setSize(495, 30);
    outline.setColor(Color.black);
    outline.drawOn(page);

    Line firstLine = new Line(PAGE_BORDER + 190, PAGE_BORDER, PAGE_BORDER + 190, PAGE_BORDER + 30);
    firstLine.setColor(Color.black);
    firstLine.drawOn(page);

    Line secondLine = new Line(PAGE_BORDER + 310, PAGE_BORDER, PAGE_BORDER + 310, PAGE_BORDER + 30);
    secondLine.setColor(Color.black);
    secondLine.drawOn(page);

    f1.setSize(13f);
    // A null username or birthday prints as the caption with an empty value; the date range below
    // has no such guard.
    String usernameString = String.format("%s: %s", configVO.getNameCaption(), (configVO.getUsername() == null) ? "" : configVO.getUsername());
    TextLine text = new TextLine(f1, usernameString);
    text.setPosition(PAGE_BORDER + 5, 75f - (text.getHeight() / 2));
    text.drawOn(page);

    String birthdayString = String.format("%s: %s", configVO.getBirthdayCaption(), (configVO.getBirthday() == null) ? "" : sdfTag.format(configVO.getBirthday()));
    TextLine text1 = new TextLine(f1, birthdayString);
    text1.setPosition(PAGE_BORDER + 195, 75f - (text1.getHeight() / 2));
    text1.drawOn(page);

    String fromToString = sdfTag.format(configVO.getFromDate()) + " - " + sdfTag.format(configVO.getToDate());
    TextLine text2 = new TextLine(f1, fromToString);
    text2.setPosition(PAGE_BORDER + 315, 75f - (text2.getHeight() / 2));
    text2.drawOn(page);
  }

  /**
   * Prints the footer caption at the bottom left and the page number right-aligned, its x being
   * 600 - 50 - 5 - width, so a 10-wide number starts at 535; both end 50 above the page height of
   * 842.
   */
  private void drawPageFooter(Page page, Font f1) throws Exception {
    f1.setSize(10f);
    String footerText = configVO.getFooterCaption();
    TextLine text = new TextLine(f1, footerText);
    text.setPosition(PAGE_BORDER + 5, DINA4_HEIGHT - PAGE_BORDER - text.getHeight());
    text.drawOn(page);

    TextLine text1 = new TextLine(f1, Integer.toString(pageNumber));
    text1.setPosition(DINA4_WIDTH - PAGE_BORDER - 5 - text1.getWidth(), DINA4_HEIGHT - PAGE_BORDER - text1.getHeight());
    text1.drawOn(page);
    // Raised after drawing so the next page gets the next number.
    pageNumber++;
  }

  /**
   * Draws the statistics caption in bold 16 as a centred cell 500 wide from y 100 to 140, then one
   * left-aligned line "name value" per statistic in a column starting at y 150 on this one page.
   */
  private void drawStatistics(PDF pdf, Page page, Font f1, List<PDFStatisticVO> statistics) throws Exception {
    // A separate bold font object, so sizing it leaves f1 untouched.
    Font f2 = new Font(pdf, CoreFont.HELVETICA_BOLD);
    f2.setSize(16f);
    f1.setSize(15f);
    Point p1 = new Point(PAGE_BORDER, PAGE_BORDER + 50);
    drawTextInTableCell(configVO.getStatisticsCaption(), p1, DINA4_WIDTH - 2 * PAGE_BORDER, 40, f2, page);

    TextColumn col = new TextColumn(f1);
    col.setLineBetweenParagraphs(false);
    col.setLineSpacing(1.2d);
    col.setPosition(PAGE_BORDER, PAGE_BORDER + 100);
    col.setSize(DINA4_WIDTH - 2 * PAGE_BORDER, DINA4_HEIGHT);

    TextLine line;
    Paragraph p;
    for (PDFStatisticVO stat : statistics) {
      line = new TextLine(f1, stat.getStatisticName() + " " + stat.getValue());
      p = new Paragraph();
      p.setAlignment(Align.LEFT);
      p.add(line);
      col.addParagraph(p);
    }
    col.drawOn(page);
  }

  /**
   * Collects every entry with a blood pressure or pulse value across all days, splits them into
   * groups of at most 19 and draws each group on its own new page as a three-column table: date
   * and time, blood pressure, pulse.
   */
  private void drawBloodPressure(PDF pdf, Font f1, List<PDFExportDayVO> days) throws Exception {
    // 842 - 100 - 102 = 640, exactly rowCount × rowHeight (20 × 32), so the grid drawn from y 100
    // ends at 740.
    double tableHeight = DINA4_HEIGHT - 2 * PAGE_BORDER - 102;
    double xPos = PAGE_BORDER;
    double columnWidth = 195;
    double columnSmallWidth = 150;
    double basePosY = 100;
    double rowHeight = 32;
    int rowCount = 20;

    Font f2 = new Font(pdf, CoreFont.HELVETICA_BOLD);
    f2.setSize(13f);

    PDFEntryVO pdfEntryVO;
    List<List<PDFEntryVO>> siteValues = new ArrayList<List<PDFEntryVO>>();
    siteValues.add(new ArrayList<PDFEntryVO>());

    for (PDFExportDayVO pdfExportDayVO : days) {
      for (PDFEntryVO entry : pdfExportDayVO.getEntrys()) {
        if (entry.hasBloodPressureValue() || entry.hasPulseValue()) {
          siteValues.get(siteValues.size() - 1).add(entry);
        }
        // Checked after every entry, kept or not, so a group is closed once it reaches rowCount -
        // 1 = 19 entries, the number of data rows below the header.
        if (siteValues.get(siteValues.size() - 1).size() >= (rowCount - 1)) {
          siteValues.add(new ArrayList<PDFEntryVO>());
        }
      }
    }
    // A full last page leaves an empty list behind, which would print a blank table.
    if (siteValues.get(siteValues.size() - 1).isEmpty()) {
      siteValues.remove(siteValues.size() - 1);
    }

    for (List<PDFEntryVO> siteList : siteValues) {
      Page page = initPage(pdf, f1);
      // initPage leaves the shared font at the footer's size 10, so the table text size is set
      // again here.
      f1.setSize(13f);

      // draw frame
      Box outline = new Box();
      outline.setPosition(PAGE_BORDER, basePosY);
      outline.setSize(TABLE_WIDTH, tableHeight);
      outline.setColor(Color.black);
      outline.drawOn(page);

      // draw Lines for columns
      Line line = new Line(xPos + columnWidth, basePosY, xPos + columnWidth, basePosY + tableHeight);
      line.setWidth(1.0f);
      line.setColor(Color.black);
      line.drawOn(page);

      line = new Line(xPos + columnWidth + columnSmallWidth, basePosY,
        xPos + columnWidth + columnSmallWidth, basePosY + tableHeight);
      line.setWidth(1.0f);
      line.setColor(Color.black);
      line.drawOn(page);

      // draw texts for columns
      Point p = new Point(PAGE_BORDER, basePosY);
      drawTextInTableCell(configVO.getDateCaption(), p, columnWidth - 5, rowHeight, f1, page);
      Point p1 = new Point(PAGE_BORDER + columnWidth, basePosY);
      drawTextInTableCell(configVO.getBloodPressureCaption(), p1, columnSmallWidth, rowHeight, f1, page);
      Point p2 = new Point(PAGE_BORDER + columnWidth + columnSmallWidth, basePosY);
      drawTextInTableCell(configVO.getPulseCaption(), p2, columnSmallWidth, rowHeight, f1, page);

      // draw Lines for rows
      for (int j = 1; j < rowCount; j++) {
        line = new Line(xPos, basePosY + j * rowHeight, xPos + TABLE_WIDTH, basePosY + j * rowHeight);
        line.setWidth(1.0f);
        line.setColor(Color.black);
        if (j == 1) {
          line.setWidth(3.0f);
        }
        line.drawOn(page);
      }

      String dateCaption;
      // Starts at 1 so the first entry lands in the row below the header, at y 100 + 32 = 132; a
      // group holds at most 19, so i stays within the last row.
      int i = 1;
      for (Iterator<PDFEntryVO> iterator = siteList.iterator(); iterator.hasNext(); i++) {
        pdfEntryVO = iterator.next();
        dateCaption = sdfTag.format(pdfEntryVO.getEntryDate()) + " " + sdfUhrzeit.format(pdfEntryVO.getEntryDate());
        drawTextInTableCell(dateCaption, new Point(PAGE_BORDER, i * rowHeight + basePosY), columnWidth - 5, rowHeight, f1, page);
        // A missing value leaves its cell empty; the entry was kept because the other value
        // exists.
        if (pdfEntryVO.hasBloodPressureValue()) {
          drawTextInTableCell(pdfEntryVO.getBloodPressureString(), new Point(PAGE_BORDER + columnWidth, i * rowHeight + basePosY), columnSmallWidth, rowHeight, f1, page);
        }
        if (pdfEntryVO.hasPulseValue()) {
          drawTextInTableCell(pdfEntryVO.getPulseString(), new Point(PAGE_BORDER + columnWidth + columnSmallWidth, i * rowHeight + basePosY), columnSmallWidth, rowHeight, f1, page);
        }
      }
    }

  }

  /**
   * Calculates the Height of the Table body of the given PDFExportDayVO
   *
   * @param day VO for that the height is needed
   * @return Height of the body of the table
   */
  private double calculateTableBodyHeight(PDFExportDayVO day) {
    // Rows × 20, e.g. 6 rows give 120; the note area is not included.
    return numberOfRowsInData(day) * ROW_HEIGHT;
  }

  private boolean checkIfTableFits(PDFExportDayVO day, double y, Font f1, Page page) throws Exception {
    // The notes are measured at the size drawTable draws them.
    f1.setSize(12f);
    double bodyHeight = calculateTableBodyHeight(day);
    double noteHeight = calculateNotepadHeight(day, f1, page);
    // The bottom limit is 742, where the blood pressure table ends too, so tables stay clear of the
    // footer. The gap added after a table is not part of this check.
    return (y + bodyHeight + noteHeight) <= (DINA4_HEIGHT - 2 * PAGE_BORDER);
  }

  /**
   * Counts the 20-high grid rows drawTable fills: the time row, BZ and BE, one per distinct
   * medication, bolus and basal when insulin is used, and weight when tracked. E.g. two
   * medications with insulin and weight give 2 + 3 + 2 + 1 = 8 rows, indices 0 to 7; the note area
   * below them is sized separately.
   */
  private int numberOfRowsInData(PDFExportDayVO day) {
    int mediCount = numberOfExtraMedisInData(day);
    int numberOfRows = mediCount + 3; // BZ, BE, bemerkungen

    // Insuline Settings
    if (configVO.isInsulineUsed()) {
      numberOfRows = numberOfRows + 2;
    }

    // Weight Tracked
    if (configVO.isWeightTracked()) {
      numberOfRows++;
    }
    return numberOfRows;
  }

  /**
   * Counts distinct medication names over all of the day's entries, a repeated name counting once;
   * it matches the number of keys from getMappingMapForMedisInData, which the bolus, basal and
   * weight row indices rely on.
   */
  private int numberOfExtraMedisInData(PDFExportDayVO day) {
    List<String> alreadyCounted = new ArrayList<String>();

    for (PDFEntryVO entry : day.getEntrys()) {
      if (entry.hasMediEinnahmen()) {
        for (PDFMediVO einnahme : entry.getMedikamentenEinnahmen()) {
          if (!alreadyCounted.contains(einnahme.getMediName())) {
            alreadyCounted.add(einnahme.getMediName());
          }
        }
      }
    }

    return alreadyCounted.size();
  }

  /**
   * Gives each distinct medication name its own row, numbered from baseRows + 1 in the order names
   * first appear; with baseRows 2 the first name gets row 3, just below BE.
   */
  private Map<String, Integer> getMappingMapForMedisInData(PDFExportDayVO day, int baseRows) {
    HashMap<String, Integer> mediMap = new HashMap<String, Integer>();
    int currentRow = baseRows + 1;

    for (PDFEntryVO entry : day.getEntrys()) {
      if (entry.hasMediEinnahmen()) {
        for (PDFMediVO einnahme : entry.getMedikamentenEinnahmen()) {
          if (!mediMap.containsKey(einnahme.getMediName())) {
            mediMap.put(einnahme.getMediName(), new Integer(currentRow));
            currentRow++;
          }
        }
      }
    }
    return mediMap;
  }


  /**
   * Starts a running total of 0 for each medication name of the day; drawTable adds each intake's
   * value so the total column can print the sum.
   */
  private Map<String, Double> getCountingMapForMedisInData(PDFExportDayVO day) {
    HashMap<String, Double> mediMap = new HashMap<String, Double>();

    for (PDFEntryVO entry : day.getEntrys()) {
      if (entry.hasMediEinnahmen()) {
        for (PDFMediVO einnahme : entry.getMedikamentenEinnahmen()) {
          if (!mediMap.containsKey(einnahme.getMediName())) {
            mediMap.put(einnahme.getMediName(), new Double(0));
          }
        }
      }
    }
    return mediMap;
  }

  /**
   * Measures the note area by laying out exactly the paragraphs drawNotesAndSports draws, in the
   * same order and column width, at the font's current size. The result is at least 50: no notes
   * gives 50, a measured 30 still gives 50, and a measured 80 gives 85.
   */
  private double calculateNotepadHeight(PDFExportDayVO day, Font f1, Page page) throws Exception {
    boolean hasValue = false;
    // Write comments
    TextColumn col = new TextColumn(f1);
    col.setLineBetweenParagraphs(false);
    col.setLineSpacing(1d);
    col.setPosition(0, 0);
    // Width 395 matches the note area from x 150 to the table's right edge at 545; the position
    // does not affect the measured size.
    col.setSize(TABLE_WIDTH - 100, 1000);

    TextLine line;
    Paragraph p;
    List<Paragraph> sports = new ArrayList<Paragraph>();
    List<Paragraph> notes = new ArrayList<Paragraph>();
    List<Paragraph> kennzeichnungen = new ArrayList<Paragraph>();

    // Each entry can add up to three lines, each prefixed with its time, e.g. "14:30: " and the
    // text; all notes come first, then sports, then markers.
    for (PDFEntryVO entry : day.getEntrys()) {
      if (entry.hasNote()) {
        line = new TextLine(f1, sdfUhrzeit.format(entry.getEntryDate()) + ": " + entry.getNotes());
        p = new Paragraph();
        p.setAlignment(Align.LEFT);
        p.add(line);
        notes.add(p);
      }

      if (entry.hasSports()) {
        line = new TextLine(f1, sdfUhrzeit.format(entry.getEntryDate()) + ": " + entry.getSport());
        p = new Paragraph();
        p.setAlignment(Align.LEFT);
        p.add(line);
        sports.add(p);
      }

      if (entry.hasKennzeichnung()) {
        line = new TextLine(f1, sdfUhrzeit.format(entry.getEntryDate()) + ": " + entry.getKennzeichnungenString());
        p = new Paragraph();
        p.setAlignment(Align.LEFT);
        p.add(line);
        kennzeichnungen.add(p);
      }
    }

    for (Paragraph paragraph : notes) {
      col.addParagraph(paragraph);
      hasValue = true;
    }
    for (Paragraph paragraph : sports) {
      col.addParagraph(paragraph);
      hasValue = true;
    }
    for (Paragraph paragraph : kennzeichnungen) {
      col.addParagraph(paragraph);
      hasValue = true;
    }

    double notepadHeight;
    if (hasValue) {
      Point sizePoint = col.sizeOn(page);
      notepadHeight = (sizePoint.getY() < 50) ? 50 : sizePoint.getY() + 5;
    } else {
      notepadHeight = 50;
    }

    return notepadHeight;
  }

  /**
   * Draws the note, sport and marker lines of the day into the note area from startPoint, shifted
   * 5 to the right; any layout change here must be mirrored in calculateNotepadHeight, or the
   * frame and the page-fit check stop matching what is drawn.
   */
  private void drawNotesAndSports(PDFExportDayVO day, Font f1, Page page, Point startPoint, double notepad_height) throws Exception {
    boolean hasValue = false;
    // Write comments
    TextColumn col = new TextColumn(f1);
    col.setLineBetweenParagraphs(false);
    col.setLineSpacing(1d);
    col.setPosition(startPoint.getX() + 5, startPoint.getY());
    col.setSize(TABLE_WIDTH - 100, 1000);

    TextLine line;
    Paragraph p;
    List<Paragraph> sports = new ArrayList<Paragraph>();
    List<Paragraph> notes = new ArrayList<Paragraph>();
    List<Paragraph> kennzeichnungen = new ArrayList<Paragraph>();

    for (PDFEntryVO entry : day.getEntrys()) {
      if (entry.hasNote()) {
        line = new TextLine(f1, sdfUhrzeit.format(entry.getEntryDate()) + ": " + entry.getNotes());
        p = new Paragraph();
        p.setAlignment(Align.LEFT);
        p.add(line);
        notes.add(p);
      }

      if (entry.hasSports()) {
        line = new TextLine(f1, sdfUhrzeit.format(entry.getEntryDate()) + ": " + entry.getSport());
        p = new Paragraph();
        p.setAlignment(Align.LEFT);
        p.add(line);
        sports.add(p);
      }

      if (entry.hasKennzeichnung()) {
        line = new TextLine(f1, sdfUhrzeit.format(entry.getEntryDate()) + ": " + entry.getKennzeichnungenString());
        p = new Paragraph();
        p.setAlignment(Align.LEFT);
        p.add(line);
        kennzeichnungen.add(p);
      }
    }

    for (Paragraph paragraph : notes) {
      col.addParagraph(paragraph);
      hasValue = true;
    }
    for (Paragraph paragraph : sports) {
      col.addParagraph(paragraph);
      hasValue = true;
    }
    for (Paragraph paragraph : kennzeichnungen) {
      col.addParagraph(paragraph);
      hasValue = true;
    }

    // With no such entries nothing is drawn and the 50-high area stays blank.
    if (hasValue) {
      col.drawOn(page);
    }
  }

  /**
   * Turns a grid row and column into the top-left point of that cell. Column 0 is the 95-wide
   * label column, inset by 2; column c of 1 or more starts at baseX + 45 + 50c, so with baseX 50
   * column 1 is at 145 and total column 8 at 495. Row r lies r × 20 below baseY.
   */
  private Point calculatePoint(int row, int column, double baseX, double baseY) {
    double x;
    double y;

    if (column == 0) {
      x = baseX + 2;
    } else {
      x = (column * 50) + baseX + 45;
    }

    y = baseY + row * ROW_HEIGHT;

    return new Point(x, y);
  }

  /**
   * Draws one line of text centred across the given width and centred vertically by splitting the
   * leftover height evenly above and below, at the font's current size; e.g. a height of 40 and
   * text 16 high leave 12 above.
   */
  private void drawTextInTableCell(String text, Point point, double width, double height, Font f1, Page page) throws Exception {
    TextLine textLine = new TextLine(f1, text);
    double padding = (height - textLine.getHeight()) / 2;

    TextColumn col = new TextColumn(f1);
    col.setLineBetweenParagraphs(false);
    col.setLineSpacing(1d);
    col.setPosition(point.getX(), point.getY() + padding);
    col.setSize(width, textLine.getHeight());

    Paragraph p1 = new Paragraph();
    p1.setAlignment(Align.CENTER);
    p1.add(textLine);
    col.addParagraph(p1);

    col.drawOn(page);
  }

  /**
   * Draws the grid lines for one day at y and returns its full height plus TABLE_SPACE; the box is
   * rowCount × 20 for the grid plus the measured note area, e.g. 6 rows and a 50-high note area
   * give 170, returned as 205.
   */
  private double drawTableFrame(PDFExportDayVO day, double y, Font f1, Page page) throws Exception {
    double xPos = PAGE_BORDER;
    double columnWidth = 50;
    double firstColumnOffset = 45;
    double rowHeight = ROW_HEIGHT;
    // Nine vertical lines, i from 1 to 9 at x = 95 + 50i, i.e. 145 to 545; the last lies on the
    // box's right edge.
    int columnCount = COLUMN_COUNT + 2;
    int rowCount;
    Line line;

    rowCount = numberOfRowsInData(day);


    // calculate the row Size depending on paragraph Size
    // Write comments
    double note_height = calculateNotepadHeight(day, f1, page);


    // Table Border Size
    double tableHeight = rowCount * rowHeight + note_height;
    double basePosY = y;

    // draw frame
    Box outline = new Box();
    outline.setPosition(xPos, y);
    outline.setSize(TABLE_WIDTH, tableHeight);
    outline.setColor(Color.black);
    outline.drawOn(page);

    for (int i = 1; i <= columnCount; i++) {

      // The line after the label column runs through the note area too, separating the notes
      // caption from the notes.
      if (i == 1) {
        // Columnheader
        line = new Line(xPos + firstColumnOffset + (i * columnWidth), basePosY,
          xPos + firstColumnOffset + (i * columnWidth), basePosY + tableHeight);
        line.setWidth(3.0f);
        line.setColor(Color.black);
        line.drawOn(page);
      } else if (i == columnCount - 1) {
        // Bemerkungen
        line = new Line(xPos + firstColumnOffset + (i * columnWidth), basePosY,
          xPos + firstColumnOffset + (i * columnWidth), basePosY + tableHeight - note_height);
        line.setWidth(3.0f);
        line.setColor(Color.black);
        line.drawOn(page);
      } else {
        line = new Line(xPos + firstColumnOffset + (i * columnWidth), basePosY,
          xPos + firstColumnOffset + (i * columnWidth), basePosY + tableHeight - note_height);
        line.setWidth(1.0f);
        line.setColor(Color.black);
        line.drawOn(page);
      }
    }

    // Row above Memos
    line = new Line(xPos, basePosY + tableHeight - note_height, xPos + TABLE_WIDTH, basePosY + tableHeight - note_height);
    line.setWidth(1.0f);
    line.setColor(Color.black);
    line.drawOn(page);

    // Row lines are counted upward from the note line; the top one, j = rowCount - 1, lies 20
    // below the top and is thick, closing off the time header row.
    for (int j = 1; j < rowCount; j++) {
      line = new Line(xPos, basePosY + tableHeight - note_height - (j * rowHeight), xPos + TABLE_WIDTH, basePosY + tableHeight - note_height - (j * rowHeight));
      line.setColor(Color.black);
      if (j == rowCount - 1) {
        line.setWidth(3.0f);
      } else {
        line.setWidth(1.0f);
      }

      line.drawOn(page);
    }

    return TABLE_SPACE + tableHeight;
  }

  /**
   * Draws one day: the frame, labels in column 0, one time column per entry with column values,
   * the day's sums in the total column and the note area; returns what drawTableFrame returns.
   * Rows: 0 times, 1 BZ, 2 BE, 3 onward medications, then bolus, basal and weight as configured.
   */
  private double drawTable(PDFExportDayVO day, double y, Page page, Font f1) throws Exception {
    // Must equal the size checkIfTableFits measured with, or the drawn table could be taller than
    // was checked.
    f1.setSize(12f);
    double tableHeight = drawTableFrame(day, y, f1, page);

    double xPos = PAGE_BORDER;
    // index of the total column
    int totalColumn = COLUMN_COUNT + 1;
    // Same size as measured inside drawTableFrame, so the caption and notes line up with the
    // frame's note area.
    double note_height = calculateNotepadHeight(day, f1, page);

    double basePosY = y;

    Point point;
    TextLine text;
    Map<String, Integer> mediMap = getMappingMapForMedisInData(day, 2);

    // Prints at most one decimal and no trailing ".0": 8.0 gives "8", 7.5 gives "7.5".
    DecimalFormat decimalFormatter = new DecimalFormat("###.#");

    // 1. Statische Texte eintragen
    String bzText = configVO.getBzCaption();
    String beText = configVO.getMealUnit();
    String bolusText = configVO.getBolusCaption();
    String basisText = configVO.getBasalCaption();
    String noteText = configVO.getNotesSportsCaption();
    String totalText = configVO.getTotalCaption();
    String weightText = configVO.getWeightCaption();

    int actualRow = 1;

    // Gesamt Spalte
    point = calculatePoint(0, totalColumn, xPos, basePosY);
    drawTextInTableCell(totalText, point, 50, 16, f1, page);

    // Erste Spalte ( Bezeichnungen )
    point = calculatePoint(actualRow, 0, xPos, basePosY);
    drawTextInTableCell(bzText, point, 95, 16, f1, page);
    actualRow++;

    point = calculatePoint(actualRow, 0, xPos, basePosY);
    drawTextInTableCell(beText, point, 95, 16, f1, page);
    actualRow++;

    // Medikamenten HEader
    for (Iterator<String> iterator = mediMap.keySet().iterator(); iterator.hasNext(); actualRow++) {
      String mediName = iterator.next();
      point = calculatePoint(mediMap.get(mediName), 0, xPos, basePosY);
      drawTextInTableCell(mediName, point, 95, 16, f1, page);
    }

    if (configVO.isInsulineUsed()) {
      point = calculatePoint(actualRow, 0, xPos, basePosY);
      drawTextInTableCell(bolusText, point, 95, 16, f1, page);
      actualRow++;

      point = calculatePoint(actualRow, 0, xPos, basePosY);
      drawTextInTableCell(basisText, point, 95, 16, f1, page);
      actualRow++;
    }

    if (configVO.isWeightTracked()) {
      point = calculatePoint(actualRow, 0, xPos, basePosY);
      drawTextInTableCell(weightText, point, 95, 16, f1, page);
      actualRow++;
    }

    // actualRow now equals numberOfRowsInData, the top of the note area; the caption gets the
    // whole note height so it is centred there.
    point = calculatePoint(actualRow, 0, xPos, basePosY);
    drawTextInTableCell(noteText, point, 95, note_height, f1, page);

    // 2. Datum in Tabelle eintragen;
    String dateText = sdfTag.format(day.getEntrys().get(0).getEntryDate());
    text = new TextLine(f1, dateText);
    text.setPosition(PAGE_BORDER + 50, basePosY - 2);
    text.drawOn(page);

    // 4. Alle Daten in die Tabelle eintragen
    float beGesamt = 0;
    float bolusGesamt = 0;
    float basalGesamt = 0;
    Map<String, Double> mediCountingMap = getCountingMapForMedisInData(day);

    int column = 0;

    // column counts only entries that have column values, so other entries take no column; the
    // frame provides time columns 1 to 7.
    for (int i = 0; i < day.getEntrys().size(); i++) {
      PDFEntryVO entry = day.getEntrys().get(i);
      if (entry.hasColumnValue()) {
        // Uhrzeit eintragen
        column++;
        point = calculatePoint(0, column, xPos, basePosY);
        drawTextInTableCell(sdfUhrzeit.format(entry.getEntryDate()), point, 50, 16, f1, page);

        // BZ
        if (entry.hasBZValue()) {
          point = calculatePoint(1, column, xPos, basePosY);
          drawTextInTableCell(entry.formatBz(), point, 50, 16, f1, page);
        }

        if (entry.hasMealValue()) {
          point = calculatePoint(2, column, xPos, basePosY);
          beGesamt = beGesamt + entry.getMealValue();
          drawTextInTableCell(entry.formatMeal(), point, 50, 16, f1, page);
        }

        if (configVO.isInsulineUsed()) {
          int numberOfMedis = numberOfExtraMedisInData(day);
          // Bolus and basal follow BE and the m medication rows, at m + 3 and m + 4, e.g. 3 and 4
          // when there are no medications.
          int bolusRow = numberOfMedis + 3;
          int basisRow = numberOfMedis + 4;

          if (entry.hasBolusValue()) {
            point = calculatePoint(bolusRow, column, xPos, basePosY);
            bolusGesamt = bolusGesamt + entry.getBolusValue();
            drawTextInTableCell(entry.formatBolus(), point, 50, 16, f1, page);
          }

          if (entry.hasBasalValue()) {
            point = calculatePoint(basisRow, column, xPos, basePosY);
            basalGesamt = basalGesamt + entry.getBasalValue();
            drawTextInTableCell(entry.formatBasis(), point, 50, 16, f1, page);
          }
        }

        if (entry.hasWeightValue() && configVO.isWeightTracked()) {
          // Weight comes after the medications, and after both insulin rows when those are shown:
          // m + 3 or m + 5.
          int weightRow = numberOfExtraMedisInData(day) + 3;
          if (configVO.isInsulineUsed()) {
            weightRow = weightRow + 2;
          }
          point = calculatePoint(weightRow, column, xPos, basePosY);
          drawTextInTableCell(entry.formatWeight(), point, 50, 16, f1, page);
        }

        // Medikamente
        if (entry.hasMediEinnahmen()) {
          for (PDFMediVO einnahme : entry.getMedikamentenEinnahmen()) {
            // Every intake's name is in mediMap, since the map was built from the same entries.
            point = calculatePoint(mediMap.get(einnahme.getMediName()).intValue(), column, xPos, basePosY);
            drawTextInTableCell(einnahme.formatMediValue(), point, 50, 16, f1, page);

            Double tmpNumb = mediCountingMap.get(einnahme.getMediName());
            Double newNumb = new Double(tmpNumb.doubleValue() + einnahme.getMediValue());
            mediCountingMap.put(einnahme.getMediName(), newNumb);
          }
        }
      }
    }

    // Notes and Sports
    point = calculatePoint(actualRow, 1, xPos, basePosY);
    drawNotesAndSports(day, f1, page, point, note_height);

    int numberOfMedis;
    int bolusRow;
    int basisRow;

    // Gesamtwerte füllen
    numberOfMedis = numberOfExtraMedisInData(day);
    bolusRow = numberOfMedis + 3;
    basisRow = numberOfMedis + 4;

    // Insuline
    if (configVO.isInsulineUsed()) {
      point = calculatePoint(bolusRow, totalColumn, xPos, basePosY);
      drawTextInTableCell(decimalFormatter.format(bolusGesamt), point, 50, 16, f1, page);

      point = calculatePoint(basisRow, totalColumn, xPos, basePosY);
      drawTextInTableCell(decimalFormatter.format(basalGesamt), point, 50, 16, f1, page);
    }

    // BE
    point = calculatePoint(2, totalColumn, xPos, basePosY);
    drawTextInTableCell(decimalFormatter.format(beGesamt), point, 50, 16, f1, page);

    // Medikamente
    for (String mediName : mediCountingMap.keySet()) {
      int mediRow = mediMap.get(mediName);
      Double numb = mediCountingMap.get(mediName);
      point = calculatePoint(mediRow, totalColumn, xPos, basePosY);
      drawTextInTableCell(decimalFormatter.format(numb.doubleValue()), point, 50, 16, f1, page);
    }

    // Includes TABLE_SPACE, so createPDF's currentY moves past the gap.
    return tableHeight;
  }

}
