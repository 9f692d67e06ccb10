/* Stand-in for iText 7's com.itextpdf.layout.element.IElement. */
package com.itextpdf.layout.element;

public interface IElement {
}
