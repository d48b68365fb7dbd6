/*
 * Declares the operations a platform UI provides: the splash screen delay and closing, opening the
 * status window, credential and message windows, and attaching a listener to a server-test action.
 */
package com.codeminders.hidapi;

import java.awt.event.ActionListener;

/**
 *
 * @brief Generic interface that needs to be implemented by any of the derived implementations of this object.
 * 
 * This object is the used as a middle man between the more general code of the application and the implementation of the specific UI.
 */
public interface UI_Interface
{
     // Splash Screen stuff
    public int getSplashScreenDelay();
    public void CloseSplashScreen();

    public void openStatusWindow();
    
    // Credential dialog
    public void OpenCredentialWindow();
    public void OpenUserMessageWindow();
    public void ConnectActionServerTest(ActionListener action);
    
}
