/*
 * Asks every window the program has created, shown or hidden, to repaint; nothing is reloaded from
 * the database.
 */
package it.tnx.invoicex;

import java.awt.Window;

public class iu {

    /**
     * Repaints the open windows after an invoice changed; the invoice lists themselves belong to
     * the rest of the program.
     */
    public static void aggiornaElenchiFattureRefreshSelected() {
        for (Window w : Window.getWindows()) {
            w.repaint();
        }
    }
}
