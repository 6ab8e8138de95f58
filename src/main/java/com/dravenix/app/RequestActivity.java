/*
 * Shows the "msg" extra in a single text view. A missing msg shows empty text, while a missing
 * extras bundle throws in getExtras().getString.
 */
package com.dravenix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** Shows the result of a request, handed on as "msg". */
public class RequestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        ((TextView) findViewById(R.id.lblMsg)).setText(getIntent().getExtras().getString("msg"));
    }
}
