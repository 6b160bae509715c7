// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.read.schema.v7;

import java.util.Collections;
import java.util.List;

/**
 * A document on the hub: its identifier, its metadata and its states, oldest first.
 */
public class Document {

    private final Identifier identifier;
    private final Metadata metadata;
    private final Status status;

    public Document(Identifier identifier, Metadata metadata, List<State> stati) {
        this.identifier = identifier;
        this.metadata = metadata;
        this.status = new Status(stati);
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

    public static class Identifier {

        private final String packageId;
        private final String batchId;
        private final String hubId;

        public Identifier(String packageId, String batchId, String hubId) {
            this.packageId = packageId;
            this.batchId = batchId;
            this.hubId = hubId;
        }

        public String getPackageId() {
            return packageId;
        }

        public String getBatchId() {
            return batchId;
        }

        public String getHubId() {
            return hubId;
        }
    }

    public static class Metadata {

        private final String id;
        private final String name;

        public Metadata(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The states as a map of one entry.
     */
    public static class Status {

        private final List<Item> item;

        Status(List<State> stati) {
            // Collections.singletonList makes getItem() a list that cannot be changed. The list
            // getter of a JAXB-generated class returns a live list that accepts additions.
            this.item = Collections.singletonList(new Item(new Value(stati)));
        }

        public List<Item> getItem() {
            return item;
        }
    }

    public static class Item {

        private final Value value;

        Item(Value value) {
            this.value = value;
        }

        public Value getValue() {
            return value;
        }
    }

    public static class Value {

        private final List<State> status;

        Value(List<State> status) {
            this.status = status;
        }

        public List<State> getStatus() {
            return status;
        }
    }

    public static class State {

        private final String name;
        private final String code;
        private final String extId;
        private final long timestamp;

        public State(String name, String code, String extId, long timestamp) {
            this.name = name;
            this.code = code;
            this.extId = extId;
            this.timestamp = timestamp;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String getExtId() {
            return extId;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
