/*
 * Drives PrepaidCard under Robolectric against a CardServer that is started afresh for each test
 * on a loopback port. The server's port reaches the screen through the sample extras. Each test
 * opens the screen for a card type and waits until the server's list fills the table. It then
 * checks the layout, the type buttons, the count and pin dialogs, the result screen, the server's
 * charge total and the up button. Because a new server reloads the stock file every time,
 * purchases in one test never change what another test sees.
 */
package com.dravenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.CardServer;

@RunWith(RobolectricTestRunner.class)
public class PrepaidCardTest {
    CardServer server;
    Intent intent;

    @Before
    public void startServer() throws Exception {
        server = new CardServer(Paths.get("stubs/cards.txt"));
        // Sample replaces {port} in the sample values with this server's port.
        intent = Sample.extras(server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private PrepaidCard open(String typeId) throws Exception {
        // A null typeId is stored as a null String extra, and the screen then lists all types (see
        // the second test).
        intent.putExtra("type_id", typeId);
        PrepaidCard screen = Robolectric.buildActivity(PrepaidCard.class, intent).setup().get();
        TableLayout table = screen.findViewById(R.id.tblPackage);
        // The table fills only after the server's answer has been posted to the main thread, so
        // the main looper is polled until it does.
        Sample.waitFor(() -> table.getChildCount() > 0);
        return screen;
    }

    /** The text view of a card: row and place (0 or 1) in it, line 0 (amount), 1 or 2. */
    private static TextView card(PrepaidCard screen, int row, int place, int line) {
        // Card rows sit at even table indices, each followed by a spacer row; inside a row the
        // cards sit at even child indices as well, so place 1 is child 2.
        TableRow tableRow = (TableRow) ((TableLayout) screen.findViewById(R.id.tblPackage)).getChildAt(2 * row);
        return (TextView) ((LinearLayout) tableRow.getChildAt(2 * place)).getChildAt(line);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    @Test
    public void listsTheCardsOfTheChosenTypeTwoToARow() throws Exception {
        PrepaidCard screen = open("11");

        assertEquals("Data Card", screen.lblMsg.getText().toString());
        assertEquals("Recharge Card", screen.btnOne.getText().toString());
        assertEquals("VPN Card", screen.btnFour.getText().toString());
        assertEquals(View.VISIBLE, screen.btnFour.getVisibility());
        // One row of two cards, then a spacer row.
        assertEquals(2, screen.table.getChildCount());
        // Amount texts carry two leading spaces.
        assertEquals("  99", card(screen, 0, 0, 0).getText().toString());
        assertEquals("Robi", card(screen, 0, 0, 1).getText().toString());
        assertEquals("  149", card(screen, 0, 1, 0).getText().toString());
        assertEquals("5 GB for 30 days", card(screen, 0, 1, 2).getText().toString());
    }

    @Test
    public void withoutATypeListsAllCardsAndLeavesAnOddOneAlone() throws Exception {
        PrepaidCard screen = open(null);

        assertEquals("All Prepaid Card", screen.lblMsg.getText().toString());
        // The 8 children are four card rows, each with its spacer, so the fourth row at child 6
        // holds the odd card.
        assertEquals(8, screen.table.getChildCount());
        assertEquals("  300", card(screen, 3, 0, 0).getText().toString());
        TableRow last = (TableRow) screen.table.getChildAt(6);
        // The empty second place still exists as a LinearLayout, just with no children.
        assertEquals(0, ((LinearLayout) last.getChildAt(2)).getChildCount());
    }

    @Test
    public void aTypeButtonReopensTheScreenWithThatType() throws Exception {
        PrepaidCard screen = open("10");

        // In this sample, the third type button stands for type 12.
        screen.btnThree.performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrepaidCard.class.getName(), next.getComponent().getClassName());
        assertEquals("12", next.getStringExtra("type_id"));
    }

    @Test
    public void buysCardsWithThePinAndOpensTheResult() throws Exception {
        PrepaidCard screen = open("10");

        // Clicking a card's amount view opens the count dialog at a count of 1.
        card(screen, 0, 0, 0).performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        count.findViewById(R.id.btnPlus).performClick();
        assertEquals("2", text(count, R.id.lblCnt));
        // Two cards with a face value of 50 show an amount of 100.0.
        assertEquals("100.0", text(count, R.id.lblAmt));
        // Cancel throws the count away.
        press(count, DialogInterface.BUTTON_NEGATIVE);

        // The next dialog starts at one card again, and Create buys the one it shows.
        card(screen, 0, 0, 0).performClick();
        count = ShadowDialog.getLatestDialog();
        assertEquals("1", text(count, R.id.lblCnt));
        press(count, DialogInterface.BUTTON_POSITIVE);

        Dialog pin = ShadowDialog.getLatestDialog();
        assertEquals("1", text(pin, R.id.lblQty));
        // 50 less the 2 % distributor commission
        assertEquals("49.0", text(pin, R.id.lblCst));
        EditText txtPin = pin.findViewById(R.id.txtPin);
        // With an empty pin, the dialog stays open with an error and no request is sent.
        press(pin, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Provide your pin.", txtPin.getError().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        txtPin.setText("4321");
        press(pin, DialogInterface.BUTTON_POSITIVE);
        // The purchase request is asynchronous, so the test waits until the result screen has been
        // queued; peek leaves it there for the check below.
        Sample.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), next.getComponent().getClassName());
        RequestActivity result = Robolectric.buildActivity(RequestActivity.class, next).setup().get();
        assertEquals("Information has been successfully saved.",
                ((TextView) result.findViewById(R.id.lblMsg)).getText().toString());
        // The server charges the cost, not the card's face amount.
        assertEquals(49.0, server.charged(), 0);
    }

    @Test
    public void refusesAPurchaseBeyondTheBalanceAndShowsTheServersRefusal() throws Exception {
        // Index 9 sets the balance that the count dialog checks against, here 150; with index 7 at
        // 0, the pin field is expected to be hidden below.
        intent.getStringArrayListExtra("usr_info").set(9, "150");
        intent.getStringArrayListExtra("usr_info").set(7, "0");
        PrepaidCard screen = open("10");

        // Banglalink 50 at a fixed 1 Tk off: 4 cards cost 196, more than 150.
        card(screen, 1, 0, 0).performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        // Three presses of plus raise the count from 1 to 4.
        for (int i = 0; i < 3; i++) {
            count.findViewById(R.id.btnPlus).performClick();
        }
        press(count, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Insuficent reseller balance.", ((TextView) count.findViewById(R.id.lblError)).getError().toString());
        // A refusal keeps the same count dialog open instead of moving on to the pin dialog.
        assertSame(count, ShadowDialog.getLatestDialog());

        // 3 cards cost 147, but the stand-in has only 2 left.
        count.findViewById(R.id.btnMinus).performClick();
        press(count, DialogInterface.BUTTON_POSITIVE);
        Dialog pin = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, pin.findViewById(R.id.txtPin).getVisibility());
        press(pin, DialogInterface.BUTTON_POSITIVE);
        // The server's refusal text replaces the screen message, and no RequestActivity is
        // started.
        Sample.waitFor(() -> screen.lblMsg.getText().toString().startsWith("Only"));

        assertEquals("Only 2 of these cards are left: none issued.", screen.lblMsg.getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void upOpensHomeOnItsFirstTab() throws Exception {
        PrepaidCard screen = open("10");

        // android.R.id.home is the item id of the action bar's up arrow.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("tab_id", -1));
        // The extras are handed on unchanged.
        assertEquals(intent.getStringArrayListExtra("rate_info"), next.getStringArrayListExtra("rate_info"));
        assertTrue(screen.isFinishing());
    }
}
