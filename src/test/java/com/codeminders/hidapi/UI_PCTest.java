/*
 * Opens UI_PC's command line form and RTC offset dialog directly and drives them by clicking their
 * buttons. The command line test talks to the belt simulated by the stub HIDDevice, so its
 * expected replies follow that stub's layout. The menu-state test reads what this class's main
 * prints in a child JVM.
 */
package com.codeminders.hidapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The command line form and the RTC offset dialog, as the tray UI opens them.
 */
public class UI_PCTest {

    /**
     * Searches depth first and returns the first component of the given type. When text is given,
     * the match is also cast to JButton, so text may be passed only with JButton. Returns null
     * when nothing matches.
     */
    static <T> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText())))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void commandLineModeSendsHexToTheBeltUntilClosed() throws Exception {
        Belt.plugIn(Belt.THREE_RECORDS);
        UI_PC ui = new UI_PC();
        ui.EnterCommandLineMode(new Device_Factory().scanForDevices());
        Thread.sleep(500);
        // Running an empty task on the event thread and waiting for it lets events queued before
        // it, such as showing the form, finish first.
        java.awt.EventQueue.invokeAndWait(() -> { });
        UI_PC_CommandLineForm form = null;
        for (java.awt.Window window : java.awt.Window.getWindows())
            if (window instanceof UI_PC_CommandLineForm && window.isShowing())
                form = (UI_PC_CommandLineForm) window;

        find(form, JTextField.class, null).setText("00 01 21");
        find(form, JButton.class, "Send").doClick();
        // The third command byte, 0x21 = 33, is the page the stub belt answers with the revision
        // from byte 4. Each reply byte is listed as index, hex, decimal and, when printable, the
        // character, so 33 shows ! and 65 shows A.
        assertTrue(find(form, TextArea.class, null).getText().startsWith("00: 0x2 (2)\n01: 0x21 (33) !\n02: 0x0 (0)\n03: 0x0 (0)\n04: 0x41 (65) A"));
        find(form, JTextField.class, null).setText("00 01 1F");
        find(form, JButton.class, "Send").doClick();
        // Page 0x1F = 31 returns the run time low byte first: the belt's 1234 = 0x04D2 gives 0xd2
        // (210) at byte 4 and 4 at byte 5.
        assertTrue(find(form, TextArea.class, null).getText().contains("\n04: 0xd2 (210)\n05: 0x4 (4)\n"));
        find(form, JTextField.class, null).setText("0G");
        find(form, JButton.class, "Send").doClick();
        // A non-hex token replaces the whole output with this error text.
        assertEquals("Command contained non hex charactor", find(form, TextArea.class, null).getText());

        assertTrue(ui.getCLOpenState());
        find(form, JButton.class, "Close Command Line Mode").doClick();
        assertFalse(ui.getCLOpenState());
        assertFalse(form.isDisplayable());
        Belt.FILE.delete();
    }

    /**
     * Run in a JVM of its own on a display with no tray: prints the menu states that UI_PC gives.
     */
    public static void main(String[] args) {
        UI_PC ui = new UI_PC();
        ui.ConnectActionServerTest(null);
        ui.LinkSysTrayActions(null, null);
        System.out.print(ui.getAutoDetectState() + " " + ui.getClearAfterReadState() + " " + ui.getSetTimeOnlyState() + " " + ui.getSetCLModeState());
        // Exits explicitly so the child ends even if AWT threads are still running.
        System.exit(0);
    }

    @Test
    public void withoutATrayTheMenuKeepsItsStartingStates() throws Exception {
        Process display = new ProcessBuilder("Xvfb", ":97").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            Thread.sleep(2000);
            ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), UI_PCTest.class.getName());
            child.environment().put("DISPLAY", ":97");
            // Stderr is merged into stdout, and the assertion below checks only how the output
            // ends, so warnings printed earlier do not break it.
            Process ui = child.redirectErrorStream(true).start();
            if (!ui.waitFor(30, TimeUnit.SECONDS))
                ui.destroyForcibly();
            // Auto detect and clear after read start on, while set time only and command line mode
            // start off.
            assertTrue(new String(ui.getInputStream().readAllBytes()).endsWith("true true false false"));
        } finally {
            display.destroy();
        }
    }

    @Test
    public void standaloneFormHasNoDevice() {
        UI_PC_CommandLineForm form = new UI_PC_CommandLineForm();
        find(form, JButton.class, "Send").doClick();

        assertEquals(" No device connected", find(form, TextArea.class, null).getText());
    }

    @Test
    public void rtcOffsetDialogSetsOnlyNumbers() {
        DateOffset offset = new DateOffset();
        offset.SetOffset(-5000);
        UI_PC_RTC_Offset dialog = new UI_PC_RTC_Offset(offset);
        assertEquals("-5000", dialog.offsetField.getText());

        dialog.offsetField.setText("ten");
        dialog.setButton.doClick();
        // The rejected text leaves the earlier offset in place.
        assertEquals(-5000, offset.GetOffset());
        assertEquals("Not a number: ten", dialog.statusLabel.getText());

        dialog.offsetField.setText("3600000");
        dialog.setButton.doClick();
        assertEquals(3600000, offset.GetOffset());
    }
}
