package com.solnevia.impl.statistics;

/**
 * Simple class to hold changes made in a single transaction.
 * <p>
 * At the end of a transaction, the counts are noted here and submitted to the StatisticsManager
 * for later consolidation into the database.
 */
public class TransactionStatistics
{
    /**
     * Plain counters with no synchronization; the deltas below may be negative.
     */
    private long _addVertexCount = 0;
    private long _removeVertexCount = 0;
    private long _addEdgeCount = 0;
    private long _removeEdgeCount = 0;
   
    
    /**
     * Initialize the transaction statistics holder to be clear.
     */
    public TransactionStatistics()
    {
    }
    
    
    /**
     * Note an added vertex
     */
    public void addVertex()
    {
        _addVertexCount += 1;
    }
    
    
    /**
     * Note a removed vertex
     */
    public void removeVertex()
    {
        _removeVertexCount += 1;
    }
    
    
    /**
     * Note an added edge
     */
    public void addEdge()
    {
        _addEdgeCount += 1;
    }
    
    
    /**
     * Note a removed edge
     */
    public void removeEdge()
    {
        _removeEdgeCount += 1;
    }
    
    
    /**
     * Get the transaction delta for vertices.
     */
    public long getVertexDelta()
    {
        // Example: 3 vertices added and 5 removed gives -2.
        return _addVertexCount - _removeVertexCount;
    }
    
    
    /**
     * Get the transaction delta for edges.
     */
    public long getEdgeDelta()
    {
        return _addEdgeCount - _removeEdgeCount;
    }
    
    
    /**
     * Get the total delta for this transaction.
     */
    public long getTotalDelta()
    {
        return getVertexDelta() + getEdgeDelta();
    }

    public boolean hasDelta()
    {
        // True even when the deltas cancel. One vertex added and one edge removed gives a total of
        // 0 but still has a delta.
        return (getVertexDelta() != 0 || getEdgeDelta() != 0) ? true : false;
    }
}
