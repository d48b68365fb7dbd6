/*
 * Runs the whole program once against a simulated cloud and belt, then checks what each side holds
 * afterwards. Setup seeds the cloud with an enable code, launches the app, plugs in a belt and
 * waits for the app to write the belt's clock. The belt memory of that moment is kept for the
 * tests to share. The set-time-only test plugs the belt again and calls readBelt itself, and
 * dialogText reads the message dialogs that menu items open.
 */
package com.codeminders.hidapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.json.simple.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as the installer starts it, with a belt plugged in once.
 */
public class MMP_WDIPTest {
    static Cloud cloud;
    static MMP_WDIP app;
    static Properties beltAfterRead;

    @BeforeClass
    public static void plugInABelt() throws Exception {
        cloud = new Cloud();
        cloud.write("EnableCode", "06/30/2027");
        app = new MMP_WDIP();
        app.launchApp();
        Belt.plugIn(Belt.THREE_RECORDS);
        // Polls up to 60 times, 500 ms apart, so the app has about 30 seconds to set the belt
        // clock; if it never does, setup still goes on and the tests fail on their assertions.
        for (int wait = 0; wait < 60 && !Belt.memory().containsKey("clock"); wait++)
            Thread.sleep(500);
        beltAfterRead = Belt.memory();
    }

    @Test
    public void beltRecordsAreUploadedThenCleared() throws Exception {
        JSONArray durations = cloud.read("Duration");
        assertEquals("[[1797925500,20],[1797879900,0],[1797755400,15]]", durations.toJSONString());
        // The L suffix boxes the expected value as a Long, so the stored value must also be a
        // Long; an Integer 1234 would not be equal.
        assertEquals(1234L, ((JSONArray) cloud.read("TotalRunTime").get(0)).get(1));
        assertEquals(2L, ((JSONArray) cloud.read("FaultRecord").get(0)).get(1));
        assertEquals("BPB00042,PATIENT-0001,A3", ((JSONArray) cloud.read("X4").get(0)).get(1));
        // Because record.1 is missing from the snapshot, the belt had been cleared by the time its
        // clock appeared.
        assertFalse(beltAfterRead.containsKey("record.1"));
        assertTrue(dialogText(((UI_PC) app.ui).aboutItem).contains("Firmware version: A3"));
    }

    @Test
    public void enableCodeBecomesTheBeltsExpiry() {
        assertEquals("2027-06-30", beltAfterRead.getProperty("expiry"));
    }

    @Test
    public void beltClockIsSetFromNtp() throws Exception {
        long clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(beltAfterRead.getProperty("clock")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - clock) < 60000);
    }

    @Test
    public void setTimeOnlyLeavesTheRecords() throws Exception {
        // Setup left the belt cleared, so records are put back; their survival is what this test
        // shows.
        Belt.plugIn(Belt.THREE_RECORDS);
        ((UI_PC) app.ui).setTimeOnlyCheckBox.setState(true);
        IDevice belt = new Device_Factory().scanForDevices();
        app.readBelt(belt);
        belt.CloseDevice();
        ((UI_PC) app.ui).setTimeOnlyCheckBox.setState(false);

        assertTrue(Belt.memory().containsKey("record.3"));
        assertTrue(Belt.memory().containsKey("clock"));
        assertFalse(Belt.memory().containsKey("expiry"));
    }

    @Test
    public void debugActionsListTheUploadedBatches() throws Exception {
        assertTrue(dialogText(((UI_PC) app.ui).showAllServerData).contains("Duration:"));
        assertTrue(dialogText(((UI_PC) app.ui).showLastServerData).contains("FaultRecord:"));
    }

    /** Fires the item's listeners and returns the text of the message dialog that they open. */
    static String dialogText(MenuItem item) throws Exception {
        // Each listener runs on its own thread because a message dialog blocks its caller until
        // closed, which would hang the test thread.
        for (ActionListener listener : item.getActionListeners())
            new Thread(() -> listener.actionPerformed(new ActionEvent(item, 0, ""))).start();
        for (int wait = 0; wait < 50; wait++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing()) {
                    // A JOptionPane dialog holds the option pane as the first component of its
                    // content pane.
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    // Disposing closes the dialog, which lets the listener thread return.
                    window.dispose();
                    return String.valueOf(pane.getMessage());
                }
        }
        // If no dialog shows within about 5 seconds, the empty text makes the callers' contains
        // checks fail instead of hanging.
        return "";
    }
}
