/*
 * Immutable pair of the company's partita IVA and codice fiscale, filled by main.Attivazione from
 * dati_azienda.
 */
package it.tnx.invoicex.data;

/**
 * The company's tax identifiers.
 */
public class DatiAzienda {

    private final String partita_iva;
    private final String codice_fiscale;

    public DatiAzienda(String partita_iva, String codice_fiscale) {
        this.partita_iva = partita_iva;
        this.codice_fiscale = codice_fiscale;
    }

    public String getPartita_iva() {
        return partita_iva;
    }

    public String getCodice_fiscale() {
        return codice_fiscale;
    }
}
