package invision.app.invision.interfaces;

import com.fxn.pix.Pix;

/**
 * Gets the scroller when a fast scroll starts and when it stops.
 */
public interface FastScrollStateChangeListener {
    // Called when fast scrolling begins
    public void onFastScrollStart(Pix fastScroller);

    // Called when fast scrolling ends
    public void onFastScrollStop(Pix fastScroller);
}
