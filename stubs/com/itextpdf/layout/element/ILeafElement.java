/* Stand-in for iText 7's com.itextpdf.layout.element.ILeafElement (Text, Image: what a Paragraph
   holds). */
package com.itextpdf.layout.element;

public interface ILeafElement extends IElement {
}
