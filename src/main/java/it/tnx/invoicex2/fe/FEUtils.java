/*
 * Maps an invoice tipo to its table names. The XML table's name is always the header table's name
 * plus _xmlpa, e.g. test_fatt_xmlpa for "V".
 */
package it.tnx.invoicex2.fe;

public class FEUtils {

    /**
     * The headers' table: "V" the sales invoices, any other tipo the purchase invoices.
     */
    public static String getTabTestate(String tipo) {
        return "V".equals(tipo) ? "test_fatt" : "test_fatt_acquisto";
    }

    /**
     * The table of the invoices' XML files and their sending data.
     */
    public static String getTabXml(String tipo) {
        return getTabTestate(tipo) + "_xmlpa";
    }
}
