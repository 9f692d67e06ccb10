/* Stand-in for iText 7's com.itextpdf.layout.Document (iText is AGPL, ruled out here): lays out
   paragraphs, tables and rules on A4 pages with 36 pt margins, through OpenPDF's flow layout
   (com.github.librepdf:openpdf), which breaks lines and pages and writes a real PDF. */
package com.itextpdf.layout;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.canvas.draw.ILineDrawer;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.BlockElement;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.ILeafElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.List;

public class Document {

    /** iText's default page margins. */
    private static final float MARGIN = 36;
    private static final float DEFAULT_FONT_SIZE = 12;
    private static final float LEADING = 1.35f;

    private final PdfDocument pdfDocument;
    private final PageSize pageSize;

    public Document(PdfDocument pdfDoc, PageSize pageSize, boolean immediateFlush) {
        this.pdfDocument = pdfDoc;
        this.pageSize = pageSize;
        pdfDoc.setDefaultPageSize(pageSize);
    }

    public Document add(IBlockElement element) {
        com.lowagie.text.Document document = pdfDocument.openPdfDocument(pageSize, MARGIN);
        try {
            for (Element part : toOpenPdf(element, pageSize.getWidth() - 2 * MARGIN)) {
                document.add(part);
            }
        } catch (DocumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return this;
    }

    /** Writes the pages and closes the output. */
    public void close() {
        pdfDocument.close();
    }

    // ==================== layout through OpenPDF ====================

    private List<Element> toOpenPdf(IBlockElement element, float availableWidth) {
        List<Element> parts = new ArrayList<>();
        if (element instanceof Paragraph) {
            paragraph((Paragraph) element, availableWidth, parts);
        } else if (element instanceof Table) {
            parts.add(table((Table) element, availableWidth));
        } else if (element instanceof LineSeparator) {
            parts.add(separator((LineSeparator) element));
        } else {
            throw new IllegalArgumentException("Unsupported element: " + element.getClass().getName());
        }
        return parts;
    }

    /**
     * Texts become runs of one OpenPDF paragraph. An image starts a line of its own here (iText
     * sets it inline; the report's images fill the width, so each has a line there too) and is
     * placed as a block, which OpenPDF moves to the next page when it does not fit.
     */
    private void paragraph(Paragraph paragraph, float availableWidth, List<Element> parts) {
        boolean empty = true;
        for (ILeafElement child : paragraph.getChildren()) {
            if (!(child instanceof Text) || !((Text) child).getText().isEmpty()) {
                empty = false;
                break;
            }
        }
        if (empty) {
            // An empty paragraph keeps only its margins (4 + 4 pt by default).
            com.lowagie.text.Paragraph blank = new com.lowagie.text.Paragraph(
                    paragraph.getMarginTop() + paragraph.getMarginBottom(), " ", new Font(Font.HELVETICA, 1));
            blank.setSpacingBefore(0);
            blank.setSpacingAfter(0);
            parts.add(blank);
            return;
        }
        float width = availableWidth - paragraph.getMarginLeft();
        com.lowagie.text.Paragraph run = null;
        boolean first = true;
        for (ILeafElement child : paragraph.getChildren()) {
            if (child instanceof Text) {
                if (run == null) {
                    run = new com.lowagie.text.Paragraph();
                    run.setLeading(0, LEADING);
                    run.setSpacingBefore(first ? paragraph.getMarginTop() : 0);
                    run.setSpacingAfter(0);
                    run.setIndentationLeft(paragraph.getMarginLeft());
                    run.setAlignment(alignment(paragraph.getTextAlignment()));
                    parts.add(run);
                }
                Text text = (Text) child;
                run.add(new Chunk(text.getText(), font(text, paragraph)));
            } else if (child instanceof Image) {
                com.lowagie.text.Image placed = image((Image) child, width);
                placed.setAlignment(imageAlignment(paragraph.getTextAlignment()));
                placed.setIndentationLeft(paragraph.getMarginLeft());
                if (first) {
                    placed.setSpacingBefore(paragraph.getMarginTop());
                }
                parts.add(placed);
                run = null;
            }
            first = false;
        }
        // The bottom margin as a blank of that height.
        parts.add(new com.lowagie.text.Paragraph(paragraph.getMarginBottom(), " ", new Font(Font.HELVETICA, 1)));
    }

    /** The image at its set size, made smaller (same aspect) where it would not fit a page. */
    private com.lowagie.text.Image image(Image image, float availableWidth) {
        float w = image.getImageScaledWidth();
        float h = image.getImageScaledHeight();
        float maxHeight = pageSize.getHeight() - 2 * MARGIN - 8;
        float scale = 1f;
        if (w > availableWidth) scale = availableWidth / w;
        if (h * scale > maxHeight) scale = maxHeight / h;
        com.lowagie.text.Image placed = com.lowagie.text.Image.getInstance(image.getImageData().toOpenPdfImage());
        placed.scaleAbsolute(w * scale, h * scale);
        return placed;
    }

    private PdfPTable table(Table table, float availableWidth) {
        PdfPTable result = new PdfPTable(table.getColumnWidths());
        result.setWidthPercentage(100);
        result.setSpacingBefore(table.getMarginTop());
        result.setSpacingAfter(table.getMarginBottom());
        // The table's border is drawn around every cell (iText draws it around the table and
        // gives the cells their own default border).
        Border border = table.getBorder();
        float cellWidth = availableWidth / table.getNumberOfColumns();
        for (IBlockElement content : table.getCells()) {
            PdfPCell cell = new PdfPCell();
            cell.setPadding(2);
            if (border != null) {
                cell.setBorderColor(border.getColor().toAwtColor());
                cell.setBorderWidth(border.getWidth());
            } else {
                cell.setBorderWidth(0.5f);
            }
            for (Element part : toOpenPdf(content, cellWidth - 4)) {
                cell.addElement(part);
            }
            result.addCell(cell);
        }
        // A last row that is not full is filled with empty cells of the same border.
        PdfPCell filler = result.getDefaultCell();
        filler.setPadding(2);
        if (border != null) {
            filler.setBorderColor(border.getColor().toAwtColor());
            filler.setBorderWidth(border.getWidth());
        } else {
            filler.setBorderWidth(0.5f);
        }
        result.completeRow();
        return result;
    }

    private com.lowagie.text.Paragraph separator(LineSeparator separator) {
        ILineDrawer drawer = separator.getLineDrawer();
        Color color = separator.getStrokeColor() != null ? separator.getStrokeColor() : drawer.getColor();
        com.lowagie.text.pdf.draw.LineSeparator line = new com.lowagie.text.pdf.draw.LineSeparator(
                drawer.getLineWidth(), 100, color.toAwtColor(), Element.ALIGN_CENTER, 0);
        com.lowagie.text.Paragraph result = new com.lowagie.text.Paragraph(new Chunk(line));
        result.setSpacingBefore(separator.getMarginTop());
        result.setSpacingAfter(separator.getMarginBottom());
        return result;
    }

    /** The text's own font, size and colour, else the paragraph's, else Helvetica 12 black. */
    private static Font font(Text text, BlockElement<?> parent) {
        PdfFont font = text.getFont() != null ? text.getFont() : parent.getFont();
        Float size = text.getFontSize() != null ? text.getFontSize() : parent.getFontSize();
        Color color = text.getFontColor() != null ? text.getFontColor() : parent.getFontColor();
        float fontSize = size != null ? size : DEFAULT_FONT_SIZE;
        java.awt.Color awtColor = color != null ? color.toAwtColor() : java.awt.Color.BLACK;
        if (font != null) {
            return new Font(font.toOpenPdfFont(), fontSize, Font.NORMAL, awtColor);
        }
        return new Font(Font.HELVETICA, fontSize, Font.NORMAL, awtColor);
    }

    private static int imageAlignment(TextAlignment alignment) {
        if (alignment == TextAlignment.CENTER) return com.lowagie.text.Image.MIDDLE;
        if (alignment == TextAlignment.RIGHT) return com.lowagie.text.Image.RIGHT;
        return com.lowagie.text.Image.LEFT;
    }

    private static int alignment(TextAlignment alignment) {
        if (alignment == null) return Element.ALIGN_LEFT;
        switch (alignment) {
            case CENTER:
                return Element.ALIGN_CENTER;
            case RIGHT:
                return Element.ALIGN_RIGHT;
            case JUSTIFIED:
                return Element.ALIGN_JUSTIFIED;
            case JUSTIFIED_ALL:
                return Element.ALIGN_JUSTIFIED_ALL;
            default:
                return Element.ALIGN_LEFT;
        }
    }
}
