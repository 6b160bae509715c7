// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.auth.v1;

import java.net.URL;

/**
 * The stand-in hub runs in this JVM: the URL is taken as it is given and not called.
 */
public class AuthApiV1 {

    public AuthApiV1(URL wsdl) {
    }

    public AuthApiPortTypeV1 getAuthApiPortTypeV1() {
        return new AuthApiPortTypeV1();
    }
}
