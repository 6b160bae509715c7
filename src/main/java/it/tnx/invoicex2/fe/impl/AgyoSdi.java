/*
 * Uploads electronic invoice XML files to a SOAP exchange hub and reads back their delivery
 * statuses, recording both in the local database. Each public operation first calls login. Login
 * fetches a nonce, answers it with a double SHA-256 digest and keeps the verified token in
 * login_token. The upload and list requests then carry the app name, login_id and that token.
 * inviaASdi sends one file, stores the returned hub id in fe_upload_filename and logs a sent row
 * in the matching _status table. getStatus downloads statuses once per instance into datiStatus,
 * then finds the invoice by its stored hub id, inserts unseen notifications and applies the latest
 * mapped state.
 */
package it.tnx.invoicex2.fe.impl;

import com.caucho.util.Hex;
import com.teamsystem.hub.auth.schema.v1.GetNonce;
import com.teamsystem.hub.auth.schema.v1.GetNonceResponse;
import com.teamsystem.hub.auth.schema.v1.VerifyDigest;
import com.teamsystem.hub.auth.schema.v1.VerifyDigestResponse;
import com.teamsystem.hub.auth.schema.v1.VerifyToken;
import com.teamsystem.hub.auth.v1.AuthApiV1;
import com.teamsystem.hub.b2b.read.schema.v7.Filter;
import com.teamsystem.hub.b2b.read.schema.v7.ListFiles;
import com.teamsystem.hub.b2b.read.schema.v7.ListFilesResponse;
import com.teamsystem.hub.b2b.read.schema.v7.Pagination;
import com.teamsystem.hub.b2b.v7.B2BReadApiPortTypeV7;
import com.teamsystem.hub.b2b.v7.B2BReadApiV7;
import com.teamsystem.hub.b2b.v7.B2BWriteApiPortTypeV7;
import com.teamsystem.hub.b2b.v7.B2BWriteApiV7;
import com.teamsystem.hub.b2b.write.schema.v7.Auth;
import com.teamsystem.hub.b2b.write.schema.v7.File;
import com.teamsystem.hub.b2b.write.schema.v7.Files;
import com.teamsystem.hub.b2b.write.schema.v7.Flow;
import com.teamsystem.hub.b2b.write.schema.v7.Upload;
import com.teamsystem.hub.b2b.write.schema.v7.UploadFiles;
import com.teamsystem.hub.b2b.write.schema.v7.UploadFilesResponse;
import com.teamsystem.hub.b2b.write.schema.v7.Uploads;

import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;
import it.tnx.invoicex.iu;
import it.tnx.invoicex2.fe.FEUtils;
import it.tnx.invoicex2.fe.Sdi;

import java.net.URL;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.apache.commons.lang.StringUtils;

public class AgyoSdi extends Sdi {

    /**
     * Goes into the Auth block of every upload and list request, next to login_id and login_token.
     */
    static String appname = "YOUR_AGYO_APP_NAME";

    /**
     * The three addresses are static, so when login switches them to the test endpoints, every
     * instance in the JVM uses those from then on.
     */
    static String url_ws_auth = "https://soap-b2b-auth-service.agyo.io/AuthApi_v1/AuthApi.ws?wsdl";
    static String url_ws_write = "https://soap-b2bapi-b2bhub.agyo.io/B2BWriteApi_v7/B2BWriteApi.ws?wsdl";
    static String url_ws_read = "https://soap-b2bapi-b2bhub.agyo.io/B2BReadApi_v7/B2BReadApi.ws?wsdl";

    /**
     * Set by login: login_id comes from key1 and login_secret from key2. login_token holds the
     * token that the write and read requests send.
     */
    String login_id = null;
    String login_secret = null;
    String login_token = null;
    /**
     * Rebuilt on every login from the current url_ws_auth.
     */
    AuthApiV1 client = null;

    public AgyoSdi() throws Exception {
        // HTTPS connections use the JVM's default certificate and hostname checks
    }

    /**
     * Uses the given values instead of the stored settings. Login either returns true or throws,
     * so this reports a failed connection only as an exception.
     */
    @Override
    public boolean testConnessione(String username, String password, String key1, String key2) throws Exception {
        return login(username, password, key1, key2);
    }


    /**
     * Settings come from the inherited param map. Any failure in login, the upload or the database
     * steps surfaces as an exception; otherwise the method returns true.
     */
    @Override
    public boolean inviaASdi(String file, String tipo, Integer id) throws Exception {

        if (login()) {
            B2BWriteApiV7 write = new B2BWriteApiV7(new URL(url_ws_write));
            B2BWriteApiPortTypeV7 w = write.getB2BWriteApiPortTypeV7();

            UploadFiles uf = new UploadFiles();
            Auth a = new Auth();
            a.setAppName(appname);
            a.setId(login_id);
            a.setSecurityToken(login_token);
            uf.setAuth(a);
            Uploads uploads = new Uploads();
            Upload upload = new Upload();

            // The transmitter is the fiscal code from the settings and the sender is the VAT
            // number from the settings. The recipient is the customer's piva_cfiscale, found by
            // joining test_fatt to clie_forn on the customer code.
            String piva_transmitter = cu.s(param.get("tras_cod_fiscale"));
            String piva_sender = cu.s(param.get("cede_p_iva"));
            String piva_recipient = cu.s(dbu.getObject(Db.getConn(),
                    "select piva_cfiscale from test_fatt tf join clie_forn cf on tf.cliente = cf.codice where tf.id = " + id));

            upload.setSenderId(piva_sender);
            upload.setRecipientId(piva_recipient);
            // getStatus filters its listing on the same flow type, so only uploads made this way
            // come back there.
            Flow flow = new Flow();
            flow.setType("SDI");
            upload.setFlow(flow);
            Files files = new Files();
            File f = new File();
            // Only the bare file name goes to the hub; the file content is attached from the full
            // path through a DataHandler.
            f.setName(new java.io.File(file).getName());
            f.setContent(new DataHandler(new FileDataSource(file)));
            files.getFile().add(f);

            upload.setFiles(files);

            // Each call sends one upload holding one file, which is why the response is read only
            // at document index 0.
            uploads.getUpload().add(upload);
            uf.setUploads(uploads);
            uf.setTransmitterId(piva_transmitter);


            // The println calls only log, but they dereference the first document, its identifier,
            // status and metadata. A response with no document therefore throws here, before
            // anything is saved.
            UploadFilesResponse uresp = w.uploadFiles(uf);
            System.out.println("uresp = " + uresp);
            System.out.println("uresp = " + uresp.getDocuments());
            System.out.println("uresp pckgid = " + uresp.getDocuments().getDocument().get(0).getIdentifier().getPackageId());
            System.out.println("uresp batch  = " + uresp.getDocuments().getDocument().get(0).getIdentifier().getBatchId());
            System.out.println("uresp hub    = " + uresp.getDocuments().getDocument().get(0).getIdentifier().getHubId());
            System.out.println("uresp status = " + uresp.getDocuments().getDocument().get(0).getStatus().getName());
            System.out.println("uresp status = " + uresp.getDocuments().getDocument().get(0).getStatus().getDescription());

            System.out.println("uresp recid  = " + uresp.getDocuments().getDocument().get(0).getRecipientId());
            System.out.println("uresp senid  = " + uresp.getDocuments().getDocument().get(0).getSenderId());
            System.out.println("uresp traid  = " + uresp.getDocuments().getDocument().get(0).getTransmitterId());

            System.out.println("uresp meta id    = " + uresp.getDocuments().getDocument().get(0).getMetadata().getId());
            System.out.println("uresp meta name  = " + uresp.getDocuments().getDocument().get(0).getMetadata().getName());


            // the hub id identifies the invoice when reading its status later
            String fe_upload_filename = uresp.getDocuments().getDocument().get(0).getIdentifier().getHubId();
            // Throwing before the database writes leaves the invoice without a hub id, so
            // getStatus would find no statuses for it.
            if (StringUtils.isBlank(fe_upload_filename)){
                throw new Exception("Errore AgyoSdi: hubId vuoto");
            }

            // FEUtils.getTabXml picks the XML table for the invoice type. The row gets the hub id,
            // the current time and the class simple name, AgyoSdi, as provider.
            String sql = "update " + FEUtils.getTabXml(tipo) + " set fe_upload_filename = " + dbu.sql(fe_upload_filename)
                    + ", fe_inviata_ts = CURRENT_TIMESTAMP"
                    + ", fe_provider_invio = " + dbu.sql(getClass().getSimpleName())
                    + " where id_fattura = " + dbu.sql(id);
            dbu.tryExecQuery(Db.getConn(), sql);

            // aggiornaStatoFattura comes from Sdi and sets the invoice to the sent state.
            aggiornaStatoFattura(tipo, id, STATO_INVIATA);

            // Uses the same keys that getStatus writes later. Both user columns get getNomeUtente,
            // and they are omitted when no user is logged in.
            Map m = new HashMap();
            m.put("id_fattura", id);
            m.put("stato", STATO_INVIATA);
            m.put("provider", this.getClass().getSimpleName());
            if (main.utente != null) {
                m.put("utente_invoicex", main.utente.getNomeUtente());
                m.put("utente_so", main.utente.getNomeUtente());
            }
            // The log table name is the XML table name with _status appended.
            sql = "insert into " + FEUtils.getTabXml(tipo) + "_status set " + dbu.prepareSqlFromMap(m);
            dbu.tryExecQuery(Db.getConn(), sql);

            iu.aggiornaElenchiFattureRefreshSelected();

        }
        return true;
    }

    /**
     * Cache keyed by hub id, each value being a list of notification maps. It also holds the fixed
     * key ultimoStatusFattura, which maps each hub id to its last mapped state. It is filled on
     * the first getStatus call and is never cleared in this class, so later calls on the same
     * instance reuse it.
     */
    private Map datiStatus;

    @Override
    public Object getStatus(String tipo_fattura, Integer id) throws Exception {
        // An invoice never sent has a blank value here, which matches no cache entry, so no rows
        // are inserted and no state is changed.
        String filename = cu.s(dbu.getObject(Db.getConn(), "select fe_upload_filename from "
                + FEUtils.getTabXml(tipo_fattura) + " where id_fattura = " + dbu.sql(id)));
        if (datiStatus == null) {

            if (login()) {

                datiStatus = new HashMap();
                Map ultimoStatusFattura = new HashMap();

                B2BReadApiV7 read = new B2BReadApiV7(new URL(url_ws_read));
                B2BReadApiPortTypeV7 rp = read.getB2BReadApiPortTypeV7();
                ListFiles lfs = new ListFiles();
                com.teamsystem.hub.b2b.read.schema.v7.Auth readAuth = new com.teamsystem.hub.b2b.read.schema.v7.Auth();
                readAuth.setAppName(appname);
                readAuth.setId(login_id);
                readAuth.setSecurityToken(login_token);

                lfs.setAuth(readAuth);

                // Only page 0 with a size of 100 is requested, so the cache holds at most the
                // documents on that page.
                Pagination p = new Pagination();
                p.setPage(0);
                p.setSize(100);

                Filter f = new Filter();
                f.setFlowType("SDI");

                lfs.setPagination(p);
                lfs.setFilter(f);

                ListFilesResponse lr = rp.listFiles(lfs);

                System.out.println("size = " + lr.getDocuments().getDocument().size());
                System.out.println("totalelems = " + lr.getPage().getTotalElements());
                System.out.println("totalpages = " + lr.getPage().getTotalPages());

                for (com.teamsystem.hub.b2b.read.schema.v7.Document doc : lr.getDocuments().getDocument()) {
                    System.out.println("pkgid:" + doc.getIdentifier().getPackageId());
                    System.out.println("batid:" + doc.getIdentifier().getBatchId());
                    System.out.println("hubid:" + doc.getIdentifier().getHubId());
                    // The hub id is the cache key and matches what inviaASdi stored in
                    // fe_upload_filename.
                    String name = doc.getIdentifier().getHubId();

                    System.out.println("id:" + doc.getMetadata().getId());
                    System.out.println("name:" + doc.getMetadata().getName());

                    // Only the first status item's value list is walked, and each entry in it
                    // becomes one notification.
                    for (int is = 0; is < doc.getStatus().getItem().get(0).getValue().getStatus().size(); is++) {
                        System.out.println(doc.getStatus().getItem().get(0).getValue().getStatus().get(is).getName()
                                + " / " + doc.getStatus().getItem().get(0).getValue().getStatus().get(is).getCode()
                                + " / " + doc.getStatus().getItem().get(0).getValue().getStatus().get(is).getExtId()
                        );
                        String tipo = doc.getStatus().getItem().get(0).getValue().getStatus().get(is).getName();
                        String code = doc.getStatus().getItem().get(0).getValue().getStatus().get(is).getCode();
                        String extId = doc.getStatus().getItem().get(0).getValue().getStatus().get(is).getExtId();
                        // The provider text joins name, code and extId, skipping blank parts. For
                        // example, name CARICATO, code C1 and a blank extId give "CARICATO / C1".
                        if (StringUtils.isNotBlank(code)) {
                            tipo += " / " + code;
                        }
                        if (StringUtils.isNotBlank(extId)) {
                            tipo += " / " + extId;
                        }

                        // Taken as milliseconds since the epoch, as Date(long) expects.
                        long ts = doc.getStatus().getItem().get(0).getValue().getStatus().get(is).getTimestamp();
                        Date dts = new Date(ts);

                        // Notifications for one hub id are numbered 1, 2, 3 in the order they are
                        // met. If one status was already stored for the id, the next one gets size
                        // 1 + 1 = 2.
                        List<Map> listPerFattura = (List) datiStatus.get(name);
                        int numeroNotifica = 0;
                        if (listPerFattura == null) {
                            listPerFattura = new ArrayList();
                            numeroNotifica = 1;
                        } else {
                            numeroNotifica = listPerFattura.size() + 1;
                        }

                        Map m = new HashMap();
                        m.put("numero_notifica", numeroNotifica);
                        m.put("name", name);
                        m.put("ts", ts);
                        m.put("dts", dts);
                        m.put("tipo", tipo);
                        listPerFattura.add(m);
                        datiStatus.put(name, listPerFattura);

                        // The checks run in order, so a rejection text wins over delivery.
                        // "IN_GESTIONE / non_recapitato" becomes scartata, and "IN_GESTIONE /
                        // consegnata" becomes consegnata. Only SCARTATO is matched ignoring case;
                        // the other prefixes are case-sensitive.
                        String stato = null;

                        // map the provider's status text to the invoice state
                        if (tipo.startsWith("CARICATO") || tipo.startsWith("REGISTRATO") || tipo.startsWith("CONTROLLATO")
                                || tipo.startsWith("VALIDATO") || tipo.startsWith("FIRMATO")) {
                            stato = STATO_INVIATA;
                        } else if (StringUtils.startsWithIgnoreCase(tipo, "SCARTATO") || (tipo.startsWith("IN_GESTIONE")
                                    && (tipo.toLowerCase().indexOf("scartat") >= 0 || tipo.toLowerCase().indexOf("rifiutato") >= 0
                                    || tipo.toLowerCase().indexOf("nessuna_risposta") >= 0
                                    || tipo.toLowerCase().indexOf("non_recapitato") >= 0)
                                )) {
                            stato = STATO_SCARTATA;
                        } else if (tipo.startsWith("IN_GESTIONE") && tipo.toLowerCase().indexOf("consegnata") >= 0){
                            stato = STATO_CONSEGNATA;
                        } else if (tipo.startsWith("IN_GESTIONE") && tipo.toLowerCase().indexOf("accettat") >= 0){
                            stato = STATO_RICEVUTA;
                        }


                        // Each later status that maps to a state overwrites the earlier one. A
                        // text that maps to nothing keeps the state of the earlier statuses.
                        if (stato != null) {
                            ultimoStatusFattura.put(name, stato);
                        }
                    }
                }

                // Stored under a fixed key in the same map as the hub ids, so a hub id equal to
                // that key would collide with it.
                datiStatus.put("ultimoStatusFattura", ultimoStatusFattura);


            } else {
                throw new Exception("Agyo : Errore in fase di login");
            }

        }
        // Builds one status row per cached notification of this invoice.
        List<Map> list = (List<Map>) datiStatus.get(filename);
        if (list != null) {
            for (Map m : list) {

                Map dati = new HashMap();
                dati.put("id_fattura", id);
                dati.put("numero_notifica", m.get("numero_notifica"));
                dati.put("ts_notifica", new Timestamp(cu.l(m.get("ts"))));
                Timestamp ts = new Timestamp(cu.l(m.get("ts")));
                dati.put("stato_provider", m.get("tipo"));
                dati.put("provider", this.getClass().getSimpleName());
                if (main.utente != null) {
                    dati.put("utente_invoicex", main.utente.getNomeUtente());
                    dati.put("utente_so", main.utente.getNomeUtente());
                }

                // Skips a notification already logged with the same invoice, timestamp and
                // provider text, so repeated calls insert each notification only once.
                String sqltest = "select id from " + FEUtils.getTabXml(tipo_fattura) + "_status"
                        + " where id_fattura = " + dbu.sql(id)
                        + " and ts_notifica = " + dbu.sql(ts)
                        + " and stato_provider = " + dbu.sql(m.get("tipo"));
                System.out.println("sqltest = " + sqltest);
                if (!dbu.containRows(Db.getConn(), sqltest)) {
                    String sql = "insert into " + FEUtils.getTabXml(tipo_fattura) + "_status set " + dbu.prepareSqlFromMap(dati);
                    // A failed insert is only printed, and the loop moves on to the next
                    // notification.
                    try {
                        dbu.tryExecQuery(Db.getConn(), sql);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        // The invoice state changes only when at least one of its statuses mapped to a state.
        Map ultimoStatusFattura = (Map) datiStatus.get("ultimoStatusFattura");
        if (ultimoStatusFattura != null) {
            if (ultimoStatusFattura.get(filename) != null) {
                String statusFattura = (String) ultimoStatusFattura.get(filename);
                aggiornaStatoFattura(tipo_fattura, id, statusFattura);
            }
        }

        // Returns true whenever no exception was thrown, whether or not the invoice was found.
        return true;

    }


    String access_token = null;

    /**
     * Reads the stored provider settings; the password is decrypted through iniFileProp before
     * use.
     */
    private boolean login() throws Exception {
        return login(
                cu.s(param.get("provider_username")),
                iniFileProp.decrypt(cu.s(param.get("provider_password"))),
                cu.s(param.get("provider_key1")),
                cu.s(param.get("provider_key2"))
        );
    }

    /**
     * Key1 is the app id and key2 is the secret. The nonce, digest and token calls must run in
     * this order because each step uses the result of the one before.
     */
    private boolean login(String username, String password, String key1, String key2) throws Exception {

        login_id = key1;
        login_secret = key2;

        // Only this exact id switches all three static URLs to the test hosts, and nothing in this
        // class switches them back.
        if (login_id.equals("YOUR_AGYO_TEST_APP_ID")) {
            url_ws_auth = "https://soap-b2b-auth-service-test.agyo.io/AuthApi_v1/AuthApi.ws?wsdl";
            url_ws_read = "https://soap-b2bapi-b2bhub-test.agyo.io/B2BReadApi_v7/B2BReadApi.ws?wsdl";
            url_ws_write = "https://soap-b2bapi-b2bhub-test.agyo.io/B2BWriteApi_v7/B2BWriteApi.ws?wsdl";
        }


        client = new AuthApiV1(new URL(url_ws_auth));

        // Prints the health reply and ignores it in every other way.
        System.out.println(client.getAuthApiPortTypeV1().health());

        GetNonce gn = new GetNonce();
        gn.setId(login_id);
        GetNonceResponse nonce = client.getAuthApiPortTypeV1().getNonce(gn);
        System.out.println("nonce = " + nonce.getNonce());

        // digest = sha256(hex(sha256(id + secret)) + nonce)
        VerifyDigest vd = new VerifyDigest();
        vd.setId(login_id);
        // The id is lowercased before the secret is appended, so id "AbC" with secret "s" hashes
        // the bytes of "abcs". MessageDigest.digest resets the object, so the same instance can be
        // reused for the second hash.
        String temp = login_id.toLowerCase() + login_secret;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String hash = Hex.toHex(digest.digest(temp.getBytes()));
        hash += nonce.getNonce();
        String hash2 = Hex.toHex(digest.digest(hash.getBytes()));
        vd.setDigest(hash2);
        VerifyDigestResponse resp = client.getAuthApiPortTypeV1().verifyDigest(vd);
        String token = resp.getToken();


        // The token is verified before it is stored, so if any call throws, login_token keeps its
        // previous value.
        VerifyToken vf = new VerifyToken();
        vf.setId(login_id);
        vf.setToken(token);
        client.getAuthApiPortTypeV1().verifyToken(vf);

        login_token = token;

        // Reached only when every service call succeeded; failures arrive as exceptions.
        return true;
    }
}
