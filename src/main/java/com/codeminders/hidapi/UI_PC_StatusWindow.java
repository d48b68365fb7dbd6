/*
 * Small status frame: a status line, a message line and an indeterminate progress bar that
 * serves as the throbber while a belt is being read.
 */
package com.codeminders.hidapi;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class UI_PC_StatusWindow extends JFrame
{
    public UI_PC_StatusWindow()
    {
        super("MMP WDIP");
        // Three equal rows with 4 px gaps: status, message, then the bar.
        JPanel panel = new JPanel(new GridLayout(3, 1, 4, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // An indeterminate bar animates without a progress value, so nothing has to update it
        // during a read.
        throbber.setIndeterminate(true);
        panel.add(statusLabel);
        panel.add(messageLabel);
        panel.add(throbber);
        setContentPane(panel);
        // Closing only hides the frame, so the same instance can be shown again for the next belt.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setSize(360, 120);
        setLocationRelativeTo(null);
    }

    public void setStatuText(String statusText)
    {
        statusLabel.setText(statusText);
    }

    public void setMessageText(String message)
    {
        messageLabel.setText(message);
    }

    public void setThrobberVisible(Boolean visible)
    {
        // A null argument hides the bar, the same as false.
        throbber.setVisible(Boolean.TRUE.equals(visible));
    }

    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel messageLabel = new JLabel(" ");
    private final JProgressBar throbber = new JProgressBar();
}
