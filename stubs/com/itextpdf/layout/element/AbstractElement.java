/* Stand-in for iText 7's com.itextpdf.layout.element.AbstractElement. */
package com.itextpdf.layout.element;

import com.itextpdf.layout.ElementPropertyContainer;

public abstract class AbstractElement<T> extends ElementPropertyContainer<T> implements IElement {
}
