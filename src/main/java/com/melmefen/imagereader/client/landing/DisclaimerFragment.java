/*
 * Holds a pair of display dimensions for a fragment; the static factory builds a fragment with the
 * default constructor and then stores both sizes through init.
 */
package com.melmefen.imagereader.client.landing;

import com.actionbarsherlock.app.SherlockFragment;

public class DisclaimerFragment
    extends SherlockFragment {

    private int displayWidth;
    private int displayHeight;

    /**
     * Preferred way to create the fragment, since the sizes are only set by init.
     */
    public static DisclaimerFragment newInstance(int displayWidth, int displayHeight) {
        DisclaimerFragment frag = new DisclaimerFragment();
        frag.init(displayWidth, displayHeight);
        return frag;
    }

    public void init(int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }
}
