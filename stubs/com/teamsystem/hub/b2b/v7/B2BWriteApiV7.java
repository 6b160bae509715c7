// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.v7;

import java.net.URL;

/**
 * The stand-in hub runs in this JVM: the URL is taken as it is given and not called.
 */
public class B2BWriteApiV7 {

    public B2BWriteApiV7(URL wsdl) {
    }

    public B2BWriteApiPortTypeV7 getB2BWriteApiPortTypeV7() {
        return new B2BWriteApiPortTypeV7();
    }
}
