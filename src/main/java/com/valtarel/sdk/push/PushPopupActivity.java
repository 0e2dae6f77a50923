package com.valtarel.sdk.push;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvovo.cyvovo.R;

import lib.push.core.model.PushMessage;

/**
 * The popup PushReceiver opens for a message with popupFlag "Y" when no other popup screen loads:
 * the message's title and text, and a button that closes it.
 */
public class PushPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_popup);
        PushMessage msg = new PushMessage(getIntent().getExtras());
        ((TextView) findViewById(R.id.push_popup_title)).setText(msg.notiTitle);
        ((TextView) findViewById(R.id.push_popup_message)).setText(msg.notiMsg);
        findViewById(R.id.push_popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
