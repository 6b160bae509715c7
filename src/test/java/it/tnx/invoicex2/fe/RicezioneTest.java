/*
 * JUnit tests of the receiving side of Sdi against the real database. They cover reading the XML
 * into maps, checking the recipient against the company, writing purchase invoices with their
 * supplier, VAT codes and totals, and the import loop that asks the user about warnings. setUp
 * empties the database through Prova.azzera and takes a fresh Sdi before each test. Tests
 * therefore share no rows and can count on serie 'A', the company row and VAT code 22. Where
 * dialogs open, Prova.rispondi answers them in order.
 */
package it.tnx.invoicex2.fe;

import static it.tnx.invoicex2.fe.Prova.corpo;
import static it.tnx.invoicex2.fe.Prova.fattura;
import static it.tnx.invoicex2.fe.Prova.linea;
import static it.tnx.invoicex2.fe.Prova.parte;
import static it.tnx.invoicex2.fe.Prova.sconto;
import static it.tnx.invoicex2.fe.Prova.valore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import it.tnx.commons.DateUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

public class RicezioneTest {

    /**
     * The current year, against which the expected anno is checked.
     */
    static final int ANNO = DateUtils.getYear(new Date());
    /**
     * The recipient used throughout; its partita IVA is the company's, without the IT prefix that
     * azzera stores.
     */
    static final String AZIENDA = parte("01234567890", "", "<Denominazione>Azienda</Denominazione>", "Via Po 2", "Torino");
    static final String FORNITORE = parte("11111111111", "", "<Denominazione>Fornitore Uno Srl</Denominazione>", "Via Roma 1", "Milano");

    Sdi sdi;

    @Before
    public void setUp() throws Exception {
        Prova.azzera();
        sdi = Sdi.getNew();
    }

    /**
     * One line, quantity 1 at 10.00 with 22% VAT, so its total is 12.20.
     */
    static String corpoSemplice(String numero) {
        return corpo(numero, "", linea("1", "10.00", "22.00", "", ""));
    }

    @Test
    public void leggeLePartiEICorpi() throws Exception {
        String xml = fattura("p:FatturaElettronica",
                parte("11111111111", "RSXFIX58R43P626M", "<Cognome>Rossi</Cognome><Nome>Mario</Nome>", "Via Roma 1", "Milano"), AZIENDA,
                corpo("F-1", sconto("SC", "10.00") + sconto("MG", "5.00") + sconto("SC", "0.00"),
                        linea("2.00", "50.00", "22.00", "", sconto("SC", "0.00") + sconto("MG", "2.50"))),
                corpo("F-2", "", linea("", "10.00", "0.00", "N2", "")));
        Map dati = sdi.getFromXml(xml);

        Map clifor = (Map) dati.get("clifor");
        // A person supplier leaves ragione_sociale empty and fills cognome and nome; paese comes
        // from IdPaese.
        assertEquals("11111111111|RSXFIX58R43P626M||Rossi|Mario|IT", clifor.get("piva_cfiscale") + "|" + clifor.get("cfiscale") + "|"
                + clifor.get("ragione_sociale") + "|" + clifor.get("cognome") + "|" + clifor.get("nome") + "|" + clifor.get("paese"));
        assertEquals("01234567890", ((Map) dati.get("dest")).get("piva_cfiscale"));
        List<Map> fatture = (List) dati.get("fatture");
        assertEquals(2, fatture.size());
        assertEquals("F-1", ((Map) fatture.get(0).get("fattura")).get("numero"));
        // SC gives a positive percentage, MG a negative one, and a zero discount is dropped, so SC
        // 10, MG 5, SC 0 read as [10, -5].
        assertEquals(List.of(10.0, -5.0), fatture.get(0).get("sconti_testata"));
        // Row discounts follow the same rule: SC 0 is dropped and MG 2.50 reads as -2.5.
        assertEquals(List.of(-2.5), ((Map) ((List) fatture.get(0).get("righe")).get(0)).get("sconti_riga"));
        assertEquals("N2", ((Map) ((List) fatture.get(1).get("righe")).get(0)).get("Natura"));

        // With the prolog declaring ISO-8859-1 instead of UTF-8, the accented name must still come
        // out unchanged.
        String latin1 = fattura("FatturaElettronica", parte("1", "", "<Denominazione>Caff\u00e8 Srl</Denominazione>", "", ""), AZIENDA)
                .replace("UTF-8", "ISO-8859-1");
        assertEquals("Caff\u00e8 Srl", ((Map) sdi.getFromXml(latin1).get("clifor")).get("ragione_sociale"));

        // A root other than FatturaElettronica is refused, and the message names the root that was
        // found.
        Exception e = assertThrows(Exception.class, () -> sdi.getFromXml("<Altro><FatturaElettronicaBody/></Altro>"));
        assertTrue(e.getMessage().contains("root=Altro"));
    }

    @Test
    public void controlloDelDestinatario() throws Exception {
        Map dest = new HashMap(Map.of("piva_cfiscale", "01234567890", "cfiscale", "", "ragione_sociale", "Azienda"));
        Map dati = Map.of("dest", dest);
        // No warning while the company's stored partita IVA carries the IT prefix; the update
        // below checks the bare form, and a blank codice fiscale in the file raises no warning.
        assertEquals(List.of(), Sdi.importFattureSdiCheckAvvisi(dati));
        Prova.sql("update dati_azienda set partita_iva = '01234567890'");
        assertEquals(List.of(), Sdi.importFattureSdiCheckAvvisi(dati));

        // Three differing fields give three warnings in order: partita IVA, codice fiscale, and
        // then the name given for reference.
        dest.putAll(Map.of("piva_cfiscale", "09999999999", "cfiscale", "XYZ", "ragione_sociale", "Altra Spa"));
        List<String> avvisi = Sdi.importFattureSdiCheckAvvisi(dati);
        assertEquals(3, avvisi.size());
        assertTrue(avvisi.get(0).startsWith("La Partita IVA nella fattura (09999999999)"));
        assertTrue(avvisi.get(1).startsWith("Il Codice Fiscale nella fattura (XYZ)"));
        assertEquals("Ragione sociale nella fattura: Altra Spa", avvisi.get(2));
    }

    /**
     * A person as new supplier; two bodies numbered after the highest number of the serie in this
     * year; a VAT code found by rate and one created once for its Natura; the totals.
     */
    @Test
    public void creaLeFattureDiAcquisto() throws Exception {
        // Existing numbers are 41 in serie A this year, 99 in serie B and 500 in A last year. Only
        // the first counts, so the new invoices get 42 and 43.
        Prova.sql("insert into test_fatt_acquisto (serie, anno, numero) values ('A', " + ANNO + ", 41), ('B', " + ANNO + ", 99), ('A', " + (ANNO - 1) + ", 500)");
        String xml = fattura("FatturaElettronica", parte("11111111111", "", "<Cognome>Rossi</Cognome><Nome>Mario</Nome>", "Via Roma 1", "Milano"), AZIENDA,
                corpo("F-1", sconto("SC", "5.00"), linea("2.00", "50.00", "22.00", "", sconto("SC", "10.00"))),
                corpo("F-2", sconto("SC", "10.00") + sconto("SC", "10.00"),
                        linea("", "100.00", "0.00", "N2", sconto("MG", "10.00")), linea("2.00", "5.00", "0.00", "N2", "")));
        File file = File.createTempFile("fattura", ".xml");
        Files.writeString(file.toPath(), xml);

        Map ret = sdi.creaFatturaAcquistoDaMap(sdi.getFromXml(file), file);

        Object fornitore = ret.get("clifornew");
        // A supplier with Cognome and Nome is stored with cognome then nome, persona_fisica S and
        // tipo F.
        assertEquals("Rossi Mario|S|F", valore("select concat(ragione_sociale, '|', persona_fisica, '|', tipo) from clie_forn where codice = " + fornitore));
        String totali = "select concat_ws('|', fornitore, serie, anno, numero_doc, data_doc, importo, imponibile, iva, totale_imponibile_pre_sconto,"
                + " totale_ivato_pre_sconto, totale_da_pagare, totale_da_pagare_finale) from test_fatt_acquisto where numero = ";
        // F-1: 2 × 50 less 10% is 90.00, and less the header's 5% is 85.50. VAT at 22% is 18.81,
        // for a total of 104.31. Pre-discount, the taxable amount is 90.00 and 90 + 19.80 =
        // 109.80.
        assertEquals(fornitore + "|A|" + ANNO + "|F-1|2026-11-30|104.31|85.50|18.81|90.00|109.80|104.31|104.31", valore(totali + 42));
        // F-2: the line without Quantita counts as one, so 100 raised 10% is 110, and adding 2 × 5
        // gives 120.00. Two header discounts of 10% in cascade give 97.20, with no VAT under N2.
        assertEquals(fornitore + "|A|" + ANNO + "|F-2|2026-11-30|97.20|97.20|0.00|120.00|120.00|97.20|97.20", valore(totali + 43));
        // The 22% line uses the existing code 22, while both N2 lines share a single code created
        // as N2.
        assertEquals("22,N2,N2", valore("select group_concat(iva order by id) from righ_fatt_acquisto"));
        assertEquals("Non soggette", valore("select group_concat(descrizione_breve) from codici_iva where codice_natura_xmlpa = 'N2'"));
        assertEquals(1, ((List) ret.get("iva_new")).size());
        // Each invoice stores the whole file, so both rows hold the same XML.
        assertEquals(xml + "|" + xml, valore("select group_concat(file_xml separator '|') from test_fatt_acquisto_xmlpa"));
    }

    @Test
    public void fatturaGiaPresenteNonScriveNulla() throws Exception {
        sdi.creaFatturaAcquistoDaMap(sdi.getFromXml(fattura("FatturaElettronica", FORNITORE, AZIENDA, corpoSemplice("F-1"))), null);

        Exception e = assertThrows(Exception.class, () -> sdi.creaFatturaAcquistoDaMap(
                sdi.getFromXml(fattura("FatturaElettronica", FORNITORE, AZIENDA, corpoSemplice("F-2"), corpoSemplice(" F-1 "))), null));
        assertTrue(e.getMessage().contains("gi\u00e0 presente in archivio"));
        assertEquals(1L, valore("select count(*) from test_fatt_acquisto"));
        // The supplier count stays at one, so the rejected file created no supplier.
        assertEquals(1L, valore("select count(*) from clie_forn"));
    }

    /**
     * A header or a row that the database refuses stops the import: nothing of that invoice stays,
     * and nothing goes to the invoice written before it.
     */
    @Test
    public void scritturaRifiutataNonLasciaNulla() throws Exception {
        sdi.creaFatturaAcquistoDaMap(sdi.getFromXml(fattura("FatturaElettronica", FORNITORE, AZIENDA, corpoSemplice("F-1"))), null);
        // These CHECK constraints make the database refuse a header with numero_doc F-2 and a row
        // with quantita 3.
        Prova.sql("alter table test_fatt_acquisto add constraint prova check (numero_doc != 'F-2')",
                "alter table righ_fatt_acquisto add constraint prova check (quantita != 3)");
        try {
            assertThrows(SQLException.class, () -> sdi.creaFatturaAcquistoDaMap(
                    sdi.getFromXml(fattura("FatturaElettronica", FORNITORE, AZIENDA, corpoSemplice("F-2"))), null));
            // F-3's first row is accepted and its second refused, which checks that the earlier
            // row is undone too.
            assertThrows(SQLException.class, () -> sdi.creaFatturaAcquistoDaMap(sdi.getFromXml(fattura("FatturaElettronica", FORNITORE, AZIENDA,
                    corpo("F-3", "", linea("1", "10.00", "22.00", "", ""), linea("3", "10.00", "22.00", "", "")))), null));
        } finally {
            // Dropped in finally so that a failed assertion does not leave the constraints for
            // later tests, since azzera only truncates.
            Prova.sql("alter table test_fatt_acquisto drop constraint prova", "alter table righ_fatt_acquisto drop constraint prova");
        }
        // Only F-1 remains, with its 12.20 unchanged and its single row.
        assertEquals("F-1:12.20", valore("select group_concat(numero_doc, ':', importo) from test_fatt_acquisto"));
        assertEquals(1L, valore("select count(*) from righ_fatt_acquisto"));
    }

    @Test
    public void fornitoreRiusatoSeSimileAltrimentiRifatto() throws Exception {
        // A stored supplier that differs from the file only in punctuation, the comma in the
        // address and the IT prefix.
        Prova.sql("insert into clie_forn (codice, ragione_sociale, indirizzo, localita, piva_cfiscale) values (7, 'Fornitore Uno S.r.l.', 'Via Roma, 1', 'Milano', 'IT11111111111')");
        Map ret = sdi.creaFatturaAcquistoDaMap(sdi.getFromXml(fattura("FatturaElettronica", FORNITORE, AZIENDA, corpoSemplice("F-1"))), null);
        // The existing supplier 7 is reused instead of creating a new one.
        assertEquals(7, ret.get("cliforpre"));
        Exception e = assertThrows(Exception.class, () -> sdi.creaFatturaAcquistoDaMap(
                sdi.getFromXml(fattura("FatturaElettronica", FORNITORE, AZIENDA, corpoSemplice("F-1"))), null));
        assertTrue(e.getMessage().contains("gi\u00e0 presente in archivio"));

        String cambiato = parte("11111111111", "", "<Denominazione>Nuova Ragione Spa</Denominazione>", "Piazza Duomo 3", "Roma");
        ret = sdi.creaFatturaAcquistoDaMap(sdi.getFromXml(fattura("FatturaElettronica", cambiato, AZIENDA, corpoSemplice("F-2"))), null);
        // A different name and address create a new supplier, and 7 is marked obsoleto 1 while the
        // new one has no mark.
        assertEquals("7:1," + ret.get("clifornew") + ":", valore("select group_concat(codice, ':', ifnull(obsoleto, '') order by codice) from clie_forn"));
    }

    @Test
    public void importaChiedendoSugliAvvisi() throws Exception {
        String altra = parte("09999999999", "", "<Denominazione>Altra Spa</Denominazione>", "Via Po 1", "Torino");
        List<Sdi.FatturaSdi> fatture = new ArrayList();
        for (String xml : new String[]{fattura("FatturaElettronica", FORNITORE, AZIENDA, corpoSemplice("F-1")),
            fattura("FatturaElettronica", FORNITORE, altra, corpoSemplice("F-2")), fattura("FatturaElettronica", FORNITORE, altra, corpoSemplice("F-3"))}) {
            Sdi.FatturaSdi f = new Sdi.FatturaSdi();
            f.xml = xml;
            fatture.add(f);
        }
        // Four dialogs in order: the creation notice for F-1, the warning for F-2 answered no, the
        // warning for F-3 answered yes, and the creation notice for F-3.
        List<String> messaggi = Prova.rispondi(JOptionPane.OK_OPTION, JOptionPane.NO_OPTION, JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);

        Sdi.EsitoImportDaSdi esito = sdi.riceviDaSdiImporta(fatture, null);

        // Three invoices received and two imported, because F-2 was refused at its warning.
        assertEquals("true 3 2", esito.esito + " " + esito.fatture_ricevute + " " + esito.fatture_importate);
        assertEquals("Creata la fattura A1", messaggi.get(0));
        assertTrue(messaggi.get(1).endsWith("Altra Spa\nSicuro di continuare ?"));
        // F-3 is numbered A2, because the refused F-2 took no number.
        assertEquals("Creata la fattura A2", messaggi.get(3));
        assertEquals("F-1,F-3", valore("select group_concat(numero_doc order by id) from test_fatt_acquisto"));
    }
}
