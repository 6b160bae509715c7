/*
 * Runs either a purchase-invoice import or a sales invoice's sending from the command line,
 * against the database that Db connects to. The first argument picks the mode. "import" wraps each
 * later path into a FatturaSdi, using the path as key and the file's UTF-8 text, then hands the
 * list to riceviDaSdiImporta and prints the outcome. Any other value takes an id and a file, sends
 * the file as tipo "V", asks for its status, and prints the description of the fe_stato then
 * stored in test_fatt.
 */
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.FileUtils;
import it.tnx.invoicex2.fe.Sdi;
import it.tnx.invoicex2.fe.impl.AgyoSdi;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The caller's part, and no more. It connects through Db (its settings), and the logged-in user
 * is whoever runs it.
 *   import FILE...  imports received FatturaPA files as purchase invoices
 *   send ID FILE    sends sales invoice ID's file through Agyo and reads its state back
 */
public class Esempio {

    public static void main(String[] args) throws Exception {
        // The operating-system account name becomes the logged-in user before either path runs.
        main.utente = new main.Utente(System.getProperty("user.name"));
        if (args[0].equals("import")) {
            List<Sdi.FatturaSdi> fatture = new ArrayList();
            for (int i = 1; i < args.length; i++) {
                Sdi.FatturaSdi f = new Sdi.FatturaSdi();
                f.key = args[i];
                f.xml = FileUtils.readContent(new File(args[i]));
                fatture.add(f);
            }
            // Nothing here sets padre_frame, so getPadreFrame gives null and the import's dialogs
            // open without a parent window.
            Sdi.EsitoImportDaSdi esito = Sdi.getNew().riceviDaSdiImporta(fatture, main.getPadreFrame());
            System.out.println("esito " + esito.esito + ": ricevute " + esito.fatture_ricevute + ", importate " + esito.fatture_importate);
        } else {
            Integer id = Integer.valueOf(args[1]);
            AgyoSdi agyo = new AgyoSdi();
            agyo.inviaASdi(args[2], "V", id);
            // The status is asked for right after sending, and fe_stato is read only once that
            // call returns.
            agyo.getStatus("V", id);
            PreparedStatement ps = Db.getConn().prepareStatement("select fe_stato from test_fatt where id = ?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            System.out.println("stato della fattura " + id + ": " + Sdi.getDescrizioneStato(rs.getString(1)));
        }
        // the dialogs' windows keep Swing alive
        System.exit(0);
    }
}
