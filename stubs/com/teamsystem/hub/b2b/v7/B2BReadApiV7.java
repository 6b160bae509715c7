// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.v7;

import java.net.URL;

/**
 * The stand-in hub runs in this JVM: the URL is taken as it is given and not called.
 */
public class B2BReadApiV7 {

    public B2BReadApiV7(URL wsdl) {
    }

    public B2BReadApiPortTypeV7 getB2BReadApiPortTypeV7() {
        return new B2BReadApiPortTypeV7();
    }
}
