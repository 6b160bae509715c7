/*
 * Checks AgyoSdi against the Hub class that runs in this JVM. It covers the connection check,
 * sending sales ("V") and purchase ("A") invoices with the rows that sending writes, and getStatus
 * turning hub states into notification rows and fe_stato letters. The system properties set once
 * for the class are the only credentials Hub accepts. setUp writes the same id and secret to
 * provider_key1/provider_key2, so AgyoSdi signs in with them. Hub's documents are static and
 * outlive each test, so tests find their own documents by the hub id stored in the database.
 */
package it.tnx.invoicex2.fe.impl;

import static it.tnx.invoicex2.fe.Prova.valore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.teamsystem.hub.Hub;

import gestioneFatture.main;

import it.tnx.invoicex2.fe.Prova;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AgyoSdiTest {

    @BeforeClass
    public static void utenteDelHub() {
        // Hub.verifyDigest reads these properties at every sign-in, so they must be set before any
        // AgyoSdi call.
        System.setProperty("agyo.hub.id", "Utente-Prova");
        System.setProperty("agyo.hub.secret", "segreto");
    }

    /**
     * Two sales invoices to customer 1, each with its XML row, and the hub's keys in the
     * parameters.
     */
    @Before
    public void setUp() throws Exception {
        Prova.azzera();
        // Invoices 1 and 2 both go to customer 1 and each has a test_fatt_xmlpa row, which sending
        // then fills in.
        Prova.sql("update export_xml_pa_parametri set tras_cod_fiscale = '01234567890', cede_p_iva = '01234567890',"
                + " provider_key1 = 'Utente-Prova', provider_key2 = 'segreto'",
                "insert into clie_forn (codice, piva_cfiscale) values (1, '05555555555')",
                "insert into test_fatt (id, cliente) values (1, 1), (2, 1)",
                "insert into test_fatt_xmlpa (id_fattura) values (1), (2)");
        // This user name is what lands in utente_invoicex. Later steps set it to null to check
        // that sending and polling work without a user.
        main.utente = new main.Utente("prova");
    }

    /**
     * Returns the path, which is what inviaASdi takes. The temporary name starts with
     * IT01234567890_ and ends in .xml.
     */
    static String file(String xml) throws Exception {
        File f = File.createTempFile("IT01234567890_", ".xml");
        Files.writeString(f.toPath(), xml);
        return f.getPath();
    }

    @Test
    public void testConnessione() throws Exception {
        assertTrue(new AgyoSdi().testConnessione("", "", "Utente-Prova", "segreto"));
        // A wrong secret or an unknown id makes the hub refuse the digest. testConnessione lets
        // that RuntimeException through instead of returning false.
        assertThrows(RuntimeException.class, () -> new AgyoSdi().testConnessione("", "", "Utente-Prova", "sbagliato"));
        assertThrows(RuntimeException.class, () -> new AgyoSdi().testConnessione("", "", "altro", "segreto"));
    }

    @Test
    public void inviaASdi() throws Exception {
        assertTrue(new AgyoSdi().inviaASdi(file("<FatturaElettronica/>"), "V", 1));

        // After sending, fe_upload_filename holds the 36-character hub id, the provider is AgyoSdi
        // and fe_inviata_ts is set. The concat_ws result is checked as one string.
        assertTrue(valore("select concat_ws('|', fe_upload_filename, fe_provider_invio, fe_inviata_ts is not null) from test_fatt_xmlpa where id_fattura = 1")
                .toString().matches("[-0-9a-f]{36}\\|AgyoSdi\\|1"));
        assertEquals("I", valore("select fe_stato from test_fatt where id = 1"));
        // Sending writes exactly one status row: state I, provider AgyoSdi, user prova.
        assertEquals("I|AgyoSdi|prova", valore("select group_concat(stato, '|', provider, '|', utente_invoicex) from test_fatt_xmlpa_status"));

        main.utente = null;
        Prova.sql("insert into test_fatt_acquisto (id) values (2)", "insert into test_fatt_acquisto_xmlpa (id_fattura) values (2)");
        assertTrue(new AgyoSdi().inviaASdi(file("<FatturaElettronica/>"), "A", 2));
        // A purchase ("A") send writes only to the purchase tables: sales invoice 2 keeps a null
        // fe_stato, shown as '-'.
        assertEquals("-|I", valore("select concat(ifnull(v.fe_stato, '-'), '|', a.fe_stato) from test_fatt v, test_fatt_acquisto a where v.id = 2 and a.id = 2"));
        assertEquals("I", valore("select group_concat(stato) from test_fatt_acquisto_xmlpa_status where id_fattura = 2"));
    }

    @Test
    public void getStatusRiportaGliStatiDelHub() throws Exception {
        new AgyoSdi().inviaASdi(file("<FatturaElettronica/>"), "V", 1);
        // Content whose root is not FatturaElettronica makes the hub record SCARTATO for invoice
        // 2.
        new AgyoSdi().inviaASdi(file("<Altro/>"), "V", 2);
        String hubId = (String) valore("select fe_upload_filename from test_fatt_xmlpa where id_fattura = 1");
        // Lists only rows with a notification number, ordered by it, as "number state".
        String notifiche = "select group_concat(numero_notifica, ' ', stato_provider order by numero_notifica) from test_fatt_xmlpa_status"
                + " where numero_notifica is not null and id_fattura = ";
        String stato = "select fe_stato from test_fatt where id = ";

        AgyoSdi agyo = new AgyoSdi();
        agyo.getStatus("V", 1);
        agyo.getStatus("V", 2);
        // The first poll records each hub state as one notification, numbered from 1. VALIDATO
        // leaves fe_stato at I, while SCARTATO sets S.
        assertEquals("1 CARICATO,2 VALIDATO", valore(notifiche + 1));
        assertEquals("I", valore(stato + 1));
        assertEquals("1 CARICATO,2 SCARTATO", valore(notifiche + 2));
        assertEquals("S", valore(stato + 2));

        Hub.aggiungiStato(hubId, "IN_GESTIONE", "CONSEGNATA", "7");
        new AgyoSdi().getStatus("V", 1);
        // A state with a code and an extId is stored as "name / code / extId". A fresh AgyoSdi
        // adds only the state not yet recorded, as number 3, so numbering continues from the
        // database. CONSEGNATA sets C.
        assertEquals("1 CARICATO,2 VALIDATO,3 IN_GESTIONE / CONSEGNATA / 7", valore(notifiche + 1));
        assertEquals("C", valore(stato + 1));

        Hub.aggiungiStato(hubId, "IN_GESTIONE", "ACCETTATA", null);
        new AgyoSdi().getStatus("V", 1);
        // ACCETTATA sets R.
        assertEquals("R", valore(stato + 1));

        Hub.aggiungiStato(hubId, "IN_GESTIONE", "IN_ATTESA", null);
        new AgyoSdi().getStatus("V", 1);
        assertEquals("R", valore(stato + 1));
        assertEquals(6L, valore("select count(*) from test_fatt_xmlpa_status where id_fattura = 1"));

        main.utente = null;
        Hub.aggiungiStato(hubId, "SCARTATO", "00404", null);
        new AgyoSdi().getStatus("V", 1);
        // A later SCARTATO moves even a delivered invoice to S, and polling works with main.utente
        // null.
        assertEquals("S", valore(stato + 1));
    }
}
