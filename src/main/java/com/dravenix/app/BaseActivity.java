/*
 * Reads the service list from the launch extras and inflates one clickable row for each service. A
 * click starts PrepaidCard or Recharge, handing on the same bundle with the chosen service id
 * added.
 */
package com.dravenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's home: lists the reseller's services and opens Recharge (services 1-4) or
 * PrepaidCard (service 5), handing on its extras.
 */
public class BaseActivity extends AppCompatActivity {
    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // The bundle is shared by every row's listener, and each click writes id_srv into it
        // before handing it on, so the last click's value stays in it.
        bundle = getIntent().getExtras();
        LinearLayout lnrSrv = findViewById(R.id.lnrSrv);
        // usr_info[29] holds "-"-separated "id,name" entries, read as Recharge.init_service does.
        for (String service : bundle.getStringArrayList("usr_info").get(29).split("-")) {
            // v[0] is the service id and v[1] the name shown; an entry without a comma fails on
            // v[1] below.
            final String[] v = service.split(",");
            View row = getLayoutInflater().inflate(R.layout.custom, lnrSrv, false);
            ((TextView) row.findViewById(R.id.tvLanguage)).setText(v[1]);
            ((ImageView) row.findViewById(R.id.imgLanguage)).setImageResource(Recharge.get_service_img(v[0]));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only id 5 opens PrepaidCard; for example, "3,General Banking" opens Recharge
                    // with id_srv 3.
                    Intent intent = new Intent(BaseActivity.this, v[0].equals("5") ? PrepaidCard.class : Recharge.class);
                    // A non-numeric id makes Integer.valueOf throw NumberFormatException here.
                    bundle.putInt("id_srv", Integer.valueOf(v[0]));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            lnrSrv.addView(row);
        }
    }
}
