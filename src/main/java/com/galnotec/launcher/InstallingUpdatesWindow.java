/*
 * Shows a borderless, screen-centered notice with one localized message on a dark blue background
 * while updates install. The launcher creates it, shows it through showCenteredWindow, and later
 * hides and disposes it.
 */
package com.galnotec.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A represention of the window that is shown while updates are installing
 */
public class InstallingUpdatesWindow extends JWindow {
    public InstallingUpdatesWindow() {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(new Color(0,79,125));
        JLabel lbl = new JLabel(Messages.getString("InstallingUpdatesWindow.installing_updates_message"));
        lbl.setVerticalAlignment(SwingConstants.CENTER);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        // The label is not made opaque, so this color does not show; the visible blue comes from
        // the content pane.
        lbl.setBackground(new Color(0,79,125));
        lbl.setForeground(Color.white);
        getContentPane().add(BorderLayout.CENTER,lbl);
        // pack and the centering code below turn this preferred size into the window's actual
        // size.
        this.setPreferredSize(new Dimension(300,100));
    }

    public static void showCenteredWindow(Window window) {
        showCenteredWindow(window,false,false,false);
    }

    /**
     * Packs the window, caps its preferred size to the screen and centers it; with all insets
     * zero, the whole screen counts as available. Example: on a 1920x1080 screen a 300x100 window
     * is placed at (810, 490). When onlyUpdate is true the window is positioned but not made
     * visible.
     */
    private static void showCenteredWindow(Window window, boolean windowShouldReceiveUserEvents, boolean onWindowsTopMostScreenOnly, boolean onlyUpdate) {
        Insets insets = new Insets(0, 0, 0, 0);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension availableScreenSize = new Dimension(screenSize);
        availableScreenSize.width -= insets.left + insets.right;
        availableScreenSize.height -= insets.top + insets.bottom;
        window.validate();
        window.pack();
        // we may not use more than available room
        Dimension preferredSize = window.getPreferredSize();
        if (preferredSize.width > availableScreenSize.width) {
            preferredSize.width = availableScreenSize.width;
        }
        if (preferredSize.height > availableScreenSize.height) {
            preferredSize.height = availableScreenSize.height;
        }
        window.setSize(preferredSize);
        // center on the screen
        int x = (availableScreenSize.width - window.getSize().width) / 2;
        int y = (availableScreenSize.height - window.getSize().height) / 2;
        window.setLocation(x + insets.left, y + insets.top);
        if (!onlyUpdate) {
            window.setVisible(true);
        }
    }

}
