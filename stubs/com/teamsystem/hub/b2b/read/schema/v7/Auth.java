// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.read.schema.v7;

/**
 * The same credentials as the write API's.
 */
public class Auth extends com.teamsystem.hub.b2b.write.schema.v7.Auth {
}
