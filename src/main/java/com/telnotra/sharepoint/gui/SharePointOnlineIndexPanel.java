package com.telnotra.sharepoint.gui;

import javax.swing.JPanel;

/**
 * The configuration panel that the destination's definition names; the host loads it by name.
 */
public class SharePointOnlineIndexPanel extends JPanel {
}
