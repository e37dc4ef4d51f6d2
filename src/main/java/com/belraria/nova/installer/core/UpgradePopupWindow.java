package com.belraria.nova.installer.core;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Asks the user, while the flash waits, whether to upgrade the device to the new build or restore
 * the build it had. The answer goes to the flasher as "upgrade" or "restore".
 */
public class UpgradePopupWindow extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;
    private static final String UPGRADE = "upgrade";
    private static final String RESTORE = "restore";

    private final FlasherThread flasher;

    private UpgradePopupWindow(FlasherThread flasher) {
        this.flasher = flasher;
        setTitle("Upgrade or restore");
        // The flash waits for an answer, so the dialog only closes through its buttons.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("<html>Data on the device can be kept.<br>"
                + "Upgrade it to the new version, or restore the version it had?</html>"), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton upgrade = new JButton("Upgrade");
        upgrade.setActionCommand(UPGRADE);
        upgrade.addActionListener(this);
        buttons.add(upgrade);
        JButton restore = new JButton("Restore");
        restore.setActionCommand(RESTORE);
        restore.addActionListener(this);
        buttons.add(restore);
        panel.add(buttons, BorderLayout.SOUTH);

        setContentPane(panel);
        pack();
        setLocationRelativeTo(null);
    }

    public void actionPerformed(ActionEvent e) {
        flasher.setUpgradeRestoreChoice(e.getActionCommand());
        dispose();
    }

    /**
     * Shows the dialog on the Swing thread and returns at once.
     */
    public static void createGUI(final FlasherThread flasher) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new UpgradePopupWindow(flasher).setVisible(true);
            }
        });
    }
}
