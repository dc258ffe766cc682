/*
 * Stand-in for com.pdfjet.TextColumn, written for this project from its callers
 * (pdf/PDFCreator.java). It is not the real PDFjet class, which the served
 * com.hynnet:pdfjet:5.75 jar lacks, and has only the members the app calls. It lives in
 * package com.pdfjet to read Paragraph's protected fields.
 */
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class TextColumn {

    private final Font font;
    private final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
    private boolean lineBetweenParagraphs = false;
    private double lineSpacing = 1.0;
    private double x;
    private double y;
    private double width;

    public TextColumn(Font font) {
        this.font = font;
    }

    public void setLineBetweenParagraphs(boolean lineBetweenParagraphs) {
        this.lineBetweenParagraphs = lineBetweenParagraphs;
    }

    public void setLineSpacing(double lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Lines are not cut off at the height: all of them are drawn. */
    public void setSize(double width, double height) {
        this.width = width;
    }

    public void addParagraph(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    /** Draws the wrapped paragraphs; returns the bottom-right corner of the column's text. */
    public Point drawOn(Page page) throws Exception {
        return new Point(x + width, y + layOut(page));
    }

    /** Measures only: the returned point's y is the height of the laid-out text. */
    public Point sizeOn(Page page) throws Exception {
        return new Point(width, layOut(null));
    }

    /** Lays out every line, drawing it when page is not null; returns the height used. */
    private double layOut(Page page) throws Exception {
        double top = y;
        boolean first = true;
        for (Paragraph paragraph : paragraphs) {
            Font pFont = paragraphFont(paragraph);
            double lineHeight = pFont.getBodyHeight() * lineSpacing;
            if (!first && lineBetweenParagraphs) {
                top += lineHeight;
            }
            for (String text : wrap(paragraphText(paragraph), pFont)) {
                if (page != null) {
                    double lineX = x;
                    if (paragraph.alignment == Align.CENTER) {
                        lineX = x + (width - pFont.stringWidth(text)) / 2;
                    } else if (paragraph.alignment == Align.RIGHT) {
                        lineX = x + width - pFont.stringWidth(text);
                    }
                    new TextLine(pFont, text).setPosition(lineX, top + pFont.getAscent()).drawOn(page);
                }
                top += lineHeight;
                first = false;
            }
        }
        return top - y;
    }

    private Font paragraphFont(Paragraph paragraph) {
        for (TextLine line : paragraph.list) {
            if (line.getFont() != null) {
                return line.getFont();
            }
        }
        return font;
    }

    private static String paragraphText(Paragraph paragraph) {
        StringBuilder sb = new StringBuilder();
        for (TextLine line : paragraph.list) {
            if (line.getText() != null) {
                sb.append(line.getText()).append(' ');
            }
        }
        return sb.toString().trim();
    }

    /** Word-wraps text to the column width; words wider than the column are split. */
    private List<String> wrap(String text, Font f) {
        List<String> lines = new ArrayList<String>();
        String current = "";
        for (String word : text.split("\\s+")) {
            if (word.length() == 0) {
                continue;
            }
            String candidate = current.length() == 0 ? word : current + " " + word;
            if (f.stringWidth(candidate) <= width) {
                current = candidate;
                continue;
            }
            if (current.length() > 0) {
                lines.add(current);
            }
            current = word;
            while (current.length() > 1 && f.stringWidth(current) > width) {
                int n = 1;
                while (n < current.length() && f.stringWidth(current.substring(0, n + 1)) <= width) {
                    n++;
                }
                lines.add(current.substring(0, n));
                current = current.substring(n);
            }
        }
        lines.add(current);
        return lines;
    }
}
