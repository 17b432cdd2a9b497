/*
 * Shows a screen whose content comes from the layout resource returned by getNoticeLayoutId, which
 * is the disclaimer layout here.
 */
package com.melmefen.imagereader.client.notice;

import android.app.Activity;
import android.os.Bundle;

import com.melmefen.imagereader.R;

public class NoticeActivity
    extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(getNoticeLayoutId());
    }

    /**
     * Called from onCreate, so a subclass can override it to show a different layout.
     */
    public int getNoticeLayoutId() {
        return R.layout.disclaimerfragment;
    }
}
