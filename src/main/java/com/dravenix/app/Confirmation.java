/*
 * Builds a vertical list from the extras that Recharge passes. Three rows with an image and a name
 * show the service, the operator and the type. Then come text rows for the number, the amount, the
 * cost and the two optional fields; add_row skips any row whose text is blank.
 */
package com.dravenix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows the request that Recharge hands on, so that the user can check it. */
public class Confirmation extends AppCompatActivity {
    LinearLayout lnrConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);
        Bundle b = getIntent().getExtras();
        lnrConfirm = findViewById(R.id.lnrConfirm);
        add_row(b.getInt("img_srv"), b.getString("name_srv"));
        add_row(b.getInt("img_opt"), b.getString("name_opt"));
        add_row(b.getInt("img_type"), b.getString("name_type"));
        // These labelled rows always carry text, so they always show, and image id 0 leaves their
        // icon empty.
        add_row(0, "Number: " + b.getString("number"));
        add_row(0, "Amount: " + b.getString("amount"));
        add_row(0, "Cost: " + b.getString("cost"));
        // The routing number or bill month, and the branch name or customer mobile, where given.
        add_row(0, b.getString("rut_mon"));
        add_row(0, b.getString("des"));
    }

    private void add_row(int img, String text) {
        // A missing key gives null, which throws here, so the caller must pass every key, using an
        // empty string where a field is unused.
        if (text.trim().isEmpty()) {
            return;
        }
        View row = getLayoutInflater().inflate(R.layout.custom, lnrConfirm, false);
        ((ImageView) row.findViewById(R.id.imgLanguage)).setImageResource(img);
        ((TextView) row.findViewById(R.id.tvLanguage)).setText(text);
        lnrConfirm.addView(row);
    }
}
