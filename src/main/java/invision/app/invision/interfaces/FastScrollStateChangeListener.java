package invision.app.invision.interfaces;

import invision.app.invision.chatsdk.Pix_imported;

/**
 * Gets the scroller when a fast scroll starts and when it stops.
 */
public interface FastScrollStateChangeListener {
    // Called when fast scrolling begins
    public void onFastScrollStart(Pix_imported fastScroller);

    // Called when fast scrolling ends
    public void onFastScrollStop(Pix_imported fastScroller);
}
