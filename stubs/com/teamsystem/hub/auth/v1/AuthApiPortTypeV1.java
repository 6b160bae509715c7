// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.auth.v1;

import com.teamsystem.hub.Hub;
import com.teamsystem.hub.auth.schema.v1.GetNonce;
import com.teamsystem.hub.auth.schema.v1.GetNonceResponse;
import com.teamsystem.hub.auth.schema.v1.VerifyDigest;
import com.teamsystem.hub.auth.schema.v1.VerifyDigestResponse;
import com.teamsystem.hub.auth.schema.v1.VerifyToken;

public class AuthApiPortTypeV1 {

    /**
     * Always answers UP without calling anything, where the generated port of the real client
     * sends the request to the remote service and returns its answer.
     */
    public String health() {
        return "UP";
    }

    public GetNonceResponse getNonce(GetNonce req) {
        GetNonceResponse resp = new GetNonceResponse();
        resp.setNonce(Hub.getNonce(req.getId()));
        return resp;
    }

    public VerifyDigestResponse verifyDigest(VerifyDigest req) {
        VerifyDigestResponse resp = new VerifyDigestResponse();
        resp.setToken(Hub.verifyDigest(req.getId(), req.getDigest()));
        return resp;
    }

    public void verifyToken(VerifyToken req) {
        Hub.verifyToken(req.getId(), req.getToken());
    }
}
