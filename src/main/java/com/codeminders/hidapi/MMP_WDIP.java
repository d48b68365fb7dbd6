/*
 * The application that the module installer launches: it creates the UI for the host OS, the
 * cloud service and one RTC offset, then looks for a belt about every 2 s. Each belt plugged in
 * is read once: its info, revision and records are read, the records uploaded and cleared, its
 * info string sent, the expiry date from the service written and its clock set from NTP.
 * Settings: mmp.cloud.url and mmp.cloud.cik (system properties).
 */
package com.codeminders.hidapi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

import org.nortavo.mmp_main.HostOSManager;

public class MMP_WDIP
{
    /**
     * Default service endpoint, used only when the mmp.cloud.url system property is not set.
     */
    private static final String CLOUD_URL = "http://m2.exosite.com/onep:v1/rpc/process";
    /**
     * Pause after every scan round, found or not, so a plugged-in belt is noticed within about 2 s
     * of the previous round ending.
     */
    private static final long SCAN_DELAY_MS = 2000;

    IUI ui = null;
    ICloudService cloudService = null;
    /**
     * The one object is given both to the UI and to each GetRecordList call, so the UI and the
     * record read work from the same offset instance.
     */
    final DateOffset rtcOffset = new DateOffset();
    private final Device_Factory deviceFactory = new Device_Factory();
    /**
     * Batches uploaded since start, and the batches of the last belt read.
     */
    final ArrayList<NamedTimeStampedObjectBatch> uploadedBatches = new ArrayList<NamedTimeStampedObjectBatch>();
    /**
     * Set by the detection thread on each read that fetches records and shown from a tray action;
     * it stays null until the first such read, and showBatches copes with that.
     */
    ArrayList<NamedTimeStampedObjectBatch> lastBatches = null;

    public MMP_WDIP()
    {
    }

    public void launchApp()
    {
        // The Mac UI is chosen only when HostOS reports a Mac; any other host gets the PC UI.
        ui = UI_Factory.CreateUI(HostOSManager.HostOS() == HostOSManager.OS_TYPE.OS_TYPE_MAC
                ? UI_Factory.UI_TYPES.UI_MAC : UI_Factory.UI_TYPES.UI_PC);

        cloudService = Cloud_Service_Factory.CreateCloudService(Cloud_Service_Factory.CLOUD_SERVICE_ENUM.EXOSITE);
        // With no mmp.cloud.cik property the credential is an empty string, not null.
        cloudService.preloadCredentials(new String[] {System.getProperty("mmp.cloud.cik", "")});
        cloudService.preloadConnectionURL(new String[] {System.getProperty("mmp.cloud.url", CLOUD_URL)});
        ui.ConnectActionServerTest(cloudService.GetServerTestActionListener());

        ui.SetRTC_OffsetObject(rtcOffset);
        // The first tray action shows every batch uploaded since start; the second shows only what
        // the last belt read returned.
        ui.LinkSysTrayActions(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showBatches("All Server Data", uploadedBatches);
            }
        }, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showBatches("Latest Device Data", lastBatches);
            }
        });

        // Scanning runs on its own thread, so launchApp returns as soon as it has started.
        Thread detection = new Thread(new Runnable() {
            public void run() {
                detectDevices();
            }
        }, "MMP_WDIP device detection");
        detection.start();
    }

    private void showBatches(String title, ArrayList<NamedTimeStampedObjectBatch> batches)
    {
        // Each batch adds one line in its toString form, name:list; null and empty lists both end
        // as "No data.".
        StringBuilder text = new StringBuilder();
        if (batches != null)
            for (NamedTimeStampedObjectBatch batch : batches)
                text.append(batch).append('\n');
        JOptionPane.showMessageDialog(null, text.length() == 0 ? "No data." : text.toString(), title,
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void detectDevices()
    {
        // The splash screen stays up for the UI's delay before scanning starts.
        pause(ui.getSplashScreenDelay());
        ui.CloseSplashScreen();

        boolean plugged = false;
        // The flag is checked once per round, so turning auto-detect off ends the loop only after
        // the current read and a 2 s pause.
        while (ui.getAutoDetectState())
        {
            IDevice device = deviceFactory.scanForDevices();
            if (device != null)
            {
                // A belt still plugged in since its read is not read again.
                if (!plugged)
                    readBelt(device);
                // The device is closed every round, read or not, and the next scan opens it again.
                device.CloseDevice();
            }
            // Records whether this round saw a device: found, read, plugged true; found again,
            // skipped; not found, false; found once more, read again.
            plugged = device != null;
            pause(SCAN_DELAY_MS);
        }
    }

    void readBelt(IDevice device)
    {
        // Opened before any belt access and opened again with the final status once the read ends,
        // even after an error.
        ui.openStatusWindow("Reading the belt...", "Belt found", true);
        String status;
        try
        {
            // May be null; then no info string is sent, but records, expiry and clock still go
            // ahead.
            BMS_DeviceInfo info = device.getDeviceInfo();
            String revision = device.RevisionID();
            // Trimmed only when present; a null revision reaches the UI as null and the info
            // string as the text "null".
            if (revision != null)
                revision = revision.trim();
            ui.setFirmwareRevision(revision);

            // In command-line mode the UI gets the open device and this thread polls every 500 ms
            // until that window closes, because detectDevices closes the device as soon as
            // readBelt returns; no records are read and no clock is set.
            if (ui.getSetCLModeState())
            {
                ui.EnterCommandLineMode(device);
                while (ui.getCLOpenState())
                    pause(500);
                status = "Command line mode closed.";
            }
            else
            {
                status = "";
                // Set-time-only skips records, upload, info and expiry, and goes straight to the
                // clock.
                if (!ui.getSetTimeOnlyState())
                {
                    lastBatches = device.GetRecordList(rtcOffset);
                    boolean uploaded = cloudService.sendDeviceInfoBatch(lastBatches);
                    // Records join uploadedBatches and may be cleared from the belt only after a
                    // successful upload, so a failed upload leaves them on the belt for the next
                    // read.
                    if (uploaded)
                    {
                        uploadedBatches.addAll(lastBatches);
                        if (ui.getClearAfterReadState())
                            device.clearRecords();
                    }
                    status = uploaded ? "Records uploaded. " : "Records not uploaded. ";
                    // Sent as serial,userId,revision, each ASCII field trimmed.
                    if (info != null)
                        cloudService.sendDeviceInfo(text(info.getSerialNumber()) + "," + text(info.getUserId()) + "," + revision);
                    String enableString = cloudService.retreveUpdateInfo();
                    // A null answer means the service has no enable string, so the belt's expiry
                    // is left unchanged.
                    if (enableString != null)
                    {
                        device.sendEnableString(enableString);
                        status += "Expiry set. ";
                    }
                }
                Date ntpDate = MMP_TimeManager.GetNTPDate();
                // setDate is not called when no NTP date came back; "Clock set." needs both a date
                // and a true result.
                status += ntpDate != null && device.setDate(ntpDate) ? "Clock set." : "Clock not set.";
            }
        }
        catch (RuntimeException e)
        {
            // Only runtime exceptions are caught; the status then holds the exception text in
            // place of any partial progress.
            e.printStackTrace();
            status = "Error: " + e;
        }
        ui.openStatusWindow(status, "Belt done, it may be unplugged", false);
    }

    private static String text(byte[] bytes)
    {
        // String.trim removes every leading and trailing char up to U+0020, so zero or space
        // padding in the fixed-size fields is stripped.
        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }

    private static void pause(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            // sleep clears the interrupt flag when it throws; setting it again keeps the interrupt
            // visible to callers, and the pause ends early.
            Thread.currentThread().interrupt();
        }
    }
}
