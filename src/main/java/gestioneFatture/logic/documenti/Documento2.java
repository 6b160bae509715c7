/*
 * Recomputes a document's totals from its header map and row maps, looking up each VAT code's rate
 * in codici_iva. calcolaTotali must run before any getter, because every total stays 0 until it
 * does. It fills the public pre-discount totals and the private totals the getters return. Each
 * partial sum is rounded to cents, so the totals add up the same way the rounded figures do.
 */
package gestioneFatture.logic.documenti;

import it.tnx.Db;
import it.tnx.commons.cu;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The totals of a stored document, from its header and rows as read from the database.
 */
public class Documento2 {

    /**
     * Header fields read: sconto1, sconto2, sconto3, totale_ritenuta and totaleRivalsa.
     */
    private final Map testa;
    private final List<Map> righe;

    /**
     * Before the header's discounts.
     */
    public double totaleImponibilePreSconto;
    public double totaleIvatoPreSconto;

    private double totaleImponibile;
    private double totaleIva;
    private double totale;
    private double totale_ritenuta;
    private double totale_rivalsa;
    private double totale_da_pagare;

    public Documento2(Map testa, List<Map> righe) {
        this.testa = testa;
        this.righe = righe;
    }

    /**
     * A row's taxable amount is quantita x prezzo less its sconto1 then sconto2 (a negative
     * discount is a markup), in cents. The rows are summed by VAT code, the header's sconto1..3
     * apply in cascade to each sum, and each code's VAT comes from its percentuale.
     */
    public void calcolaTotali() throws Exception {
        // LinkedHashMap keeps the VAT codes in the order the rows first use them, and a row
        // without iva is summed under the code "". Example: quantita 2, prezzo 50 and sconto1 10
        // give 90.00.
        Map<String, Double> imponibili = new LinkedHashMap();
        for (Map r : righe) {
            double imp = cents(cu.d0e(r.get("quantita")) * cu.d0e(r.get("prezzo"))
                    * (1 - cu.d0e(r.get("sconto1")) / 100) * (1 - cu.d0e(r.get("sconto2")) / 100));
            imponibili.merge(cu.s(r.get("iva")), imp, Double::sum);
        }
        // The combined header factor: with only sconto1 at 5 it is 0.95, and a negative discount
        // makes it above 1.
        double sconti = (1 - cu.d0e(testa.get("sconto1")) / 100) * (1 - cu.d0e(testa.get("sconto2")) / 100)
                * (1 - cu.d0e(testa.get("sconto3")) / 100);

        totaleImponibilePreSconto = totaleIvatoPreSconto = totaleImponibile = totaleIva = 0;
        try (PreparedStatement ps = Db.getConn().prepareStatement("select percentuale from codici_iva where codice = ?")) {
            for (Map.Entry<String, Double> e : imponibili.entrySet()) {
                ps.setString(1, e.getKey());
                // A code absent from codici_iva counts as 0% VAT instead of failing.
                double perc = 0;
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        perc = rs.getDouble(1);
                    }
                }
                double pre = cents(e.getValue());
                // Continuing the example at 22%: imponibile is 85.50 and VAT 18.81, while
                // totaleIvatoPreSconto is 90 + 19.80 = 109.80.
                double imponibile = cents(pre * sconti);
                totaleImponibilePreSconto = cents(totaleImponibilePreSconto + pre);
                totaleIvatoPreSconto = cents(totaleIvatoPreSconto + pre + cents(pre * perc / 100));
                totaleImponibile = cents(totaleImponibile + imponibile);
                totaleIva = cents(totaleIva + cents(imponibile * perc / 100));
            }
        }
        // With the example's single code, totale is 85.50 + 18.81 = 104.31.
        totale = cents(totaleImponibile + totaleIva);
        // the withholding and the pension fund are what the header holds
        totale_ritenuta = cu.d0e(testa.get("totale_ritenuta"));
        totale_rivalsa = cu.d0e(testa.get("totaleRivalsa"));
        // Only the withholding is subtracted; with none, totale_da_pagare equals totale.
        totale_da_pagare = cents(totale - totale_ritenuta);
    }

    /**
     * BigDecimal.valueOf works from the double's shortest decimal text, so 2.675 rounds half-up to
     * 2.68 and not to 2.67.
     */
    private static double cents(double d) {
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public double getTotale() {
        return totale;
    }

    public double getTotaleImponibile() {
        return totaleImponibile;
    }

    public double getTotaleIva() {
        return totaleIva;
    }

    public double getTotale_da_pagare() {
        return totale_da_pagare;
    }

    /**
     * No advance is stored, so what is left to pay is all that is to pay.
     */
    public double getTotale_da_pagare_finale() {
        return totale_da_pagare;
    }

    public double getTotale_ritenuta() {
        return totale_ritenuta;
    }

    public double getTotale_rivalsa() {
        return totale_rivalsa;
    }
}
