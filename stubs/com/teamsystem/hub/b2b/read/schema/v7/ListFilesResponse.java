// Stand-in for a class of the Agyo hub's client, made from its WSDL, which is not to be had: only
// the members that AgyoSdi calls. The calls go to the stand-in hub, com.teamsystem.hub.Hub.
package com.teamsystem.hub.b2b.read.schema.v7;

import java.util.List;

public class ListFilesResponse {

    private final Documents documents;
    private final Page page;

    public ListFilesResponse(List<Document> documents, long totalElements, int totalPages) {
        this.documents = new Documents(documents);
        this.page = new Page(totalElements, totalPages);
    }

    public Documents getDocuments() {
        return documents;
    }

    public Page getPage() {
        return page;
    }

    public static class Documents {

        private final List<Document> document;

        Documents(List<Document> document) {
            this.document = document;
        }

        public List<Document> getDocument() {
            return document;
        }
    }

    public static class Page {

        private final long totalElements;
        private final int totalPages;

        Page(long totalElements, int totalPages) {
            this.totalElements = totalElements;
            this.totalPages = totalPages;
        }

        public long getTotalElements() {
            return totalElements;
        }

        public int getTotalPages() {
            return totalPages;
        }
    }
}
