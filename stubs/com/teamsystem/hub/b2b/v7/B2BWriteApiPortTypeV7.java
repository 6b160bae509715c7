// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.v7;

import com.teamsystem.hub.Hub;
import com.teamsystem.hub.b2b.write.schema.v7.UploadFiles;
import com.teamsystem.hub.b2b.write.schema.v7.UploadFilesResponse;

public class B2BWriteApiPortTypeV7 {

    public UploadFilesResponse uploadFiles(UploadFiles req) throws Exception {
        return Hub.uploadFiles(req);
    }
}
