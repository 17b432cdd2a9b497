/*
 * Shows the general help layout, the same one HelpActivity uses, inside a fragment; newInstance
 * builds the fragment and records the display size passed to it.
 */
package com.melmefen.imagereader.client.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.melmefen.imagereader.R;

public class GeneralHelpFragment
    extends SherlockFragment {

    private int displayWidth;
    private int displayHeight;

    public static GeneralHelpFragment newInstance(int displayWidth, int displayHeight) {
        GeneralHelpFragment frag = new GeneralHelpFragment();
        frag.init(displayWidth, displayHeight);
        return frag;
    }

    public void init(int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.generalhelpfragment, container, false);
    }

}
