/*
 * Stores an edge at once in the current transaction and links it to its two endpoints through the
 * native binding. The connector overload reduces both endpoints to their connection ids and
 * delegates to the id overload. That overload locks the endpoints' edge arrays, persists the edge,
 * and then connects it using its security mask, encoded kind and storage option. Database errors
 * are logged at debug level and rethrown as the matching StorageException.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.util.ObjectivityContext;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.ObjectNotFoundException;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.iapp.FetchErrorInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectEdgePlacer implements EdgePlacer
{
    private static final Logger logger = LoggerFactory.getLogger(DirectEdgePlacer.class);
    private ObjectivityContext _objyContext = null;
    
    public DirectEdgePlacer(ObjectivityContext context)
    {
        _objyContext = context;
    }

    @Override
    public void placeEdge(ObjectivityEdge edge, ObjectivityConnector origin, 
        ObjectivityConnector terminus, short securityMask, EdgeKind kind, 
        EdgeStorageOption storageOption, PlacementConditions conditions) throws StorageException
    {
        long originOid = origin.getPersistor().connectionId();
        long terminusOid = terminus.getPersistor().connectionId();
        
        placeEdge(edge, originOid, terminusOid, securityMask, kind, storageOption, conditions);                    
    }

    @Override
    public void placeEdge(ObjectivityEdge edge, long originOid, long terminusOid, 
        short securityMask, EdgeKind kind, EdgeStorageOption storageOption, 
        PlacementConditions conditions) throws StorageException
    {
        try
        {
            // Locking comes first, so a lock conflict or deadlock here is thrown before the edge
            // is persisted.
            _objyContext.getNativeBinding().lockEdgeArrays(originOid, terminusOid);

            // Without conditions the edge is persisted through the overload that takes none.
            if(conditions == null)
            {                    
                edge.persist();
            }
            else
            {
                edge.persist(conditions);
            }

            // Runs after persist and reads the edge's connection id from its persistor at that
            // point. The storage option is passed as its enum ordinal, so reordering
            // EdgeStorageOption constants changes the value passed.
            _objyContext.getNativeBinding().connectEdge(originOid, terminusOid, 
                edge.getPersistor().connectionId(), securityMask, 
                (short)ObjectivityUtilities.encodeEdgeKind(kind), 
                storageOption.ordinal());
        } 
        catch(DeadlockException de)
        {
            logger.debug("Deadlock occurred in StoreEdge - {}", de.getOID());
            throw StorageException.TRANSACTION_DEADLOCK(de);
        } 
        catch(LockNotGrantedException lnge)
        {
            logger.debug("Lock not granted occurred in StoreEdge - {}", lnge.getOID());
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(lnge);
        }
        catch(ObjectAlreadyPersistentException ape)
        {
            logger.debug("Already persistent occurred in StoreEdge - {}", ape.getMessage());
            throw StorageException.ELEMENT_ALREADY_PERSISTENT(ape);
        }
        catch(FetchCompletedWithErrors fce)
        {
            logger.debug("FetchCompletedWithErrors occurred in StoreEdge - {}", fce.getMessage());
            // Each individual fetch error is logged before the combined exception is rethrown.
            for(Object err : fce.errors())
            {
                logger.debug("Fetch error - {}", ((FetchErrorInfo)err).getErrorMessage());
            }
            throw StorageException.FETCH_ERROR(fce);
        }
        catch(ObjectNotFoundException e)
        {
            logger.debug("ObjectNotFoundException occurred in StoreEdge - {}", e.getMessage());
            // Tries to name the missing endpoint first; if both endpoints can be found, the
            // general transaction error below is thrown instead.
            checkEndpoints(_objyContext.getSession(), originOid, terminusOid);
            throw StorageException.TRANSACTION_GENERAL(e);
        }
        catch(Exception e)
        {
            logger.debug("General exception in StoreEdge - {}", e.getMessage());
            throw StorageException.TRANSACTION_GENERAL(e);
        }        
    }
    
    /**
     * The origin is checked before the terminus, so when both are missing the origin error is the
     * one reported.
     */
    private void checkEndpoints(Session session, long originOid, long terminusOid)
    {
        ooId originId = ObjectivityUtilities.getOidFromLong(originOid);
        
        if(!ObjectivityUtilities.canFindObject(session, originId))
        {
            throw StorageException.INVALID_ORIGIN_ENDPOINT_EXCEPTION(originId);                    
        }

        ooId terminusId = ObjectivityUtilities.getOidFromLong(terminusOid);
        
        if(!ObjectivityUtilities.canFindObject(session, terminusId))
        {
            throw StorageException.INVALID_TARGET_ENDPOINT_EXCEPTION(terminusId);                    
        }        
    }    
}
