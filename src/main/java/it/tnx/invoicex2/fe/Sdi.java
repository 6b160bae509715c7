/*
 * Imports supplier e-invoices in the FatturaElettronica XML format as purchase invoices, and
 * offers helpers for status labels, stylesheet choice and plain HTTP calls. getFromXml turns the
 * XML into nested maps: supplier, recipient, and one entry per invoice body.
 * importFattureSdiCheckAvvisi checks those maps against the company's own tax codes, and
 * creaFatturaAcquistoDaMap writes them to the database: it finds or creates the supplier, numbers
 * the invoice in the purchase series, maps VAT codes and recomputes totals. riceviDaSdiImporta
 * drives this path for a list of received invoices, asking the user to confirm. Instances share
 * the parameter row loaded at construction and two lazily filled VAT-code caches.
 */
package it.tnx.invoicex2.fe;

import gestioneFatture.logic.documenti.Documento2;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.DateUtils;
import it.tnx.commons.FileUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;
import it.tnx.invoicex.data.DatiAzienda;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Sdi {

    /**
     * Long description for each VAT "Natura" code (N1 to N7). It becomes the descrizione of a VAT
     * code that the import creates automatically for a row whose Natura matches no existing code.
     */
    static Map iva_desc_natura = new HashMap();

    static {
        iva_desc_natura.put("N1", "Escluse (es. ex artt. 2, 3, 5, 13,15, del DPR n. 633/72)");
        iva_desc_natura.put("N2", "Non soggette (es. ex art.7-bis, 7-ter, 7-quater, 7- quinquies, ecc. del DPR n. 633/72)");
        iva_desc_natura.put("N3", "Non imponibile (es. ex artt.8, 8-bis, 9, 71, 72, del DPR n. 633/72 e artt.41 e 58 del D.L. n. 331/793)");
        iva_desc_natura.put("N4", "Esente (ex art.10 del DPR n.633/72)");
        iva_desc_natura.put("N5", "Regime del margine per i beni usati /editoria/ agenzie di viaggio e turismo");
        iva_desc_natura.put("N6", "Inversione contabile (reverse charge) (es. ex art.74 commi 7 e 8, art.17, commi 2 e 6 del DPR n. 633/72, artt.38 e 40 del D.L. n. 331/93)");
        iva_desc_natura.put("N7", "IVA assolta in altro Stato UE (vendite a distanza sopra la soglia, commercio elettronico diretto verso privati)");
    }

    /**
     * Short label for each Natura code, stored as descrizione_breve next to the long text when a
     * VAT code is created automatically. The keys are the same as in iva_desc_natura, so both
     * lookups succeed or fail together.
     */
    static Map iva_desc_breve_natura = new HashMap();

    static {
        iva_desc_breve_natura.put("N1", "Escluse");
        iva_desc_breve_natura.put("N2", "Non soggette");
        iva_desc_breve_natura.put("N3", "Non imponibile");
        iva_desc_breve_natura.put("N4", "Esente");
        iva_desc_breve_natura.put("N5", "Regime del marg");
        iva_desc_breve_natura.put("N6", "Reverse charge");
        iva_desc_breve_natura.put("N7", "altro Stato UE");
    }

    /**
     * Factory that hides constructor failures: if loading the parameter row throws, the error is
     * shown in a dialog over the main frame and null is returned. Callers must check for null
     * before use.
     */
    public static Sdi getNew() {
        try {
            return new Sdi();
        } catch (Exception ex) {
            SwingUtils.showExceptionMessage(main.getPadreFrame(), ex);
            return null;
        }
    }

    /**
     * Turns a provider status code into a readable label. The map is rebuilt on every call, and
     * each code is looked up with the "sdi_" prefix. For example, status "RC" with the matching
     * provider (compared ignoring case) gives "Consegnata". An unknown code, or any other
     * provider, returns the status unchanged.
     */
    public static String getDescrizioneStatoProvider(String stato, String provider) {
        Map<String, String> stati = new HashMap();
        stati.put("sdi_RC", "Consegnata");
        stati.put("sdi_NS", "Scartata");
        stati.put("sdi_MC", "Scartata (mancata consegna)");
        stati.put("sdi_NE", "Notifica di esito cedente / prestatore");
        stati.put("sdi_EC", "Consegnata e ricevuta");
        stati.put("sdi_SE", "Scartata da cessionario / committente");
        stati.put("sdi_DT", "Decorrenza termini");
        stati.put("sdi_AT", "Scartata (impossibilit\u00e0 di recapito)");

        if (provider.equalsIgnoreCase("ArubaSdi")) {
            String k = "sdi_" + stato;
            if (stati.containsKey(k)) {
                return stati.get(k);
            } else {
                return stato;
            }
        } else {
            return stato;
        }
    }

    /**
     * Construction loads the parameters at once, so every instance has param set before
     * creaFatturaAcquistoDaMap reads the purchase series from it.
     */
    public Sdi() throws Exception {
        caricaParam();
    }

    /**
     * Keeps only the first row of export_xml_pa_parametri. If the table is empty, get(0) throws,
     * and so does the constructor.
     */
    public void caricaParam() throws Exception {
        param = dbu.getListMap(Db.getConn(), "select * from export_xml_pa_parametri").get(0);
    }

    /**
     * This implementation returns false without using its arguments.
     */
    public boolean testConnessione(String username, String password, String key1, String key2) throws Exception {
        return false;
    }

    /**
     * This implementation returns false without sending anything.
     */
    public boolean inviaASdi(String file, String tipo, Integer id) throws Exception {
        return false;
    }

    /**
     * This implementation returns false without receiving anything.
     */
    public boolean riceviDaSdi() throws Exception {
        return false;
    }

    /**
     * Returns Boolean false, whatever the invoice type and id.
     */
    public Object getStatus(String tipo_fattura, Integer id) throws Exception {
        return false;
    }

    /**
     * Parameter row as a column-to-value map, filled by caricaParam. creaFatturaAcquistoDaMap
     * reads serie_fatt_acq from it to number imported purchase invoices.
     */
    public Map param = null;

    /**
     * Maps the four stato constants declared below to Italian labels by string equality.
     * STATO_NON_GESTITO, the two reset codes and any other value fall through to "???".
     */
    public static String getDescrizioneStato(String stato) {
        if (stato.equals(STATO_INVIATA)) {
            return "Inviata";
        }
        if (stato.equals(STATO_CONSEGNATA)) {
            return "Consegnata";
        }
        if (stato.equals(STATO_RICEVUTA)) {
            return "Consegnata e ricevuta";
        }
        if (stato.equals(STATO_SCARTATA)) {
            return "Scartata";
        }
        return "???";
    }

    /**
     * Picks the classpath path of the XSL used to show an invoice from the fe_tipo_vis_fattura
     * parameter. If the query throws, the default "I" is kept, so the first stylesheet is used.
     * Any value other than "I", compared ignoring case, selects the other stylesheet.
     */
    public static String getXslDoc() {
        String fe_tipo_vis_fattura = "I";
        try {
            fe_tipo_vis_fattura = cu.s(dbu.getObject(Db.getConn(), "select fe_tipo_vis_fattura from export_xml_pa_parametri", false));
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        if (fe_tipo_vis_fattura.equalsIgnoreCase("I")) {
            return "/invoicexplugininvoicex/xmlpa/xsl/FoglioStileAssoSoftware.xsl";
        } else {
            return "/invoicexplugininvoicex/xmlpa/xsl/fatturaordinaria_v1.2.1.xsl";
        }

    }

    /**
     * Result of riceviDaSdiImporta: esito is true when the loop ends normally, fatture_ricevute is
     * the list size, and fatture_importate counts only the invoices the user accepted and that
     * were created.
     */
    public static class EsitoImportDaSdi {

        public boolean esito;
        public int fatture_importate;
        public int fatture_ricevute;

    }

    /**
     * For each received invoice: parse its XML, collect tax-code warnings, ask for confirmation if
     * there are any, then create the purchase invoice. An exception from parsing or creation stops
     * the loop, and earlier invoices stay saved. No file is passed, so no XML copy is archived for
     * these invoices.
     */
    public EsitoImportDaSdi riceviDaSdiImporta(List<FatturaSdi> fatture, Component parent) throws Exception {
        EsitoImportDaSdi esito = new EsitoImportDaSdi();

        // An empty list returns at once with zero counts and esito true.
        if (fatture != null && fatture.size() == 0) {
            esito.esito = true;
            esito.fatture_importate = 0;
            esito.fatture_ricevute = 0;
            return esito;
        }

        esito.fatture_ricevute = fatture.size();
        for (FatturaSdi f : fatture) {
            Map dati = getFromXml(f.xml);
            boolean importa = true;
            List<String> avv = importFattureSdiCheckAvvisi(dati);

            if (avv != null && avv.size() > 0) {
                // All warnings are joined one per line into a single yes/no dialog. Answering no
                // skips only this invoice, and the loop goes on with the next one.
                if (!SwingUtils.showYesNoMessage(parent, StringUtils.join(avv, "\n") + "\nSicuro di continuare ?")) {
                    importa = false;
                }
            }

            if (importa) {
                // The returned map holds the new serie_fattura and numero_fattura. If the XML has
                // several bodies, these are the values of the last one inserted.
                Map esitoCrea = creaFatturaAcquistoDaMap(dati, null);
                esito.fatture_importate++;
                System.out.println("esito = " + esitoCrea);

                SwingUtils.showInfoMessage(parent, "Creata la fattura " + esitoCrea.get("serie_fattura") + esitoCrea.get("numero_fattura"));
            }
        }

        esito.esito = true;
        return esito;
    }

    /**
     * Compares the recipient's tax codes in the parsed invoice with the activated company's data
     * and returns readable warnings. The list is empty when everything matches or the fields are
     * blank. It is never null.
     */
    public static List<String> importFattureSdiCheckAvvisi(Map dati) {
        List<String> ret = new ArrayList();

        //controllo partita iva e codice fiscale
        DatiAzienda az = main.attivazione.getDatiAzienda();
        // "dest" is the CessionarioCommittente map built by getFromXmlParse, so the keys
        // piva_cfiscale, cfiscale and ragione_sociale are present, possibly as empty strings.
        Map dest = (Map) dati.get("dest");

        //controllo partita iva
        if (!cu.sIsBlank(dest.get("piva_cfiscale")) && !StringUtils.trim(cu.s(dest.get("piva_cfiscale"))).equalsIgnoreCase(StringUtils.trim(az.getPartita_iva())) && !StringUtils.trim("IT" + cu.s(dest.get("piva_cfiscale"))).equalsIgnoreCase(StringUtils.trim(az.getPartita_iva()))) {
            ret.add("La Partita IVA nella fattura (" + cu.s(dest.get("piva_cfiscale")) + ") non corrisponde alla tua Partita IVA (" + az.getPartita_iva() + ")");
        }

        //controllo codice fiscale
        if (!cu.sIsBlank(dest.get("cfiscale"))) {
            if (!StringUtils.trim(cu.s(dest.get("cfiscale"))).equalsIgnoreCase(StringUtils.trim(az.getCodice_fiscale()))) {
                ret.add("Il Codice Fiscale nella fattura (" + cu.s(dest.get("cfiscale")) + ") non corrisponde al tuo Codice Fiscale (" + az.getCodice_fiscale() + ")");
            }
        }

        // The recipient's company name is added last, and only when there is at least one warning,
        // so the user can see whom the invoice was addressed to.
        if (ret.size() > 0) {
            ret.add("Ragione sociale nella fattura: " + cu.s(dest.get("ragione_sociale")));
        }

        return ret;
    }

    /**
     * One received invoice: key identifies it and xml holds the document text. Only xml is read in
     * this class.
     */
    public static class FatturaSdi {

        public String key;
        public String xml;
    }

    /**
     * Parses an XML file with external general entities, external parameter entities and external
     * DTD loading turned off, then hands the DOM to getFromXmlParse. The String overload below
     * does the same for in-memory text.
     */
    public Map getFromXml(File fXmlFile) throws ParserConfigurationException, SAXException, IOException, Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        //niente entita' o dtd esterni
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(fXmlFile);

        return getFromXmlParse(doc);
    }

    public Map getFromXml(String content) throws ParserConfigurationException, SAXException, IOException, Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        //niente entita' o dtd esterni
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // The text is wrapped in a StringReader, so it is parsed as characters with no byte-level
        // encoding detection.
        Document doc = dBuilder.parse(new InputSource(new StringReader(content)));

        return getFromXmlParse(doc);
    }

    /**
     * Builds the import map from a parsed invoice. The result is {clifor: supplier, dest:
     * recipient, fatture: [one map per FatturaElettronicaBody with fattura, fattura_extra,
     * sconti_testata, righe and scadenze]}. Each field is read with the get helper, so an element
     * missing from the XML appears as an empty string rather than as a missing key.
     */
    public Map getFromXmlParse(Document doc) throws ParserConfigurationException, SAXException, IOException, Exception {

        //optional, but recommended
        doc.getDocumentElement().normalize();

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        // A namespace prefix is dropped before the check, so "p:FatturaElettronica" and
        // "FatturaElettronica" are both accepted. Any other root element aborts the import with an
        // exception that names the root.
        String root = doc.getDocumentElement().getNodeName();
        if (root.indexOf(":") >= 0) {
            root = StringUtils.substringAfterLast(root, ":");
        }
        if (!root.equalsIgnoreCase("FatturaElettronica")) {
            throw new Exception("Il file non contiene una fattura elettronica (root=" + root + ")");
        }

        System.out.println("----------------------------");

        Map ret = new HashMap();
        Map clifor = new HashMap();
        // Only the first CedentePrestatore in the document is used. Its fields are read with paths
        // relative to that element.
        Element cedente = (Element) ((NodeList) xpath.evaluate("//FatturaElettronicaHeader/CedentePrestatore", doc, XPathConstants.NODESET)).item(0);
        get(xpath, clifor, cedente, "DatiAnagrafici/IdFiscaleIVA/IdPaese", "paese");
        get(xpath, clifor, cedente, "DatiAnagrafici/IdFiscaleIVA/IdCodice", "piva_cfiscale");
        get(xpath, clifor, cedente, "DatiAnagrafici/CodiceFiscale", "cfiscale");
        get(xpath, clifor, cedente, "DatiAnagrafici/Anagrafica/Denominazione", "ragione_sociale");
        get(xpath, clifor, cedente, "DatiAnagrafici/Anagrafica/Cognome", "cognome");
        get(xpath, clifor, cedente, "DatiAnagrafici/Anagrafica/Nome", "nome");
        get(xpath, clifor, cedente, "Sede/Indirizzo", "indirizzo");
        get(xpath, clifor, cedente, "Sede/CAP", "cap");
        get(xpath, clifor, cedente, "Sede/Comune", "localita");
        get(xpath, clifor, cedente, "Sede/Provincia", "provincia");
        get(xpath, clifor, cedente, "Sede/Nazione", "paese");
        ret.put("clifor", clifor);

        Map dest = new HashMap();
        // The recipient is read with the same paths and keys as the supplier.
        // importFattureSdiCheckAvvisi uses it to check the invoice against the company's own data.
        Element cessionario = (Element) ((NodeList) xpath.evaluate("//FatturaElettronicaHeader/CessionarioCommittente", doc, XPathConstants.NODESET)).item(0);
        get(xpath, dest, cessionario, "DatiAnagrafici/IdFiscaleIVA/IdPaese", "paese");
        get(xpath, dest, cessionario, "DatiAnagrafici/IdFiscaleIVA/IdCodice", "piva_cfiscale");
        get(xpath, dest, cessionario, "DatiAnagrafici/CodiceFiscale", "cfiscale");
        get(xpath, dest, cessionario, "DatiAnagrafici/Anagrafica/Denominazione", "ragione_sociale");
        get(xpath, dest, cessionario, "DatiAnagrafici/Anagrafica/Cognome", "cognome");
        get(xpath, dest, cessionario, "DatiAnagrafici/Anagrafica/Nome", "nome");
        get(xpath, dest, cessionario, "Sede/Indirizzo", "indirizzo");
        get(xpath, dest, cessionario, "Sede/CAP", "cap");
        get(xpath, dest, cessionario, "Sede/Comune", "localita");
        get(xpath, dest, cessionario, "Sede/Provincia", "provincia");
        get(xpath, dest, cessionario, "Sede/Nazione", "paese");
        ret.put("dest", dest);

        List list_fatture = new ArrayList();
        NodeList list = (NodeList) xpath.evaluate("//FatturaElettronicaBody", doc, XPathConstants.NODESET);

        // A file can hold several bodies that share one header. Each body becomes a separate
        // invoice map, all with the same supplier.
        for (int i = 0; i < list.getLength(); i++) {
            Element body = (Element) list.item(i);
            Map dati_fattura = new HashMap();

            Map fattura = new HashMap();
            Map fattura_extra = new HashMap();
            get(xpath, fattura_extra, body, "DatiGenerali/DatiGeneraliDocumento/TipoDocumento", "tipo_documento");
            get(xpath, fattura_extra, body, "DatiGenerali/DatiGeneraliDocumento/Divisa", "divisa");
            get(xpath, fattura, body, "DatiGenerali/DatiGeneraliDocumento/Data", "data");
            get(xpath, fattura, body, "DatiGenerali/DatiGeneraliDocumento/Numero", "numero");
            get(xpath, fattura_extra, body, "DatiGenerali/DatiGeneraliDocumento/DatiRitenuta/TipoRitenuta", "tipo_ritenuta");
            get(xpath, fattura_extra, body, "DatiGenerali/DatiGeneraliDocumento/DatiRitenuta/AliquotaRitenuta", "aliquota_ritenuta");
            get(xpath, fattura_extra, body, "DatiGenerali/DatiGeneraliDocumento/DatiCassaPrevidenziale/TipoCassa", "tipo_cassa");
            get(xpath, fattura_extra, body, "DatiGenerali/DatiGeneraliDocumento/DatiCassaPrevidenziale/AlCassa", "aliquota_cassa");
            get(xpath, fattura_extra, body, "DatiGenerali/DatiGeneraliDocumento/DatiCassaPrevidenziale/AliquotaIVA", "aliquota_iva");

            // Document-level discounts become signed percentages: Tipo "SC" keeps the value and
            // any other Tipo negates it. For example, SC 10 gives 10.0 and a surcharge of 5 gives
            // -5.0. Zero percentages are skipped, and a parse error leaves the list as it stands.
            ArrayList<Double> sconti_testata = new ArrayList();
            try {
                NodeList listSconti = (NodeList) xpath.evaluate("DatiGenerali/DatiGeneraliDocumento/ScontoMaggiorazione", body, XPathConstants.NODESET);
                for (int isconti = 0; isconti < listSconti.getLength(); isconti++) {
                    Element sconto = (Element) listSconti.item(isconti);
                    String tipo = cu.s(xpath.evaluate("Tipo", sconto, XPathConstants.STRING));
                    double perc = cu.d0e(xpath.evaluate("Percentuale", sconto, XPathConstants.STRING));
                    if (perc != 0) {
                        sconti_testata.add(tipo.equalsIgnoreCase("SC") ? perc : -perc);
                    }
                }
            } catch (Exception e) {
            }

            get(xpath, fattura, body, "DatiGenerali/DatiGeneraliDocumento/ImportoTotaleDocumento", "importo");

            List righe = new ArrayList();
            // Row paths are relative to the body, so each invoice gets only its own
            // DettaglioLinee.
            NodeList list_linee = (NodeList) xpath.evaluate("DatiBeniServizi/DettaglioLinee", body, XPathConstants.NODESET);
            for (int i2 = 0; i2 < list_linee.getLength(); i2++) {
                Element linea = (Element) list_linee.item(i2);
                Map riga = new HashMap();
                get(xpath, riga, linea, "NumeroLinea", "riga");
                get(xpath, riga, linea, "Descrizione", "descrizione");
                get(xpath, riga, linea, "Quantita", "quantita");

                // Row discounts use the same sign rule as the document discounts.
                // creaFatturaAcquistoDaMap keeps only the first two of them.
                ArrayList<Double> sconti_riga = new ArrayList();
                try {
                    NodeList listSconti = (NodeList) xpath.evaluate("ScontoMaggiorazione", linea, XPathConstants.NODESET);
                    for (int isconti = 0; isconti < listSconti.getLength(); isconti++) {
                        Element sconto = (Element) listSconti.item(isconti);
                        String tipo = cu.s(xpath.evaluate("Tipo", sconto, XPathConstants.STRING));
                        double perc = cu.d0e(xpath.evaluate("Percentuale", sconto, XPathConstants.STRING));
                        if (perc != 0) {
                            sconti_riga.add(tipo.equalsIgnoreCase("SC") ? perc : -perc);
                        }
                    }
                } catch (Exception e) {
                }

                riga.put("sconti_riga", sconti_riga);

                get(xpath, riga, linea, "PrezzoUnitario", "prezzo");
                get(xpath, riga, linea, "PrezzoTotale", "totale_imponibile");
                get(xpath, riga, linea, "AliquotaIVA", "AliquotaIVA");
                get(xpath, riga, linea, "Natura", "Natura");
                get(xpath, riga, linea, "Ritenuta", "flag_ritenuta");

                righe.add(riga);
            }

            get(xpath, fattura_extra, body, "DatiPagamento/CondizioniPagamento", "condizioni_pagamento");
            get(xpath, fattura_extra, body, "DatiPagamento/DettaglioPagamento/ModalitaPagamento", "modalita_pagamento");
            get(xpath, fattura_extra, body, "DatiPagamento/DettaglioPagamento/ModalitaPagamento", "modalita_pagamento");
            List scadenze = new ArrayList();
            // Every DettaglioPagamento becomes one instalment map with its method, due date,
            // amount, bank and IBAN.
            NodeList list_scadenze = (NodeList) xpath.evaluate("DatiPagamento/DettaglioPagamento", body, XPathConstants.NODESET);

            for (int i3 = 0; i3 < list_scadenze.getLength(); i3++) {
                Element scadenza_el = (Element) list_scadenze.item(i3);
                Map scadenza = new HashMap();
                get(xpath, scadenza, scadenza_el, "ModalitaPagamento", "ModalitaPagamento");
                get(xpath, scadenza, scadenza_el, "DataScadenzaPagamento", "DataScadenzaPagamento");
                get(xpath, scadenza, scadenza_el, "ImportoPagamento", "ImportoPagamento");
                get(xpath, scadenza, scadenza_el, "IstitutoFinanziario", "IstitutoFinanziario");
                get(xpath, scadenza, scadenza_el, "IBAN", "IBAN");
                scadenze.add(scadenza);
            }

            dati_fattura.put("fattura", fattura);
            dati_fattura.put("sconti_testata", sconti_testata);
            dati_fattura.put("righe", righe);
            dati_fattura.put("fattura_extra", fattura_extra);
            dati_fattura.put("scadenze", scadenze);

            list_fatture.add(dati_fattura);
        }

        ret.put("fatture", list_fatture);

        return ret;
    }

    /**
     * Writes the parsed invoices to the database. First it refuses duplicates. Then it resolves
     * the supplier, reusing a similar record or marking old ones obsolete and inserting a new one.
     * For each body it inserts the header under the next number in the purchase series, then the
     * rows with mapped VAT codes, then the recalculated totals, and optionally the XML file. The
     * returned map reports the supplier (clifornew or cliforpre, clifor_rs), the last invoice
     * created and any VAT codes added (iva_new).
     */
    public Map creaFatturaAcquistoDaMap(Map dati, File fileXml) throws Exception {
        // Loads the VAT caches before any row needs them. A cache that is already loaded is kept.
        checkCacheIva();

        Map ret = new HashMap();
        Connection conn = Db.getConn();
        Map clifor = (Map) dati.get("clifor");

        //check se fattura gia' presente
        for (Map fatturaN : (List<Map>) dati.get("fatture")) {
            Map fattura = (Map) fatturaN.get("fattura");
            String whereclifor = "";
            // The supplier condition uses whichever tax codes are present. The partita IVA is
            // matched by suffix, so a stored "IT12345678901" matches 12345678901. With neither
            // code, no check is run.
            if (!cu.sIsBlank(clifor.get("piva_cfiscale")) && !cu.sIsBlank(clifor.get("cfiscale"))) {
                whereclifor = " and (cf.piva_cfiscale like " + dbu.sql("%" + clifor.get("piva_cfiscale"))
                        + "    or cf.cfiscale like " + dbu.sql(clifor.get("cfiscale")) + ")";
            } else if (!cu.sIsBlank(clifor.get("piva_cfiscale"))) {
                whereclifor = " and (cf.piva_cfiscale like " + dbu.sql("%" + clifor.get("piva_cfiscale")) + ")";
            } else if (!cu.sIsBlank(clifor.get("cfiscale"))) {
                whereclifor = " and (cf.cfiscale like " + dbu.sql(clifor.get("cfiscale")) + ")";
            }

            if (whereclifor.length() != 0) {
                // The number is compared after trimming on both sides, and the date must match
                // exactly. The supplier condition above limits the match to the same partita IVA
                // (also when stored with a country prefix, as the supplier lookup allows) or
                // codice fiscale.
                String sql = "select tf.id, tf.numero, tf.serie, tf.anno, tf.data, cf.codice, cf.piva_cfiscale, cf.cfiscale, cf.ragione_sociale from test_fatt_acquisto tf "
                        + " join clie_forn cf on tf.fornitore = cf.codice "
                        + " where ltrim(rtrim(numero_doc)) like " + dbu.sql(StringUtils.trim(cu.s(fattura.get("numero"))))
                        + " and data_doc = " + dbu.sql(cu.toDate(fattura.get("data")))
                        + whereclifor;

                List<Map> test = dbu.getListMap(conn, sql);
                // The first match is enough. The message gives both the supplier's number and date
                // and the local series, number and date already used.
                if (test.size() > 0) {
                    Map t = test.get(0);
                    throw new Exception("La fattura " + fattura.get("numero") + " del " + DateUtils.formatDateIta(cu.toDate(fattura.get("data")))
                            + "\ndel fornitore " + t.get("ragione_sociale")
                            + " \u00e8 gi\u00e0 presente in archivio"
                            + "\nRegistrata con il tuo numero "
                            + t.get("serie") + t.get("numero")
                            + " in data " + DateUtils.formatDateIta(cu.toDate(t.get("data"))));
                }
            }
        }

        boolean clifornew = false;

        Map cliforpre = null;
        String sql = null;
        // At least one of the supplier's partita IVA and codice fiscale is required, because the
        // lookup and the duplicate check depend on them.
        if (!StringUtils.isNotBlank(cu.s(clifor.get("piva_cfiscale")))
                && !StringUtils.isNotBlank(cu.s(clifor.get("cfiscale")))) {
            throw new Exception("Problema nella lettura della fattura\nPartita IVA e Codice fiscale del fornitore vuoti");
        }
        if (!cu.sIsBlank(clifor.get("piva_cfiscale"))) {
            // Looks for a non-obsolete supplier whose partita IVA ends with the XML value, with or
            // without the IT prefix. getMap keeps the first row found, or null if there is none.
            sql = "select * from clie_forn where (piva_cfiscale like " + dbu.sql("%" + clifor.get("piva_cfiscale"))
                    + " or piva_cfiscale like " + dbu.sql("%IT" + clifor.get("piva_cfiscale")) + ") and ifnull(obsoleto,'0') != '1'";
            System.out.println("sql = " + sql);
            cliforpre = getMap(conn, sql);
        }

        // The codice fiscale is tried only when the partita IVA lookup found nothing or there was
        // no partita IVA.
        if (cliforpre == null && !cu.sIsBlank(clifor.get("cfiscale"))) {
            cliforpre = getMap(conn, "select * from clie_forn where cfiscale like " + dbu.sql("%" + clifor.get("cfiscale")) + " and ifnull(obsoleto,'0') != '1'");
        }

        Integer codiceClifor = null;
        if (cliforpre != null) { //trovato clifor col cfiscale o piva
            System.out.println("trovato clifor precedente tramite cod fiscale o piva, codice " + cliforpre.get("codice"));

            //controllo che non ci siano stati cambiamenti, in caso si rende obsoleto il vecchio con cfiscale e piva uguale e si utilizzerà il nuovo
            double simNome = 0;
            double simIndirizzo = 0;
            double simLoc = 0;
            String datipre = "";
            String datinew = "";
            // A blank company name means an individual. Surname and name are compared in both
            // orders, and the higher similarity counts, so "Rossi Mario" stored as "Mario Rossi"
            // still scores 1.0.
            if (cu.sIsBlank(clifor.get("ragione_sociale"))) {
                //persona fisica
                datipre = cu.s(cliforpre.get("cognome")) + "|" + cu.s(cliforpre.get("nome")) + "|" + cu.s(cliforpre.get("indirizzo")) + "|" + cu.s(cliforpre.get("localita"));
                datinew = cu.s(clifor.get("cognome")) + "|" + cu.s(clifor.get("nome")) + "|" + cu.s(clifor.get("indirizzo")) + "|" + cu.s(clifor.get("localita"));

                double simNome1 = org.apache.commons.lang3.StringUtils.getJaroWinklerDistance(cu.s(cliforpre.get("cognome")) + " " + cu.s(cliforpre.get("nome")), cu.s(clifor.get("cognome")) + " " + cu.s(clifor.get("nome")));
                double simNome2 = org.apache.commons.lang3.StringUtils.getJaroWinklerDistance(cu.s(cliforpre.get("nome")) + " " + cu.s(cliforpre.get("cognome")), cu.s(clifor.get("cognome")) + " " + cu.s(clifor.get("nome")));
                simNome = Math.max(simNome1, simNome2);
            } else {
                //persona giuridica
                datipre = cu.s(cliforpre.get("ragione_sociale")) + "|" + cu.s(cliforpre.get("indirizzo")) + "|" + cu.s(cliforpre.get("localita"));
                datinew = cu.s(clifor.get("ragione_sociale")) + "|" + cu.s(clifor.get("indirizzo")) + "|" + cu.s(clifor.get("localita"));

                simNome = org.apache.commons.lang3.StringUtils.getJaroWinklerDistance(cu.s(cliforpre.get("ragione_sociale")), cu.s(clifor.get("ragione_sociale")));
            }

            // commons-lang3 getJaroWinklerDistance returns a similarity from 0 to 1, where 1 means
            // identical strings, so higher values mean closer data.
            simIndirizzo = org.apache.commons.lang3.StringUtils.getJaroWinklerDistance(cu.s(cliforpre.get("indirizzo")), cu.s(clifor.get("indirizzo")));
            simLoc = org.apache.commons.lang3.StringUtils.getJaroWinklerDistance(cu.s(cliforpre.get("localita")), cu.s(clifor.get("localita")));

            double media = (simNome + simIndirizzo + simLoc) / 3;
            System.out.println("media = " + media);

            // The existing supplier is reused only when the name, address and town similarities,
            // and their mean, all reach 0.75. For example, 0.95, 0.80 and 0.70 fail because of the
            // town, even though the mean is 0.82.
            if (media >= 0.75 && simNome >= 0.75 && simIndirizzo >= 0.75 && simLoc >= 0.75) {
                //se i dati anagrafici sono abbastanza simili va bene
                codiceClifor = cu.i(cliforpre.get("codice"));
            } else {
                System.out.println("datipre != datinew");
                System.out.println("datipre " + datipre);
                System.out.println("datinew " + datinew);
                System.out.println("simNome = " + simNome);
                System.out.println("simIndirizzo = " + simIndirizzo);
                System.out.println("simLoc = " + simLoc);

                //mettiamo gli altri in obsoleto
                sql = "update clie_forn set obsoleto = '1' where codice = " + dbu.sql(cliforpre.get("codice"));
                dbu.tryExecQuery(conn, sql);

                if (!cu.sIsBlank(clifor.get("piva_cfiscale"))) {
                    sql = "update clie_forn set obsoleto = '1' where piva_cfiscale like " + dbu.sql("%" + clifor.get("piva_cfiscale")) + " or piva_cfiscale like " + dbu.sql("%IT" + clifor.get("piva_cfiscale"));
                    System.out.println("sql = " + sql);
                    dbu.tryExecQuery(conn, sql);
                }

                if (!cu.sIsBlank(clifor.get("cfiscale"))) {
                    sql = "update clie_forn set obsoleto = '1' where cfiscale like " + dbu.sql("%" + clifor.get("cfiscale"));
                    System.out.println("sql = " + sql);
                    dbu.tryExecQuery(conn, sql);
                }

                clifornew = true; //creiamo come nuovo
            }
        } else {
            System.out.println("non trovato clifor precedente per piva o cfiscale");
            clifornew = true;
        }

        // A new supplier is typed "F". An individual gets persona_fisica "S" and a company name
        // built from surname and name. Every key of the parsed map, including the empty ones, is
        // written as a column.
        if (clifornew) {
            clifor.put("tipo", "F");
            if (cu.sIsBlank(clifor.get("ragione_sociale"))) {
                clifor.put("persona_fisica", "S");
                clifor.put("ragione_sociale", clifor.get("cognome") + " " + clifor.get("nome"));
            }

            sql = "insert into clie_forn set " + dbu.prepareSqlFromMap(clifor);
            System.out.println("sql = " + sql);

            // An insert failure is only printed here. codiceClifor then stays null and the check
            // below aborts with an explicit message.
            try {
                dbu.tryExecQuery(conn, sql, false, true);
                codiceClifor = dbu.getLastInsertId(conn);
                ret.put("clifornew", codiceClifor);
                ret.put("clifor_rs", clifor.get("ragione_sociale"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            ret.put("cliforpre", codiceClifor);
            ret.put("clifor_rs", cliforpre.get("ragione_sociale"));
        }

        if (codiceClifor == null) {
            throw new Exception("Problema nella creazione o aggiornamento dell'anagrafica fornitore (codiceClifor = null)");
        }

        //inserimento fatture
        for (Map fatturaN : (List<Map>) dati.get("fatture")) {
            Map fattura = (Map) fatturaN.get("fattura");
            Map fattura_extra = (Map) fatturaN.get("fattura_extra");

            // The supplier's number and date move to numero_doc and data_doc, because numero and
            // data are then replaced by the local numbering. The duplicate check compares exactly
            // those numero_doc and data_doc columns.
            fattura.put("fornitore", codiceClifor);
            fattura.put("serie_doc", null);
            fattura.put("numero_doc", fattura.get("numero"));
            fattura.put("data_doc", cu.toDate(fattura.get("data")));

            Date dataoggi = new Date();
            // The local number is the highest existing number in the configured series for the
            // current year plus one. For example, a maximum of 41 in series "A" gives 42. The year
            // and the invoice date come from today, not from the XML.
            String serie = cu.s(param.get("serie_fatt_acq")).trim();
            Integer anno = DateUtils.getYear(dataoggi);
            Integer numero = cu.i0(dbu.getObject(Db.getConn(), "select max(numero) from test_fatt_acquisto where serie = " + dbu.sql(serie) + " and anno = " + dbu.sql(anno))) + 1;
            fattura.put("serie", serie);
            fattura.put("numero", numero);
            fattura.put("data", dataoggi);
            fattura.put("anno", anno);
            fattura.put("tipo_fattura", 7);
            // TD04 is the credit-note document type. Every other type keeps tipo_fattura 7.
            if (cu.s(fattura_extra.get("tipo_documento")).equals("TD04")) {
                fattura.put("tipo_fattura", 9); //nota di credito
            }

            //sconti
            if (fatturaN.get("sconti_testata") != null) {
                List<Double> sconti_testata = (List<Double>) fatturaN.get("sconti_testata");
                // At most three header discounts are stored, as sconto1 to sconto3. Any further
                // ones are logged and dropped.
                for (int i = 0; i < sconti_testata.size(); i++) {
                    if (i >= 3) {
                        System.out.println("ignoro altri sconti di testata " + sconti_testata.get(i));
                    } else {
                        fattura.put("sconto" + (i + 1), sconti_testata.get(i));
                    }
                }
            }

            // The header map still holds the parsed "importo". The header is inserted first so
            // that its generated id can link the rows, and the totals are recomputed at the end.
            sql = "insert into test_fatt_acquisto set " + dbu.prepareSqlFromMap(fattura);
            System.out.println("sql = " + sql);

            try {
                dbu.tryExecQuery(conn, sql, false, true);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            Integer id_fatt = dbu.getLastInsertId(conn);
            ret.put("id_fattura", id_fatt);
            ret.put("serie_fattura", serie);
            ret.put("numero_fattura", numero);

            List<Map> righe = (List<Map>) fatturaN.get("righe");

            // riga is a 1-based counter used only in the error message when no VAT code can be
            // found.
            int riga = 0;
            for (Map r : righe) {
                riga++;

                r.put("id_padre", id_fatt);
                r.put("serie", serie);
                r.put("numero", numero);
                r.put("anno", anno);

                // A row with no Quantita gets quantity 1, so a line with only a total price keeps
                // a non-zero quantity for the totals.
                if (StringUtils.isBlank(cu.s(r.get("quantita")))) {
                    r.put("quantita", 1);
                }

                //sconti
                if (r.get("sconti_riga") != null) {
                    List<Double> sconti_riga = (List<Double>) r.get("sconti_riga");
                    // Only the first two row discounts are kept, as sconto1 and sconto2.
                    for (int i = 0; i < sconti_riga.size(); i++) {
                        if (i >= 2) {
                            System.out.println("ignoro altri sconti di riga " + sconti_riga.get(i));
                        } else {
                            r.put("sconto" + (i + 1), sconti_riga.get(i));
                        }
                    }
                }

                //iva
                String codiceIva = null;
                // A non-zero rate is looked up by its text in the percentage cache. A zero rate is
                // looked up by its Natura in the natura cache.
                if (cu.d0e(r.get("AliquotaIVA")) != 0) {
                    Map m = (Map) cacheIvaPerc.get(cu.s(r.get("AliquotaIVA")));
                    if (m != null) {
                        codiceIva = cu.s(m.get("codice"));
                    }
                } else if (StringUtils.isNotBlank(cu.s(r.get("Natura")))) {
                    Map m = (Map) cacheIvaNatura.get(cu.s(r.get("Natura")));
                    if (m != null) {
                        codiceIva = cu.s(m.get("codice"));
                    }
                }

                // When no code matches, a VAT code is inserted with the Natura as its codice, the
                // XML rate, the Natura descriptions from the static maps and codice_natura_xmlpa
                // set. The caches are then reloaded so that later rows with the same Natura find
                // the new code.
                if (StringUtils.isBlank(codiceIva)) {
                    //bisogna creare un nuovo codice iva con natura corrispondente

                    if (ret.get("iva_new") == null) {
                        ret.put("iva_new", new ArrayList());
                    }

                    Map ivanew = new HashMap();
                    ivanew.put("codice", r.get("Natura"));
                    ivanew.put("percentuale", r.get("AliquotaIVA"));
                    ivanew.put("descrizione", iva_desc_natura.get(r.get("Natura")));
                    ivanew.put("descrizione_breve", iva_desc_breve_natura.get(r.get("Natura")));
                    ivanew.put("codice_natura_xmlpa", r.get("Natura"));

                    sql = "insert into codici_iva set " + dbu.prepareSqlFromMap(ivanew);
                    if (dbu.tryExecQuery(conn, sql)) {
                        //aggiorniamo la cache
                        checkCacheIva(true);
                        System.out.println("aggiunta nova iva = " + ivanew);

                        ((List) ret.get("iva_new")).add(ivanew);
                        codiceIva = cu.s(r.get("Natura"));
                    } else {
                        //rimuoviamo la fattura appena inserita e restituiamo errore
                        try (PreparedStatement ps = conn.prepareStatement("delete from righ_fatt_acquisto where id_padre = ?")) {
                            ps.setInt(1, id_fatt);
                            ps.executeUpdate();
                        }
                        dbu.tryExecQuery(conn, "delete from test_fatt_acquisto where id = " + id_fatt);
                        throw new Exception("Non trovato codice iva corrispondente alla riga " + riga + " (AliquotaIVA:" + r.get("AliquotaIVA") + " Natura:" + r.get("Natura") + ")");
                    }
                }

                // The XML-only keys are removed so that the remaining entries match columns of
                // righ_fatt_acquisto when the map is turned into the SET list.
                r.put("iva", codiceIva);
                r.remove("AliquotaIVA");
                r.remove("Natura");
                r.remove("sconti_riga");

                sql = "insert into righ_fatt_acquisto set " + dbu.prepareSqlFromMap(r);
                System.out.println("sql = " + sql);
                try {
                    dbu.tryExecQuery(conn, sql, false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    //rimuoviamo la fattura appena inserita con le sue righe e restituiamo errore
                    try (PreparedStatement ps = conn.prepareStatement("delete t, r from test_fatt_acquisto t"
                            + " left join righ_fatt_acquisto r on r.id_padre = t.id where t.id = ?")) {
                        ps.setInt(1, id_fatt);
                        ps.executeUpdate();
                    }
                    throw e;
                }

            }

            //aggiorna totali
            Map testa = dbu.getListMap(conn, "select * from test_fatt_acquisto where id = " + id_fatt).get(0);
            righe = dbu.getListMap(conn, "select * from righ_fatt_acquisto where id_padre = " + id_fatt);
            Documento2 doc = new Documento2(testa, righe);
            doc.calcolaTotali();
            sql = "update test_fatt_acquisto set "
                    + " importo = " + dbu.sql(doc.getTotale()) + ","
                    + " imponibile = " + dbu.sql(doc.getTotaleImponibile()) + ","
                    + " iva = " + dbu.sql(doc.getTotaleIva()) + ","
                    + " totale_da_pagare = " + dbu.sql(doc.getTotale_da_pagare()) + ","
                    + " totale_da_pagare_finale = " + dbu.sql(doc.getTotale_da_pagare_finale()) + ","
                    + " totale_imponibile_pre_sconto = " + dbu.sql(doc.totaleImponibilePreSconto) + ","
                    + " totale_ivato_pre_sconto = " + dbu.sql(doc.totaleIvatoPreSconto) + ","
                    + " totale_ivato_pre_sconto = " + dbu.sql(doc.totaleIvatoPreSconto) + ","
                    + " totale_ritenuta = " + dbu.sql(doc.getTotale_ritenuta()) + ","
                    + " totaleRivalsa = " + dbu.sql(doc.getTotale_rivalsa())
                    + " where id = " + id_fatt;
            dbu.tryExecQuery(conn, sql);

            //salviamo il fileXml
            if (fileXml != null) {
                Map xml = new HashMap();
                xml.put("id_fattura", id_fatt);
                xml.put("file_xml", FileUtils.readContent(fileXml));
                xml.put("file_xml_ts", fileXml.lastModified());
                sql = "insert into test_fatt_acquisto_xmlpa set " + dbu.prepareSqlFromMap(xml);
                dbu.tryExecQuery(conn, sql);
            }
        }

        return ret;
    }

    /**
     * Evaluates expr as a string under element and stores it under campo. A missing node gives an
     * empty string, so every requested key ends up in the map.
     */
    private static void get(XPath xpath, Map m, Element element, String expr, String campo) throws XPathExpressionException {
        String val = cu.s(xpath.evaluate(expr, element, XPathConstants.STRING));
        m.put(campo, val);
    }

    /**
     * Returns the first row of the query, or null when there are no rows. The supplier lookup
     * relies on null to try the next key.
     */
    private static Map getMap(Connection conn, String sql) throws Exception {
        List<Map> list = dbu.getListMap(conn, sql);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Caches of codici_iva keyed by percentage and by Natura code. They are filled on first use
     * and reloaded after a VAT code is inserted during an import.
     */
    private Map cacheIvaPerc = null;
    private Map cacheIvaNatura = null;

    private void checkCacheIva() throws Exception {
        checkCacheIva(false);
    }

    /**
     * With forza false, only a cache that is still null is loaded. forza true reloads both. The
     * percentage cache holds only non-zero rates, and the natura cache only codes with a non-empty
     * codice_natura_xmlpa.
     */
    private void checkCacheIva(boolean forza) throws Exception {
        if (cacheIvaPerc == null || forza) {
            cacheIvaPerc = dbu.getListMapMap(Db.getConn(), "select codice, percentuale from codici_iva where percentuale != 0", "percentuale", false, true);
        }
        if (cacheIvaNatura == null || forza) {
            cacheIvaNatura = dbu.getListMapMap(Db.getConn(), "select codice, codice_natura_xmlpa from codici_iva where ifnull(codice_natura_xmlpa,'') != ''", "codice_natura_xmlpa");
        }
    }

    /**
     * One-letter invoice states written to fe_stato. getDescrizioneStato labels the first four of
     * them.
     */
    public static String STATO_INVIATA = "I";
    public static String STATO_CONSEGNATA = "C";
    public static String STATO_RICEVUTA = "R";
    public static String STATO_SCARTATA = "S";
    public static String STATO_NON_GESTITO = "?";
    public static String STATO_AZZERA = "X";
    public static String STATO_AZZERA_TUTTO = "Y";

    /**
     * Writes the state to the header table that FEUtils.getTabTestate chooses for the invoice
     * type, matching the row by id.
     */
    public void aggiornaStatoFattura(String tipo, Integer id, String stato) throws Exception {
        String sql = "update " + FEUtils.getTabTestate(tipo)
                + " set fe_stato = " + dbu.sql(stato)
                + " where id = " + dbu.sql(id);
        dbu.tryExecQuery(Db.getConn(), sql);
    }

    /**
     * Labels of the sending methods.
     */
    public static String METODO_INVIO_PEC = "Tramite PEC";
    public static String METODO_INVIO_PORTALE_FATT_CORR = "Portale Fatture e Corrispettivi";
    public static String METODO_INVIO_ESTERNO_MANUALE = "Servizio esterno manuale";
    public static String METODO_INVIO_ESTERNO_INTEGRATO = "Servizio esterno integrato";

    /**
     * Body encoding for doRequest: form-urlencoded pairs, a JSON object built from the map, or the
     * raw string passed by the caller.
     */
    public enum ContentType {

        www_form_urlenc, json, raw;

    }

    /**
     * GET-style call with no body, content type or extra headers.
     */
    public static HttpResp doRequest(HttpURLConnection con, String method) throws UnsupportedEncodingException, ProtocolException, IOException {
        return doRequest(con, method, null, null, null, null);
    }

    public static HttpResp doRequest(HttpURLConnection con, String method, ContentType type, Map<String, String> data) throws UnsupportedEncodingException, ProtocolException, IOException {
        return doRequest(con, method, type, data, null, null);
    }

    /**
     * Map body with extra headers and no raw text.
     */
    public static HttpResp doRequest(HttpURLConnection con, String method, ContentType type, Map<String, String> data, Map<String, String> add_headers) throws UnsupportedEncodingException, ProtocolException, IOException {
        return doRequest(con, method, type, data, null, add_headers);
    }

    /**
     * Sends a body with no extra headers. With ContentType.raw, the raw text is sent as it is.
     */
    public static HttpResp doRequest(HttpURLConnection con, String method, ContentType type, Map<String, String> data, String raw) throws UnsupportedEncodingException, ProtocolException, IOException {
        return doRequest(con, method, type, data, raw, null);
    }

    /**
     * Only POST sends a body. The body is encoded to UTF-8 bytes, and Content-Length is set from
     * the byte count, so multi-byte characters are counted correctly. Other methods are set as
     * they are and send nothing. Redirects are not followed, so a 3xx status is returned to the
     * caller.
     */
    public static HttpResp doRequest(HttpURLConnection con, String method, ContentType type, Map<String, String> data, String raw, Map<String, String> add_headers) throws UnsupportedEncodingException, ProtocolException, IOException {
        HttpResp resp = new HttpResp();

        String postString = null;
        byte[] postData = null;
        int postDataLength = 0;
        if (method.equals("POST")) {
            if (type == ContentType.raw) {
                postString = raw;
            } else {
                postString = getDataString(type, data);
            }

            postData = postString.getBytes("UTF-8");
            postDataLength = postData.length;
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            // Raw bodies get no Content-Type here. The caller can supply one through add_headers.
            if (type == ContentType.www_form_urlenc) {
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else if (type == ContentType.json) {
                con.setRequestProperty("Content-Type", "application/json");
            }

            con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        } else {
            con.setRequestMethod(method);
        }

        con.setInstanceFollowRedirects(false);

        // Extra headers are applied after Content-Type, so a header of the same name overrides the
        // one set above.
        if (add_headers != null && add_headers.size() > 0) {
            for (Map.Entry<String, String> entry : add_headers.entrySet()) {
                con.setRequestProperty(cu.s(entry.getKey()), cu.s(entry.getValue()));
            }
        }

        con.setUseCaches(false);

        if (method.equals("POST")) {
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(postData);
            wr.close();
        }

        // getResponseCode sends the request and waits for the response. The status and message are
        // stored before the body is read.
        resp.http_status_code = con.getResponseCode();
        System.out.println("resp.http_status_code " + resp.http_status_code);
        resp.http_status_msg = con.getResponseMessage();
        System.out.println("resp.http_status_msg " + resp.http_status_msg);

        // getInputStream throws for an error status such as 404 or 500. The catch then reads the
        // error stream, so the server's error text still ends up in output. Lines are joined
        // without separators.
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            StringBuffer response = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            resp.output = response.toString();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getErrorStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                resp.output = response.toString();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return resp;
    }

    /**
     * Uploads a file with a PUT request, setting the x-ms-date and x-ms-blob-type headers used by
     * Azure Blob storage. The URL and any authorisation must already be on the connection. The
     * response is read as in doRequest, with the error stream as the fallback.
     */
    public static HttpResp sendFileMSAzureBlob(HttpURLConnection con, File file) throws ProtocolException, IOException {
        HttpResp resp = new HttpResp();

        con.setDoOutput(true);
        con.setRequestMethod("PUT");

        // The English locale keeps the day and month names the same whatever the default locale
        // is.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss -Z yyyy", Locale.ENGLISH);
        System.out.println("sdf = " + sdf.format(new Date()));
        con.setRequestProperty("x-ms-date", sdf.format(new Date()));
        con.setRequestProperty("x-ms-blob-type", "BlockBlob");
        // Content-Length is the file size in bytes. The body below is the file streamed without
        // conversion.
        con.setRequestProperty("Content-Length", cu.s(file.length()));

        con.setUseCaches(false);

        OutputStream out = con.getOutputStream(); 
        FileInputStream fin = new FileInputStream(file);
        IOUtils.copy(fin, out);
        out.close();
        fin.close();

        resp.http_status_code = con.getResponseCode();
        System.out.println("resp.http_status_code " + resp.http_status_code);
        resp.http_status_msg = con.getResponseMessage();
        System.out.println("resp.http_status_msg " + resp.http_status_msg);

        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            StringBuffer response = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            resp.output = response.toString();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getErrorStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                resp.output = response.toString();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return resp;
    }

    /**
     * Outcome of an HTTP call. output holds the body lines joined without separators, from the
     * normal stream or the error stream. It stays null if neither stream could be read.
     */
    public static class HttpResp {

        public Integer http_status_code;
        public String output;
        public String http_status_msg;
    }

    /**
     * Builds a request body from a map. A null map gives null. Form encoding gives URL-encoded
     * pairs joined by "&", so {a: "1 2", b: "x&y"} becomes "a=1+2&b=x%26y". JSON gives an object
     * with string values. Any other type, raw included, gives null. Pair order follows the map's
     * iteration order.
     */
    public static String getDataString(ContentType type, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        if (params == null) {
            return null;
        }

        if (type == ContentType.www_form_urlenc) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return result.toString();
        } else if (type == ContentType.json) {
            JSONObject json = new JSONObject();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            return json.toJSONString();
        }

        return null;
    }

    /**
     * URL-encodes the map as key=value pairs joined by "&", the same way as the form body. An
     * empty map gives an empty string.
     */
    public static String getQueryString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;       

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
