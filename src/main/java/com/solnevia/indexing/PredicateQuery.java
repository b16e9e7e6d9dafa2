package com.solnevia.indexing;

/**
 * Represents a predicate query.
 * 
 */
public class PredicateQuery {

    /**
     * Held verbatim and handed to the query engine unchanged; nothing here parses or checks it,
     * and null is accepted.
     */
    private String queryString;

    /**
     * Constructs a PredicateQuery that queries a specific field in the type.
     * @param queryString The query string.
     */
    public PredicateQuery(String queryString) {
        setQueryString(queryString);
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }
}
