// Stand-in for the Agyo B2B hub, which is not to be had: it runs in this JVM, and every call of
// the stand-in client classes beside it goes through it.
package com.teamsystem.hub;

import com.teamsystem.hub.b2b.read.schema.v7.Document;
import com.teamsystem.hub.b2b.read.schema.v7.Document.State;
import com.teamsystem.hub.b2b.read.schema.v7.ListFiles;
import com.teamsystem.hub.b2b.read.schema.v7.ListFilesResponse;
import com.teamsystem.hub.b2b.write.schema.v7.Auth;
import com.teamsystem.hub.b2b.write.schema.v7.File;
import com.teamsystem.hub.b2b.write.schema.v7.Upload;
import com.teamsystem.hub.b2b.write.schema.v7.UploadFiles;
import com.teamsystem.hub.b2b.write.schema.v7.UploadFilesResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Sign-in: the one technical user is given by the system properties agyo.hub.id and
 * agyo.hub.secret. A nonce is asked for an id; the digest is sha256 hex of (sha256 hex of (id in
 * lower case + secret) + nonce); a right digest gets a token. Document exchange: uploads are kept
 * with their sender, recipient, transmitter and flow, checked (CARICATO, then VALIDATO for a
 * FatturaElettronica and SCARTATO for anything else) and listed back with their states. What is
 * refused throws, as a SOAP fault would.
 */
public class Hub {

    private static class Voce {

        Document doc;
        String flowType;
        String senderId;
        String recipientId;
        String transmitterId;
        byte[] content;
        List<State> stati = new ArrayList();
    }

    private static final List<Voce> documenti = new ArrayList();
    private static final Map<String, String> nonces = new HashMap();
    private static final Map<String, String> tokens = new HashMap();

    public static synchronized String getNonce(String id) {
        String nonce = UUID.randomUUID().toString();
        nonces.put(id, nonce);
        return nonce;
    }

    /**
     * Each nonce serves one digest.
     */
    public static synchronized String verifyDigest(String id, String digest) {
        String nonce = nonces.remove(id);
        String utente = System.getProperty("agyo.hub.id");
        String secret = System.getProperty("agyo.hub.secret");
        if (utente == null || secret == null || !utente.equals(id) || nonce == null
                || !sha256(sha256(id.toLowerCase() + secret) + nonce).equals(digest)) {
            throw new RuntimeException("Autenticazione rifiutata per " + id);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return token;
    }

    public static synchronized void verifyToken(String id, String token) {
        if (token == null || id == null || !id.equals(tokens.get(token))) {
            throw new RuntimeException("Token non valido per " + id);
        }
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized UploadFilesResponse uploadFiles(UploadFiles req) throws Exception {
        Auth a = req.getAuth();
        verifyToken(a.getId(), a.getSecurityToken());
        UploadFilesResponse resp = new UploadFilesResponse();
        String packageId = UUID.randomUUID().toString();
        for (Upload u : req.getUploads().getUpload()) {
            String batchId = UUID.randomUUID().toString();
            for (File f : u.getFiles().getFile()) {
                Voce v = new Voce();
                v.flowType = u.getFlow().getType();
                v.senderId = u.getSenderId();
                v.recipientId = u.getRecipientId();
                v.transmitterId = req.getTransmitterId();
                try (InputStream in = f.getContent().getInputStream()) {
                    v.content = in.readAllBytes();
                }
                String hubId = UUID.randomUUID().toString();
                // v.stati is handed over, not copied, so a Document already returned by
                // uploadFiles or listFiles also shows states added later by aggiungiStato. A
                // response read from a remote hub holds only the states it had when it was sent.
                v.doc = new Document(new Document.Identifier(packageId, batchId, hubId),
                        new Document.Metadata(String.valueOf(documenti.size() + 1), f.getName()), v.stati);
                documenti.add(v);

                v.stati.add(new State("CARICATO", null, null, System.currentTimeMillis()));
                String root = root(v.content);
                boolean fattura = root.equals("FatturaElettronica");
                String stato = fattura ? "VALIDATO" : "SCARTATO";
                v.stati.add(new State(stato, null, null, System.currentTimeMillis()));
                resp.getDocuments().getDocument().add(new UploadFilesResponse.Document(v.doc.getIdentifier(), v.doc.getMetadata(),
                        new UploadFilesResponse.Status(stato, fattura ? "Fattura elettronica" : "Il file non contiene una FatturaElettronica (" + root + ")"),
                        v.senderId, v.recipientId, v.transmitterId));
            }
        }
        return resp;
    }

    /**
     * The root element's name without its prefix, "" when the file is not XML.
     */
    private static String root(byte[] content) {
        try {
            String root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content)).getDocumentElement().getNodeName();
            return root.substring(root.indexOf(':') + 1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The documents of the flow type asked for (all without a filter), oldest first, one page.
     */
    public static synchronized ListFilesResponse listFiles(ListFiles req) {
        Auth a = req.getAuth();
        verifyToken(a.getId(), a.getSecurityToken());
        List<Document> list = new ArrayList();
        for (Voce v : documenti) {
            if (req.getFilter() == null || req.getFilter().getFlowType() == null || req.getFilter().getFlowType().equals(v.flowType)) {
                list.add(v.doc);
            }
        }
        int size = req.getPagination().getSize();
        int from = Math.min(req.getPagination().getPage() * size, list.size());
        return new ListFilesResponse(new ArrayList(list.subList(from, Math.min(from + size, list.size()))),
                list.size(), (list.size() + size - 1) / size);
    }

    /**
     * A later state, as SDI gives it (delivered, accepted, refused...); SDI is not here, so only
     * tests call this.
     */
    public static synchronized void aggiungiStato(String hubId, String name, String code, String extId) {
        for (Voce v : documenti) {
            if (v.doc.getIdentifier().getHubId().equals(hubId)) {
                v.stati.add(new State(name, code, extId, System.currentTimeMillis()));
                return;
            }
        }
        throw new IllegalArgumentException("hubId sconosciuto: " + hubId);
    }
}
