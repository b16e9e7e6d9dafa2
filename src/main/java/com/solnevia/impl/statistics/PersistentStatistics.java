package com.solnevia.impl.statistics;

import com.objy.db.app.ooObj;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistable class to hold statistics information for the store.
 * 
 */
public class PersistentStatistics extends ooObj
{
    /**
     * Trace output in updateForTransaction is built only when trace logging is enabled.
     */
    static final Logger logger = LoggerFactory.getLogger(PersistentStatistics.class);
    
    /**
     * Persisted fields; the store's element count is always _vertexCount plus _edgeCount.
     */
    long _createdDate = 0;
    long _lastUpdate = 0;
    long _transactionCount = 0;
    long _avgTransactionSize = 0;
    long _vertexCount = 0;
    long _edgeCount = 0;
    String _createdHost = null;

    
    /**
     * Initialization constructor to be used for an empty instance.
     * @return The new instance.
     */
    public static PersistentStatistics initialiseNew()
    {
        PersistentStatistics newP = new PersistentStatistics();
        
        newP._createdDate = System.currentTimeMillis();
        newP._lastUpdate = newP._createdDate;
        try
        {
            newP._createdHost = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            newP._createdHost = "unknown";
        }
        
        return newP;
    }
    
    
    /**
     * Empty constructor required for persistence.
     */
    protected PersistentStatistics()
    {
        // Required for persistence.
    }
    
    /**
     * Get the total number of elements in the store.
     * <p>
     * Only valid if persistence is turned on for statistics. This is used to enforce element limits
     * in a 'licensed' system.
     * @return The total number of nodes.
     */
    public long getElementCount()
    {
        // The fields are fetched first so the sum reflects the stored state, not stale local
        // values.
        fetch();
        return _vertexCount + _edgeCount;
    }
    
    /**
     * Update the objectivity object with the changes noted in a single transaction.
     * @param txStats
     */
    public void updateForTransaction(TransactionStatistics txStats)
    {
        // Marked modified before the fields change, so the updates below are written with the
        // object.
        markModified();
        
        _vertexCount += txStats.getVertexDelta();
        _edgeCount += txStats.getEdgeDelta();
        _transactionCount++;
        // Guards the division; the count was just incremented, so it is zero only if it wrapped.
        // For example, 300 elements after 3 transactions gives 100.
        if (_transactionCount != 0)
        {
            _avgTransactionSize = (_vertexCount + _edgeCount) / _transactionCount;
        }
        _lastUpdate = System.currentTimeMillis();
        
        if (logger.isTraceEnabled())
        {
            logger.trace("Committed stats - V:" + txStats.getVertexDelta()
                                             + " E:" + txStats.getEdgeDelta()
                                             + " T:" + txStats.getTotalDelta());
            logger.trace("New stats totals - V:" + _vertexCount
                                                 + " E:" + _edgeCount
                                                 + " T:" +  (_vertexCount + _edgeCount));
        }
    }
    
    
}
