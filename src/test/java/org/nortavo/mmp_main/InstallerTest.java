/*
 * Checks that restoring the installed program adds one tray icon titled MMP WDIP and starts the
 * device detection thread.
 */
package org.nortavo.mmp_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.io.File;

import org.junit.Test;

public class InstallerTest {

    @Test
    public void restoredPutsTheProgramInTheTrayAndStartsDetection() throws Exception {
        // Points the stub belt at a file the test never creates, so detection runs with no belt
        // plugged in.
        System.setProperty("mmp.belt.file", new File(System.getProperty("java.io.tmpdir"), "no-belt").getPath());

        new Installer().restored();

        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        assertEquals("MMP WDIP", SystemTray.getSystemTray().getTrayIcons()[0].getToolTip());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("MMP_WDIP device detection") && thread.isAlive()));
    }
}
