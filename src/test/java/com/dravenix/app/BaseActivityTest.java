/*
 * Builds BaseActivity from the sample extras and checks the service rows built from usr_info[29].
 * It then clicks two rows to confirm which screen each one starts and that the extras pass through
 * unchanged.
 */
package com.dravenix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Test
    public void opensRechargeOrPrepaidCardForAService() throws Exception {
        // Port 0 is used because no request reaches a server in this test, so no server is
        // started.
        Intent intent = Sample.extras(0);
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        LinearLayout services = home.findViewById(R.id.lnrSrv);
        assertEquals(5, services.getChildCount());
        assertEquals("General Banking", ((TextView) services.getChildAt(2).findViewById(R.id.tvLanguage)).getText().toString());

        services.getChildAt(2).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Recharge.class.getName(), next.getComponent().getClassName());
        // The third row carries service id 3, so its click stores 3 in id_srv.
        assertEquals(3, next.getIntExtra("id_srv", 0));
        assertEquals(intent.getStringArrayListExtra("usr_info"), next.getStringArrayListExtra("usr_info"));

        // The fifth row must carry id 5, because that is the only id that opens PrepaidCard.
        services.getChildAt(4).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(PrepaidCard.class.getName(), next.getComponent().getClassName());
        assertEquals(intent.getStringArrayListExtra("apps_info"), next.getStringArrayListExtra("apps_info"));
    }
}
