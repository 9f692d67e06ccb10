/* Stand-in for iText 7's com.itextpdf.layout.element.IBlockElement (Paragraph, Table,
   LineSeparator: what a Document or a table cell holds). */
package com.itextpdf.layout.element;

public interface IBlockElement extends IElement {
}
