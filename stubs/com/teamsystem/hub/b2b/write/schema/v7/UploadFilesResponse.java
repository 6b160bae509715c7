// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.write.schema.v7;

import com.teamsystem.hub.b2b.read.schema.v7.Document.Identifier;
import com.teamsystem.hub.b2b.read.schema.v7.Document.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents that an upload made, each with its current state.
 */
public class UploadFilesResponse {

    private final Documents documents = new Documents();

    public Documents getDocuments() {
        return documents;
    }

    public static class Documents {

        private final List<Document> document = new ArrayList();

        public List<Document> getDocument() {
            return document;
        }
    }

    public static class Document {

        private final Identifier identifier;
        private final Metadata metadata;
        private final Status status;
        private final String senderId;
        private final String recipientId;
        private final String transmitterId;

        public Document(Identifier identifier, Metadata metadata, Status status, String senderId, String recipientId, String transmitterId) {
            this.identifier = identifier;
            this.metadata = metadata;
            this.status = status;
            this.senderId = senderId;
            this.recipientId = recipientId;
            this.transmitterId = transmitterId;
        }

        public Identifier getIdentifier() {
            return identifier;
        }

        public Metadata getMetadata() {
            return metadata;
        }

        public Status getStatus() {
            return status;
        }

        public String getSenderId() {
            return senderId;
        }

        public String getRecipientId() {
            return recipientId;
        }

        public String getTransmitterId() {
            return transmitterId;
        }
    }

    public static class Status {

        private final String name;
        private final String description;

        public Status(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
