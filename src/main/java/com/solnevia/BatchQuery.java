package com.solnevia;

import java.util.Map;

/**
 * Interface for the BatchQuery implementation. A BatchQuery
 * allows for a conjunction query to be executed on multiple
 * similar queries at the same time.
 */
public interface BatchQuery<S, T extends BaseVertex>
{
    /**
     * Adds the input query to this batch. Each query represents a
     * separate query to be aggregated into the batch.
     * 
     * @param queryinput the input to add as a query to the batch
     */
    void addQuery(S queryinput);

    /**
     * Execute the batch query aggregating the query results
     * for each element specified through addQuery(S queryinput).
     * 
     * @return the map of results mapped to their input
     */
    Map<S, T> execute();

    /**
     * Returns the batch to its original state
     * allowing it to be reused for an additional batch query.
     */
    void clear();
}
