// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.write.schema.v7;

import javax.activation.DataHandler;

public class File {

    private String name;
    private DataHandler content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataHandler getContent() {
        return content;
    }

    public void setContent(DataHandler content) {
        this.content = content;
    }
}
