/*
 * Dialog that shows the offset in milliseconds that a DateOffset adds to record start times and
 * sets a new one; text that is not a whole number is reported and changes nothing.
 */
package com.codeminders.hidapi;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UI_PC_RTC_Offset extends JDialog
{
    public UI_PC_RTC_Offset(DateOffset dateOffset)
    {
        setTitle("RTC Offset");
        this.dateOffset = dateOffset;
        offsetField.setText(String.valueOf(dateOffset.GetOffset()));
        JPanel row = new JPanel(new FlowLayout());
        row.add(new JLabel("Offset (ms):"));
        row.add(offsetField);
        row.add(setButton);
        add(row, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
        setButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyOffset();
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    void applyOffset()
    {
        try
        {
            dateOffset.SetOffset(Long.parseLong(offsetField.getText().trim()));
            statusLabel.setText("Offset set to " + dateOffset.GetOffset() + " ms.");
        }
        catch(NumberFormatException e)
        {
            statusLabel.setText("Not a number: " + offsetField.getText());
        }
    }

    private final DateOffset dateOffset;
    final JTextField offsetField = new JTextField(12);
    final JButton setButton = new JButton("Set");
    final JLabel statusLabel = new JLabel(" ");
}
