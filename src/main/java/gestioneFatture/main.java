/*
 * Static holders the invoice code reads as shared program state: the parent window for dialogs,
 * the logged-in user, and access to the company's identifiers. The fields are public and
 * unsynchronized, so they are set before the code that reads them runs.
 */
package gestioneFatture;

import it.tnx.Db;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;
import it.tnx.invoicex.data.DatiAzienda;

import java.util.Map;

import javax.swing.JFrame;

/**
 * What the rest of the program holds for this module: its main window, the logged-in user and the
 * company's data.
 */
public class main {

    /**
     * The main window; none unless the program sets one.
     */
    public static JFrame padre_frame = null;
    /**
     * The logged-in user, set by the caller.
     */
    public static Utente utente = null;
    public static Attivazione attivazione = new Attivazione();

    public static JFrame getPadreFrame() {
        return padre_frame;
    }

    public static class Utente {

        private final String nomeUtente;

        public Utente(String nomeUtente) {
            this.nomeUtente = nomeUtente;
        }

        public String getNomeUtente() {
            return nomeUtente;
        }
    }

    public static class Attivazione {

        /**
         * The company's row of dati_azienda.
         */
        public DatiAzienda getDatiAzienda() {
            try {
                // Only the first row read is used; an empty table makes get(0) fail, and that
                // failure surfaces as the RuntimeException below.
                Map m = dbu.getListMap(Db.getConn(), "select partita_iva, codice_fiscale from dati_azienda").get(0);
                return new DatiAzienda(cu.s(m.get("partita_iva")), cu.s(m.get("codice_fiscale")));
            } catch (Exception e) {
                throw new RuntimeException("Dati azienda non trovati", e);
            }
        }
    }
}
