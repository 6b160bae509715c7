<?xml version="1.0" encoding="UTF-8"?>
<!-- The same page as fatturaordinaria_v1.2.1.xsl, with the two parties side by side. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="fatturaordinaria_v1.2.1.xsl"/>

    <xsl:template match="FatturaElettronicaHeader">
        <table width="100%">
            <tr><th align="left">Cedente / prestatore</th><th align="left">Cessionario / committente</th></tr>
            <tr>
                <td><xsl:apply-templates select="CedentePrestatore"/></td>
                <td><xsl:apply-templates select="CessionarioCommittente"/></td>
            </tr>
        </table>
    </xsl:template>
</xsl:stylesheet>
