/* Stand-in for iText 7's com.itextpdf.layout.properties.TextAlignment. */
package com.itextpdf.layout.properties;

public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT,
    JUSTIFIED,
    JUSTIFIED_ALL
}
