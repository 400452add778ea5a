// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api): the chat screen, showing the
// title, the source the chat was started from and the signed-in user (needs a manifest entry).
package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ServiceActivity extends Activity {

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_SOURCE_URI = "source_uri";
    static final String EXTRA_SOURCE_TITLE = "source_title";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_USER_DATA = "user_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        TextView view = new TextView(this);
        view.setText(getIntent().getStringExtra(EXTRA_SOURCE_TITLE) + "\n" + getIntent().getStringExtra(EXTRA_SOURCE_URI)
                + "\n" + getIntent().getStringExtra(EXTRA_USER_ID));
        setContentView(view);
    }
}
