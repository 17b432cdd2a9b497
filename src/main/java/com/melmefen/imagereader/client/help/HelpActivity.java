/*
 * Shows the general help screen as a standalone activity: onCreate sets the content view to the
 * layout that getHelpLayoutId returns, so overriding that method changes the screen.
 */
package com.melmefen.imagereader.client.help;

import android.app.Activity;
import android.os.Bundle;

import com.melmefen.imagereader.R;

public class HelpActivity
    extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(getHelpLayoutId());
    }

    public int getHelpLayoutId() {
        return R.layout.generalhelpfragment;
    }
}
