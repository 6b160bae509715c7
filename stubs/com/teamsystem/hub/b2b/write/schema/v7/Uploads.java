// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.write.schema.v7;

import java.util.ArrayList;
import java.util.List;

public class Uploads {

    private final List<Upload> upload = new ArrayList();

    public List<Upload> getUpload() {
        return upload;
    }
}
