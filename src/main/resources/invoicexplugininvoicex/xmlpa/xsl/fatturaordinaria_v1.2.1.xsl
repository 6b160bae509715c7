<?xml version="1.0" encoding="UTF-8"?>
<!-- A FatturaPA file as a plain HTML page: the two parties, then each body's lines and total. The
     root may carry any prefix; the elements below it have none. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>

    <xsl:template match="/*">
        <html>
            <body>
                <xsl:apply-templates select="FatturaElettronicaHeader"/>
                <xsl:for-each select="FatturaElettronicaBody">
                    <xsl:variable name="doc" select="DatiGenerali/DatiGeneraliDocumento"/>
                    <h2><xsl:value-of select="concat($doc/TipoDocumento, ' n. ', $doc/Numero, ' del ', $doc/Data)"/></h2>
                    <table border="1">
                        <tr><th>Descrizione</th><th>Quantit&#224;</th><th>Prezzo</th><th>Totale</th><th>IVA %</th></tr>
                        <xsl:for-each select="DatiBeniServizi/DettaglioLinee">
                            <tr>
                                <td><xsl:value-of select="Descrizione"/></td>
                                <td><xsl:value-of select="Quantita"/></td>
                                <td><xsl:value-of select="PrezzoUnitario"/></td>
                                <td><xsl:value-of select="PrezzoTotale"/></td>
                                <td><xsl:value-of select="concat(AliquotaIVA, ' ', Natura)"/></td>
                            </tr>
                        </xsl:for-each>
                    </table>
                    <p>Totale documento: <xsl:value-of select="concat($doc/ImportoTotaleDocumento, ' ', $doc/Divisa)"/></p>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="FatturaElettronicaHeader">
        <h3>Cedente / prestatore</h3>
        <xsl:apply-templates select="CedentePrestatore"/>
        <h3>Cessionario / committente</h3>
        <xsl:apply-templates select="CessionarioCommittente"/>
    </xsl:template>

    <xsl:template match="CedentePrestatore | CessionarioCommittente">
        <xsl:variable name="a" select="DatiAnagrafici"/>
        <p>
            <xsl:value-of select="concat($a/Anagrafica/Denominazione, $a/Anagrafica/Cognome, ' ', $a/Anagrafica/Nome)"/><br/>
            <xsl:value-of select="concat('P.IVA ', $a/IdFiscaleIVA/IdPaese, $a/IdFiscaleIVA/IdCodice, ' C.F. ', $a/CodiceFiscale)"/><br/>
            <xsl:value-of select="concat(Sede/Indirizzo, ', ', Sede/CAP, ' ', Sede/Comune, ' (', Sede/Provincia, ') ', Sede/Nazione)"/>
        </p>
    </xsl:template>
</xsl:stylesheet>
