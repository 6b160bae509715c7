/*
 * Test support for the FE tests. It resets the database to a known minimum, runs SQL and reads
 * single values through the program's one connection, builds FatturaPA XML from fragments, and
 * answers JOptionPane dialogs from a background thread. The builders nest: parte fills a party,
 * linea and sconto fill a body made by corpo, and fattura wraps parties and bodies under a chosen
 * root. Every value is pasted in as unescaped text, so the fragments must already be valid XML.
 */
package it.tnx.invoicex2.fe;

import it.tnx.Db;
import it.tnx.commons.dbu;

import java.awt.Window;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The tests' database, their FatturaPA files and the answers to the dialogs.
 */
public class Prova {

    /**
     * Every table emptied, then the parameters row (serie 'A'), the company and a 22% VAT code.
     */
    public static void azzera() throws Exception {
        // show tables returns a single column, so each row's only value is the table name.
        for (Map t : dbu.getListMap(Db.getConn(), "show tables")) {
            sql("truncate table " + t.values().iterator().next());
        }
        // These rows are inserted after the truncation, so every test starts from exactly them.
        sql("insert into export_xml_pa_parametri (id, serie_fatt_acq) values (1, 'A')",
                "insert into dati_azienda values ('IT01234567890', '01234567890')",
                "insert into codici_iva (codice, percentuale) values ('22', 22)");
    }

    /**
     * Runs the statements in order on one Statement; the first failure throws and the rest are
     * skipped.
     */
    public static void sql(String... sql) throws Exception {
        try (Statement st = Db.getConn().createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    public static Object valore(String sql) throws Exception {
        // Throws when the query returns no row, since getObject's default requires one.
        return dbu.getObject(Db.getConn(), sql);
    }

    /**
     * Answers the next dialogs in order, each with its value (JOptionPane.YES_OPTION...), and
     * returns their messages as they come.
     */
    public static List<String> rispondi(Object... risposte) {
        // A synchronized list, because the polling thread adds to it while the test thread reads
        // it.
        List<String> messaggi = Collections.synchronizedList(new ArrayList());
        // Each answer waits for up to 200 polls of 50 ms, about ten seconds. If no pane appears,
        // that answer is dropped and the next one starts waiting.
        Thread t = new Thread(() -> {
            for (Object risposta : risposte) {
                for (int i = 0; i < 200; i++) {
                    JOptionPane pane = aperto();
                    if (pane != null) {
                        messaggi.add(String.valueOf(pane.getMessage()));
                        try {
                            // setValue runs on the event thread, where the pane's dialog reacts to
                            // the new value and closes.
                            SwingUtilities.invokeAndWait(() -> pane.setValue(risposta));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // Daemon, so a thread that is still polling does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return messaggi;
    }

    private static JOptionPane aperto() {
        for (Window w : Window.getWindows()) {
            // Only a showing JDialog whose first content component is a JOptionPane counts, which
            // is the layout the JOptionPane show methods build.
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    /**
     * A FatturaPA file with the given root, supplier, recipient and bodies.
     */
    public static String fattura(String root, String cedente, String cessionario, String... corpi) {
        // The p prefix is declared, so root may be "p:FatturaElettronica" or unprefixed; the
        // bodies follow the header directly.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root
                + " xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\"><FatturaElettronicaHeader>"
                + "<CedentePrestatore>" + cedente + "</CedentePrestatore>"
                + "<CessionarioCommittente>" + cessionario + "</CessionarioCommittente>"
                + "</FatturaElettronicaHeader>" + String.join("", corpi) + "</" + root + ">";
    }

    /**
     * A party: its partita IVA, codice fiscale and Anagrafica (Denominazione or Cognome and Nome),
     * and its Sede.
     */
    public static String parte(String piva, String cf, String anagrafica, String indirizzo, String comune) {
        return "<DatiAnagrafici><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>" + piva + "</IdCodice></IdFiscaleIVA>"
                + "<CodiceFiscale>" + cf + "</CodiceFiscale><Anagrafica>" + anagrafica + "</Anagrafica></DatiAnagrafici>"
                + "<Sede><Indirizzo>" + indirizzo + "</Indirizzo><CAP>20100</CAP><Comune>" + comune + "</Comune>"
                + "<Provincia>MI</Provincia><Nazione>IT</Nazione></Sede>";
    }

    public static String corpo(String numero, String sconti, String... linee) {
        // TipoDocumento TD01 and currency EUR are fixed, and sconti goes right after Numero inside
        // DatiGeneraliDocumento.
        return "<FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento><TipoDocumento>TD01</TipoDocumento>"
                + "<Divisa>EUR</Divisa><Data>2026-11-30</Data><Numero>" + numero + "</Numero>" + sconti
                + "</DatiGeneraliDocumento></DatiGenerali><DatiBeniServizi>" + String.join("", linee)
                + "</DatiBeniServizi></FatturaElettronicaBody>";
    }

    public static String linea(String quantita, String prezzo, String aliquota, String natura, String sconti) {
        // Every line is numbered 1. sconti sits between Quantita and PrezzoUnitario, and an empty
        // argument leaves an empty element.
        return "<DettaglioLinee><NumeroLinea>1</NumeroLinea><Descrizione>Articolo</Descrizione><Quantita>" + quantita
                + "</Quantita>" + sconti + "<PrezzoUnitario>" + prezzo + "</PrezzoUnitario><AliquotaIVA>" + aliquota
                + "</AliquotaIVA><Natura>" + natura + "</Natura></DettaglioLinee>";
    }

    public static String sconto(String tipo, String percentuale) {
        return "<ScontoMaggiorazione><Tipo>" + tipo + "</Tipo><Percentuale>" + percentuale + "</Percentuale></ScontoMaggiorazione>";
    }
}
