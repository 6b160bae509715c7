// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.v7;

import com.teamsystem.hub.Hub;
import com.teamsystem.hub.b2b.read.schema.v7.ListFiles;
import com.teamsystem.hub.b2b.read.schema.v7.ListFilesResponse;

public class B2BReadApiPortTypeV7 {

    public ListFilesResponse listFiles(ListFiles req) {
        return Hub.listFiles(req);
    }
}
