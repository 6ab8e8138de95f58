/*
 * Tests Recharge from the sample extras with no server running. Each test opens the screen for a
 * service id and idles the main looper so that queued spinner and text-change work has run. It
 * then checks the hints, length limits, visible sections and spinner contents. It also checks
 * operator detection from the number prefix, the cost computed from rate_info, the validation
 * messages, the extras passed to Confirmation and the up button.
 */
package com.dravenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    Intent intent;

    @Before
    public void readSample() throws Exception {
        intent = Sample.extras(0);
    }

    private Recharge open(int service) {
        intent.putExtra("id_srv", service);
        Recharge screen = Robolectric.buildActivity(Recharge.class, intent).setup().get();
        // Setup queues work on the main looper, such as spinner selections, so the lists and ids
        // are complete only after idling.
        idle();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String names(Spinner spinner) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Each spinner item is inflated with the custom row layout, whose tvLanguage view
            // holds the name.
            View row = spinner.getAdapter().getView(i, null, spinner);
            names.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.tvLanguage)).getText());
        }
        return names.toString();
    }

    /**
     * Returns the next started activity, or null when validation kept the user on the screen.
     */
    private static Intent submit(Recharge screen, String number, String amount) {
        screen.txtNum.setText(number);
        screen.txtAmt.setText(amount);
        // Idling lets the text watchers run, including operator detection, before the click.
        idle();
        screen.btnSubmit.performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void showsTheFieldsHintsAndListsOfItsService() {
        Recharge banking = open(3);
        assertEquals("Dravenix Reseller", banking.getTitle().toString());
        assertEquals("Create a request for General Banking", banking.lblTitel.getText().toString());
        assertEquals("Account Number", banking.txtNum.getHint().toString());
        assertEquals("Branch Name", banking.txtDes.getHint().toString());
        // The first filter is the length cap: 17 characters for an account number here, and 11 for
        // a mobile number below.
        assertEquals(17, ((InputFilter.LengthFilter) banking.txtNum.getFilters()[0]).getMax());
        assertEquals(View.VISIBLE, banking.lnrMon.getVisibility());
        assertEquals("Routing Number", banking.txtMon.getHint().toString());
        assertEquals(View.GONE, banking.lnrMain.getVisibility());
        assertEquals("Dhaka Bank", names(banking.spinOpt));
        assertEquals("Bank Transfer", names(banking.spinType));

        Recharge mobile = open(1);
        assertEquals("Mobile Number", mobile.txtNum.getHint().toString());
        assertEquals(11, ((InputFilter.LengthFilter) mobile.txtNum.getFilters()[0]).getMax());
        assertEquals(View.GONE, mobile.lnrDes.getVisibility());
        assertEquals(View.GONE, mobile.lnrMon.getVisibility());
        assertEquals("Grameen,Banglalink,Robi", names(mobile.spinOpt));
        assertEquals("Prepaid,Postpaid,Skitto", names(mobile.spinType));
        // img_opt follows the first operator in the list.
        assertEquals(R.drawable.opt_grameen, (int) mobile.img_opt);

        Recharge bill = open(4);
        assertEquals("Customer ID/ Bill No", bill.txtNum.getHint().toString());
        assertEquals(View.GONE, bill.lnrMon.getVisibility());
        assertEquals(View.VISIBLE, bill.lnrMain.getVisibility());
        assertEquals("DESCO,NESCO", names(bill.spinOpt));
    }

    @Test
    public void changingTheServiceRebuildsTheOperatorAndTypeLists() {
        Recharge screen = open(4);

        // Position 1 of the service spinner is Mobile Banking, service id 2.
        screen.spinSrv.setSelection(1);
        idle();

        assertEquals("Create a request for Mobile Banking", screen.lblTitel.getText().toString());
        assertEquals("bKash,Rocket,Nagad", names(screen.spinOpt));
        assertEquals("Cash In,Cash Out", names(screen.spinType));
        assertEquals(3, (int) screen.id_pro);
        assertEquals(6, (int) screen.id_opt);

        // The screen reopens with the fields, hints and limits of the new service.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("id_srv", 0));
        Recharge banking = Robolectric.buildActivity(Recharge.class, next).setup().get();
        assertEquals("Mobile Number", banking.txtNum.getHint().toString());
        assertEquals(View.GONE, banking.lnrDes.getVisibility());
        assertEquals(View.GONE, banking.lnrMain.getVisibility());
        // The reopened screen starts nothing by itself, so its own initial selection does not
        // reopen it again.
        assertNull(shadowOf(banking).getNextStartedActivity());
    }

    @Test
    public void detectsTheOperatorFromTheNumbersPrefix() {
        Recharge screen = open(1);

        // Three digits are enough to switch the operator: 019 selects Banglalink.
        screen.txtNum.setText("019");
        idle();
        assertEquals("Banglalink", screen.name_opt);

        // A whole number is matched when the amount is edited.
        screen.txtNum.setText("01812345678");
        idle();
        assertEquals("Banglalink", screen.name_opt);
        screen.txtAmt.setText("50");
        idle();
        // In this sample, the prefix 018 maps to Robi.
        assertEquals("Robi", screen.name_opt);
    }

    @Test
    public void checksTheRequestAgainstTheRates() {
        Recharge screen = open(1);

        assertNull(submit(screen, "", "100"));
        assertEquals("Prive valid destination number,", screen.txtNum.getError().toString());
        assertNull(submit(screen, "01712345678", ""));
        assertEquals("Prive valid amount,", screen.txtAmt.getError().toString());

        // Grameen, a percent rate: 200 + 1 % agent - 2 % distributor.
        assertEquals("198.0", submit(screen, "01712345678", "200").getStringExtra("cost"));
        assertEquals(0, screen.req_pin.intValue());
        // A seven-digit number fails the number check, and an amount of 5 fails the amount check.
        assertNull(submit(screen, "0171234", "200"));
        assertEquals("Invalid number.", screen.txtNum.getError().toString());
        assertNull(submit(screen, "01712345678", "5"));
        assertEquals("Invalid Amount.", screen.txtAmt.getError().toString());

        // Banglalink, a fixed rate: 200 + 2 agent - 3 distributor; out of range it matches nothing.
        screen.spinOpt.setSelection(1);
        idle();
        // 200 + 2 - 3 gives 199.0.
        assertEquals("199.0", submit(screen, "01912345678", "200").getStringExtra("cost"));
        // No Banglalink rate covers 5, so the error goes to lblMsg rather than txtAmt.
        assertNull(submit(screen, "01912345678", "5"));
        assertEquals("Invalid service rate.", screen.lblMsg.getText().toString());

        // Setting rate_info entry 17 to "1" in the screen's own bundle makes the next submit, with
        // no reopening, refuse this rate as inactive.
        screen.b.getStringArrayList("rate_info").set(16 + 1, "1");
        assertNull(submit(screen, "01912345678", "200"));
        assertEquals("Service rate is inactive.", screen.lblMsg.getText().toString());
    }

    @Test
    public void submitOpensConfirmationShowingTheRequest() {
        Recharge screen = open(4);
        // Operator position 1 is NESCO, and month position 2 gives the rut_mon text checked below.
        screen.spinOpt.setSelection(1);
        screen.spinMnt.setSelection(2);
        idle();
        screen.txtDes.setText("01712345678");

        Intent next = submit(screen, "123456", "700");

        assertEquals(Confirmation.class.getName(), next.getComponent().getClassName());
        assertEquals("March 2023", next.getStringExtra("rut_mon"));
        Confirmation confirmation = Robolectric.buildActivity(Confirmation.class, next).setup().get();
        LinearLayout rows = confirmation.findViewById(R.id.lnrConfirm);
        // The eight rows follow Confirmation's order; none of them is blank, so none is dropped.
        String[] expected = {"Bill Pay", "NESCO", "Prepaid", "Number: 123456", "Amount: 700", "Cost: 705.0",
                "March 2023", "01712345678"};
        assertEquals(expected.length, rows.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) rows.getChildAt(i).findViewById(R.id.tvLanguage)).getText().toString());
        }
    }

    @Test
    public void upOpensHomeOnItsFirstTab() {
        Recharge screen = open(1);

        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("tab_id", -1));
        // The screen finishes itself after starting home.
        assertTrue(screen.isFinishing());
    }
}
