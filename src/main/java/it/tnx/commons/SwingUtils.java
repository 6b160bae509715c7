/*
 * Modal message and confirmation dialogs with fixed Italian titles; each call blocks until the
 * user closes it.
 */
package it.tnx.commons;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Plain option panes; they need a display.
 */
public class SwingUtils {

    public static void showExceptionMessage(Component parent, Exception ex) {
        // The stack trace goes to standard error before the dialog opens, so it is kept even if
        // the dialog is dismissed unread.
        ex.printStackTrace();
        JOptionPane.showMessageDialog(parent, ex.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * true when the answer is yes.
     */
    public static boolean showYesNoMessage(Component parent, String msg) {
        return JOptionPane.showConfirmDialog(parent, msg, "Attenzione", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static void showInfoMessage(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "Informazione", JOptionPane.INFORMATION_MESSAGE);
    }
}
