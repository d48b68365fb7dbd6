/*
 * Implements IUI for a desktop system tray: the constructor builds a tray icon with a popup menu
 * and a hidden status window, and callers then read menu checkbox states, attach their own
 * listeners to menu items and open or close the status window. The command line form is opened
 * with a device and reports its closing back through a shared flag. An RTC offset object and a
 * firmware revision string are kept here for the RTC offset and About actions. Menu items are
 * created in setupSystemTray only when a tray is supported; without one the getters return the
 * states that setupSystemTray would set and the listener hooks do nothing.
 */
package com.codeminders.hidapi;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SplashScreen;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 *
 * @brief Interface implementation for the PC specific functions. 
 */
public class UI_PC implements IUI
{
    /**
     * Tray and menu items must exist before any getter or hook is used, so setupSystemTray runs
     * first; the status window then starts hidden until openStatusWindow shows it.
     */
    public UI_PC()
    {
        // Setup the system tray and the main program user interface.
        setupSystemTray();
        // setup the main status window
        statusWindow = new UI_PC_StatusWindow();
        statusWindow.setVisible(false);
    }
    
    @Override
    public int getSplashScreenDelay()
    {
        return splashScreenDelay;
    } 
    
        
    /**
     * Returns the item's current state; setupSystemTray checks and disables it, so it stays true
     * unless code changes it.
     */
    @Override
    public boolean getAutoDetectState()
    {
        return autoDetectSelectionCheckbox == null || autoDetectSelectionCheckbox.getState();
    }
    
    /**
     * These getters return the current state of items set up in setupSystemTray: clear-after-read
     * starts true, set-time-only and command-line mode start false.
     */
    @Override
    public boolean getClearAfterReadState()
    {
        return clearAfterReadCheckbox == null || clearAfterReadCheckbox.getState();
    }
    
    @Override
    public boolean getSetTimeOnlyState()
    {
        return setTimeOnlyCheckBox != null && setTimeOnlyCheckBox.getState();
    }
    
    @Override
    public boolean getSetCLModeState()
    {
        return setCLModeCheckBox != null && setCLModeCheckBox.getState();
    }
    
    /**
     * True from EnterCommandLineMode until the form invokes the close listener handed to it.
     */
    @Override
    public boolean getCLOpenState()
    {
        return CLOpenState;
    }
    
    @Override
    public void EnterCommandLineMode(IDevice attachedDevice)
    {     
        // Raised before the form is built, so a caller polling getCLOpenState sees true while the
        // form is still being shown.
        CLOpenState = true;

        // The anonymous listener writes the outer field; the form adds it to its close button, so
        // pressing that button clears the flag.
        ActionListener closeActionListener = new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                CLOpenState = false;
            }};
            
        UI_PC_CommandLineForm clForm = new UI_PC_CommandLineForm(attachedDevice, closeActionListener);
        // switch off the close button.
        removeMinMaxClose(clForm,closeActionListener);
        clForm.setVisible(true);
    }
    
    /**
     * Depth-first walk over the component tree: each JButton's accessible name is printed, and a
     * button named exactly "Close" is removed from its parent; every Container, buttons included,
     * is then searched through its children. The listener argument is only passed along to the
     * recursive calls.
     */
    public void removeMinMaxClose(Component comp, ActionListener closeActionListener)
    {
        if( comp instanceof JButton) 
        {
            String accName = ((JButton)comp).getAccessibleContext().getAccessibleName();
            System.out.println(accName);
            if( accName.equals("Close"))
            {
                comp.getParent().remove( comp);
                
            }
        }

        if( comp instanceof Container) 
        {
            // The child array is fetched once before recursing, so a child removed from this
            // container by a recursive call does not shift the indices being walked.
            Component comps[] = ((Container)comp).getComponents();
            int x=0, y=comps.length;
            for( ; x < y ; x++ ) 
            {
                removeMinMaxClose (comps[x], closeActionListener);
            }
            
        }
    }
        
    @Override
    public void CloseSplashScreen()
    {
        // Null when the JVM started without a splash image or the splash was already closed, so a
        // repeat call just logs and returns.
        SplashScreen splash = SplashScreen.getSplashScreen();
        if(splash == null)
        {
            System.out.println("SplashScreen.getSplashScreen() returned null");
            return;  
        }
        splash.close();
    } 
    
    @Override
    public void openStatusWindow(String message, String statusText, Boolean showThrobber)
    {
        // Reuses the one status window built in the constructor; each call overwrites its status
        // text, message and throbber visibility.
        statusWindow.setVisible(true);
        statusWindow.setStatuText(statusText);
        statusWindow.setMessageText(message);
        statusWindow.setThrobberVisible(showThrobber);
    }
    
    @Override
    public void closeStatusWindow()
    {
        statusWindow.setVisible(false);
    }
    
    @Override
    public void OpenCredentialWindow()
    {
    }
    
    @Override
    public void OpenUserMessageWindow()
    {
    }  

    @Override
    public void ConnectActionServerTest(ActionListener actionListener)
    {
        // Each call adds another listener to the Server Test item rather than replacing the
        // previous one.
        if (serverTest != null)
            serverTest.addActionListener(actionListener);
    }
        
    @Override
    public void SetRTC_OffsetObject(DateOffset rtcOffsetObject)
    {
        // The stored reference is handed to a new RTC offset dialog each time that menu action
        // fires; until this is called the dialog receives null.
        rtcOffset = rtcOffsetObject; 
    }
    
    @Override
    public void LinkSysTrayActions(ActionListener showAllServerDataAL, ActionListener showLastServerDataAL)
    {
        // Listeners are added, not swapped, so repeated linking makes each click run every
        // listener linked so far.
        if (showAllServerData != null)
        {
            showAllServerData.addActionListener(showAllServerDataAL); 
            showLastServerData.addActionListener(showLastServerDataAL); 
        }
        
        
    }
    
    @Override
    public void setFirmwareRevision(String fr)
    {
        // Read when the About dialog is built on each click, so an update shows on the next
        // opening; starts as "Unknown".
        knownFirmwareRevision = fr;
    }

    private void setupSystemTray()
    {
       // Without tray support nothing below runs and every menu field stays null; the getters and
       // hooks allow for that.
       if (SystemTray.isSupported())
       {
        // Obtain a reference to the system tray
        SystemTray tray = SystemTray.getSystemTray();

        // Get an image for the tray icon to use.
        Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/NP_LOGO_SysTrayIcon.gif"));

        // Creates a MouseListener for the icon that ignores all mouse events.
        mouseListener = new MouseListener() {

          @Override
          public void mouseClicked(MouseEvent e) {
              // do nothing
          }

          @Override
          public void mouseEntered(MouseEvent e) {
           //   do nothing
          }

          @Override
          public void mouseExited(MouseEvent e) {
              // do nothing.
          }

          @Override
          public void mousePressed(MouseEvent e) {
              // do nothing
          }

          @Override
          public void mouseReleased(MouseEvent e) {
            // do nothing
          }
        };
        
        exitListener = new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                System.err.println("Exiting program on user request...");
                // Terminates the JVM at once with status 0 after logging to stderr.
                System.exit(0);
              }
            };
            
        // Create a pop-up menu components
        popup = new PopupMenu();
        exitItem = new MenuItem("Exit");
        connectItem = new MenuItem("Connect");
        aboutItem = new MenuItem("About");
        sep1 = new MenuItem("-");
        sep2 = new MenuItem("-");    
        
        // Debug check boxes:
        clearAfterReadCheckbox = new CheckboxMenuItem("Debug: Clear after Read");
        // These debug items are created so callers can read their state and attach listeners, but
        // only the items added to the popup below are shown.
        showAllServerData = new MenuItem("Debug: Show All Server Data");
        showLastServerData = new MenuItem("Debug: Show Latest Device Data");
        setTimeOnlyCheckBox = new CheckboxMenuItem("Debug: Set Time Only");
        setCLModeCheckBox = new CheckboxMenuItem("Debug: Command Line Mode");
        rtcOffsetItem = new MenuItem("Debug: Configure RTC Offset");
        
        serverTest = new MenuItem("Server Test");        
        autoDetectSelectionCheckbox = new CheckboxMenuItem("Auto Detect");

        // Configure the menu items and their actions
        boldMenuItem = new java.awt.Font("Serif", Font.BOLD, 12);
        aboutItem.setFont(boldMenuItem);
        exitItem.addActionListener(exitListener);
        ActionListener aboutAL = new ActionListener() {

            public void actionPerformed(ActionEvent e) 
            {
                // The firmware revision is read at click time, not when the listener is created.
                JOptionPane.showMessageDialog(null,
                            "The NOVOPULSE" + '™' + " Interface Program.\nCreated by Example Devices\n©2011\nAll Rights Reserved"
                            + "\nBuild 2013-03-11\nFirmware version: " + knownFirmwareRevision, "About",
                            JOptionPane.INFORMATION_MESSAGE); 
            }
        };
        
        aboutItem.addActionListener(aboutAL);
        
        ActionListener rtcOffsetAL = new ActionListener() {    
            public void actionPerformed(ActionEvent e) 
            {
                // A new dialog is built on every click, sharing the single rtcOffset object stored
                // by SetRTC_OffsetObject.
                UI_PC_RTC_Offset upro = new UI_PC_RTC_Offset(rtcOffset);
                upro.setVisible(true);
            }
        };
        rtcOffsetItem.addActionListener(rtcOffsetAL);
        
        // Auto detect is forced on and disabled, so the user cannot switch it off from the menu.
        autoDetectSelectionCheckbox.setState(true);
        autoDetectSelectionCheckbox.disable();
        
        connectItem.disable();
        clearAfterReadCheckbox.setState(true);
        setTimeOnlyCheckBox.setState(false);
        setCLModeCheckBox.setState(false);
        
        // Add components to pop-up menu
        popup.add(autoDetectSelectionCheckbox);
        popup.add(connectItem);
        popup.add(aboutItem);
        
        popup.add(sep2);
        popup.add(exitItem);

        // ...create a TrayIcon
        trayIcon = new TrayIcon(image, TRAY_ICON_TEXT, popup);
        
        // Listener that would display a message on tray icon actions (not attached)
        ActionListener listener = new ActionListener() {

          public void actionPerformed(ActionEvent e) 
          {
            trayIcon.displayMessage("Action Event", "An Action Event Has Been Peformed!", 
                TrayIcon.MessageType.INFO);
          }
        };

        // Let the system resize the image if needed
        trayIcon.setImageAutoSize(true);

        trayIcon.addMouseListener(mouseListener);
        trayIcon.setImage(image);
        try
        {
          // AWTException means the desktop tray is unavailable; it is logged and the program
          // continues with no tray icon while the menu fields remain set.
          tray.add(trayIcon);
        }
        catch (AWTException e)
        {
            System.err.println("TrayIcon could not be added.");
        }
      }
      else 
      {
        System.err.println("System tray is currently not supported.");
      }
    }

    
    /**
     * Static, so shared across instances; returned unchanged by getSplashScreenDelay.
     */
    private static int splashScreenDelay = 3000;
    TrayIcon trayIcon;
    MouseListener mouseListener;
    ActionListener exitListener;
    PopupMenu popup = null;
    MenuItem exitItem = null;
    MenuItem connectItem= null;
    
    MenuItem sep1, sep2 = null;    
    
    MenuItem showAllServerData = null;
    MenuItem showLastServerData = null;
    CheckboxMenuItem setTimeOnlyCheckBox = null;
    CheckboxMenuItem setCLModeCheckBox = null;
    MenuItem rtcOffsetItem = null;
    
    CheckboxMenuItem autoDetectSelectionCheckbox = null;
    CheckboxMenuItem clearAfterReadCheckbox = null;
    MenuItem serverTest = null;
    MenuItem aboutItem = null;
    Font boldMenuItem = null;
    
    boolean CLOpenState = false;
    
    DateOffset rtcOffset = null;
    private String knownFirmwareRevision = "Unknown";
    
    private UI_PC_StatusWindow statusWindow = null;
    
    private static final String TRAY_ICON_TEXT = "MMP WDIP";

}
