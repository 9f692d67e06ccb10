/* Stand-in for iText 7's com.itextpdf.kernel.events.IEventHandler. */
package com.itextpdf.kernel.events;

public interface IEventHandler {

    void handleEvent(Event event);
}
