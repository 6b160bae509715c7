// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.auth.schema.v1;

public class GetNonceResponse {

    private String nonce;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
