/* Stand-in for iText 7's com.itextpdf.layout.element.Table: cells fill the rows in order; the
   column widths are taken as proportions of the full content width. */
package com.itextpdf.layout.element;

import java.util.ArrayList;
import java.util.List;

public class Table extends BlockElement<Table> {

    private final float[] columnWidths;
    private final List<IBlockElement> cells = new ArrayList<>();

    public Table(float[] pointColumnWidths) {
        this.columnWidths = pointColumnWidths.clone();
    }

    public Table addCell(IBlockElement content) {
        cells.add(content);
        return this;
    }

    public Table addCell(String content) {
        return addCell(new Paragraph(content));
    }

    public int getNumberOfColumns() {
        return columnWidths.length;
    }

    public float[] getColumnWidths() {
        return columnWidths.clone();
    }

    public List<IBlockElement> getCells() {
        return cells;
    }
}
