/*
 * Supplies the belt's memory as a properties file: a static block points the mmp.belt.file
 * property at a file named with this process id in the temp directory and marks it for deletion at
 * exit, plugIn writes the memory and memory reads it back. The static block runs on first use of
 * Belt, so it must be touched before a scan.
 */
package com.codeminders.hidapi;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Test helper: plugs the stand-in belt in by writing its file, and reads the file back.
 */
class Belt {
    static final File FILE = new File(System.getProperty("java.io.tmpdir"), "mmp-test-belt-" + ProcessHandle.current().pid() + ".properties");
    /**
     * One key per field; each record.N holds a start time and a signed duration in minutes,
     * separated by a comma.
     */
    static final String THREE_RECORDS = "userId=PATIENT-0001\nserial=BPB00042\nrevision=A3\nrunTime=1234\nfault=2\n"
            + "record.1=2026-12-20 08:30,15\nrecord.2=2026-12-21 19:05,-3\nrecord.3=2026-12-22 07:45,20\n";

    static {
        System.setProperty("mmp.belt.file", FILE.getPath());
        FILE.deleteOnExit();
    }

    static void plugIn(String memory) throws IOException {
        // Replaces any earlier contents, so each plugIn starts from a fresh memory.
        Files.writeString(FILE.toPath(), memory);
    }

    static Properties memory() throws IOException {
        Properties memory = new Properties();
        // The file is read again on every call, so writes made by the device are seen.
        try (FileReader in = new FileReader(FILE)) {
            memory.load(in);
        }
        return memory;
    }
}
