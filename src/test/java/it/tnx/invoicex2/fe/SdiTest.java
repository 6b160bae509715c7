/*
 * Checks Sdi's parameter loading, state descriptions, stylesheet choice, invoice state update and
 * HTTP helpers. getNew() reads export_xml_pa_parametri; when that row is missing it returns null
 * and shows one message. getXslDoc() picks a stylesheet from fe_tipo_vis_fattura, and both
 * stylesheets must render a sample invoice. The HTTP helpers are called against a local HttpServer
 * that echoes each request back. Every test runs after Prova.azzera(), and the tests that read the
 * parameter row expect its default values, so a test that deletes or changes that row relies on
 * azzera to bring it back.
 */
package it.tnx.invoicex2.fe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Before;
import org.junit.Test;

public class SdiTest {

    @Before
    public void setUp() throws Exception {
        Prova.azzera();
    }

    @Test
    public void getNewCaricaIParametriOMostraLErrore() throws Exception {
        // With the parameter row present, getNew() gives an instance whose param map holds
        // serie_fatt_acq = "A".
        assertEquals("A", Sdi.getNew().param.get("serie_fatt_acq"));

        Prova.sql("delete from export_xml_pa_parametri");
        // rispondi is set up before getNew so that the message getNew shows is answered with
        // OK_OPTION and collected in messaggi; the list is read only after the call, and it must
        // then hold exactly one entry.
        List<String> messaggi = Prova.rispondi(JOptionPane.OK_OPTION);
        assertNull(Sdi.getNew());
        assertEquals(1, messaggi.size());
    }

    @Test
    public void descrizioniDegliStati() {
        assertEquals("Inviata", Sdi.getDescrizioneStato(Sdi.STATO_INVIATA));
        assertEquals("Consegnata", Sdi.getDescrizioneStato(Sdi.STATO_CONSEGNATA));
        assertEquals("Consegnata e ricevuta", Sdi.getDescrizioneStato(Sdi.STATO_RICEVUTA));
        assertEquals("Scartata", Sdi.getDescrizioneStato(Sdi.STATO_SCARTATA));
        // A state with no description gives "???", not null or an exception.
        assertEquals("???", Sdi.getDescrizioneStato(Sdi.STATO_NON_GESTITO));

        // The provider name is matched without regard to case: "arubasdi" gets the Aruba
        // description of DT.
        assertEquals("Decorrenza termini", Sdi.getDescrizioneStatoProvider("DT", "arubasdi"));
        // An Aruba code with no description comes back unchanged.
        assertEquals("ZZ", Sdi.getDescrizioneStatoProvider("ZZ", "ArubaSdi"));
        // AgyoSdi does not translate DT, so the code is returned as given.
        assertEquals("DT", Sdi.getDescrizioneStatoProvider("DT", "AgyoSdi"));
    }

    @Test
    public void foglioDiStileSecondoIParametri() throws Exception {
        // One invoice is built with a prefixed root (p:FatturaElettronica), supplier "Fornitore
        // Uno", customer "Azienda", number F-7 and one line of 50.00. Both stylesheet checks below
        // use it.
        String xml = Prova.fattura("p:FatturaElettronica", Prova.parte("11111111111", "", "<Denominazione>Fornitore Uno</Denominazione>", "Via Roma 1", "Milano"),
                Prova.parte("01234567890", "", "<Denominazione>Azienda</Denominazione>", "Via Po 2", "Torino"),
                Prova.corpo("F-7", "", Prova.linea("2", "50.00", "22.00", "", "")));

        // The default parameter row selects the AssoSoftware stylesheet.
        assertEquals("/invoicexplugininvoicex/xmlpa/xsl/FoglioStileAssoSoftware.xsl", Sdi.getXslDoc());
        // (?s) lets .* cross line breaks, so this checks only that the HTML holds these texts in
        // this order.
        assertTrue(html(Sdi.getXslDoc(), xml).matches("(?s).*Fornitore Uno.*Azienda.*F-7.*Articolo.*50.00.*"));

        Prova.sql("update export_xml_pa_parametri set fe_tipo_vis_fattura = 'O'");
        // getXslDoc gives a different path after the update, so it does not keep the earlier
        // choice.
        assertEquals("/invoicexplugininvoicex/xmlpa/xsl/fatturaordinaria_v1.2.1.xsl", Sdi.getXslDoc());
        assertTrue(html(Sdi.getXslDoc(), xml).matches("(?s).*Fornitore Uno.*Azienda.*F-7.*Articolo.*50.00.*"));
    }

    /**
     * Renders xml with the stylesheet found on the classpath next to Sdi. Class.getResource
     * returns null for a missing path, so a wrong path fails here. The URL string is given as the
     * stylesheet's system id, so relative references inside it can resolve.
     */
    private static String html(String foglio, String xml) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer(new StreamSource(Sdi.class.getResource(foglio).toString()))
                .transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        return out.toString();
    }

    @Test
    public void aggiornaStatoDiUnaFatturaDiVendita() throws Exception {
        Prova.sql("insert into test_fatt (id) values (5), (6)");
        Sdi.getNew().aggiornaStatoFattura("V", 5, Sdi.STATO_CONSEGNATA);
        // For a sales invoice ("V"), STATO_CONSEGNATA is stored as "C" in test_fatt.fe_stato.
        assertEquals("C", Prova.valore("select fe_stato from test_fatt where id = 5"));
        // Row 6 stays null, which shows the update touches only the id it is given.
        assertNull(Prova.valore("select fe_stato from test_fatt where id = 6"));
    }

    /**
     * The server answers with what it received: method, Content-Type, query and body; on /errore
     * with status 400.
     */
    @Test
    public void richiesteHttp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL. A backlog of
        // 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The echo is method|Content-Type|raw query|body|x-ms-blob-type|Content-Length. A
            // header that was not sent shows as "null" through string concatenation.
            byte[] risposta = (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|"
                    + ex.getRequestURI().getRawQuery() + "|" + body + "|" + ex.getRequestHeaders().getFirst("x-ms-blob-type")
                    + "|" + ex.getRequestHeaders().getFirst("Content-Length")).getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 answer, not the character count.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/errore") ? 400 : 200, risposta.length);
            ex.getResponseBody().write(risposta);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // LinkedHashMap keeps insertion order, so the encoded pairs always come out as
            // a=...&b=....
            Map<String, String> dati = new LinkedHashMap();
            dati.put("a", "x y");
            // è is encoded as its two UTF-8 bytes, %C3%A8, and & as %26. The space in "x y"
            // becomes +.
            dati.put("b", "\u00e8&");

            Sdi.HttpResp r = Sdi.doRequest(con(url + "/?" + Sdi.getQueryString(dati)), "GET");
            assertEquals(200, (int) r.http_status_code);
            // A GET carries no Content-Type and no body; the query string arrives exactly as
            // getQueryString built it.
            assertEquals("GET|null|a=x+y&b=%C3%A8%26||null|null", r.output);

            // The form body "a=x+y&b=%C3%A8%26" is 5 + 1 + 2 + 9 = 17 bytes, which is the
            // Content-Length the server sees.
            r = Sdi.doRequest(con(url), "POST", Sdi.ContentType.www_form_urlenc, dati);
            assertEquals("POST|application/x-www-form-urlencoded|null|a=x+y&b=%C3%A8%26|null|17", r.output);

            // {"a":"è"} has no spaces and is 10 bytes: è counts 2 bytes in UTF-8.
            r = Sdi.doRequest(con(url), "POST", Sdi.ContentType.json, Map.of("a", "\u00e8"));
            assertEquals("POST|application/json|null|{\"a\":\"\u00e8\"}|null|10", r.output);

            // With raw, the data map is null and the string argument is sent as the body. The
            // Content-Type comes from the given header map.
            r = Sdi.doRequest(con(url), "POST", Sdi.ContentType.raw, null, "<x/>", Map.of("Content-Type", "text/xml"));
            assertEquals("POST|text/xml|null|<x/>|null|4", r.output);

            // A 400 answer is returned in HttpResp with its status and the echoed body, rather
            // than thrown.
            r = Sdi.doRequest(con(url + "/errore"), "GET");
            assertEquals(400, (int) r.http_status_code);
            assertEquals("GET|null|null||null|null", r.output);

            File file = File.createTempFile("blob", ".xml");
            Files.writeString(file.toPath(), "<FatturaElettronica>\u00e8</FatturaElettronica>");
            // The file goes up as a PUT with x-ms-blob-type BlockBlob and no Content-Type. Its
            // Content-Length is the file's size on disk: Files.writeString writes UTF-8, so è
            // counts 2 bytes.
            r = Sdi.sendFileMSAzureBlob(con(url), file);
            assertEquals(200, (int) r.http_status_code);
            assertEquals("PUT|null|null|<FatturaElettronica>\u00e8</FatturaElettronica>|BlockBlob|" + file.length(), r.output);
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }

    /**
     * An HttpURLConnection serves a single request, so every call above gets a new one.
     */
    private static HttpURLConnection con(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
