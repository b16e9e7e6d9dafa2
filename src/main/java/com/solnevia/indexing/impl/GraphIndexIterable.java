/*
 * Lazily runs one predicate query for a class over every container listed for the class's group,
 * yielding matches container by container. The constructor takes the predicate's first field,
 * lists the containers and prefetches the first match. checkNext then moves on to the next
 * container that has a match, first making sure that container's index on the first field is
 * consistent. The returned iterator shares this cursor state, so each call to iterator() continues
 * the same walk instead of starting over.
 */
package com.solnevia.indexing.impl;

import com.solnevia.Element;
import com.solnevia.impl.SolneVia;
import com.solnevia.indexing.IndexException;
import com.solnevia.indexing.IndexIterable;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Session;
import com.objy.db.app.ooContObj;

import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class GraphIndexIterable<T extends Element> implements IndexIterable<T>
{
    private String _className;
    private String _predicate;
    /**
     * True while _nextObject holds a prefetched element that next() has not yet returned.
     */
    private boolean _hasNextInternal = false;
    private Iterator<ooContObj> _contItr;
    private List<ooContObj> _indexedContainers;
    private T _nextObject;
    private ooContObj _currentContainer;
    private Iterator<?> _objItr;
    private String _firstField;
    private String _groupName;
    private SessionIndexData sessionIndexData;
    private Session currentSession;

    public GraphIndexIterable(String className, String predicate, Session session) throws IndexException
    {
        _className = className;
        _predicate = predicate;
        _groupName = GraphIndexImpl.getGroupName(_className);
        currentSession = session;
        sessionIndexData = SolneVia.getSessionData(session).getSessionIndexData();

        // Splits on runs of characters that cannot appear in an identifier, so for the predicate
        // age > 30 the first token is age. Only that field is checked for an index.
        Scanner scan = new Scanner(predicate).useDelimiter("[^a-zA-Z0-9_$]+");
        if (scan.hasNext())
        {
            _firstField = scan.next();
            _indexedContainers = IndexAdmin.getIndexableContainersForGroup(_groupName);
            _contItr = _indexedContainers.iterator();
            checkNext();
        }
        else
        {
            _firstField = "NULL";
            // A predicate with no identifier characters at all is rejected before any container is
            // scanned.
            throw new IndexException("Could not understand first field of the predicate.");
        }
    }

    private void checkNext()
    {
        while (_contItr.hasNext())
        {
            _currentContainer = _contItr.next();

            String indexName = GraphIndexRecord.getIndexNameForContainer(_className, _firstField,
                    _groupName, _currentContainer.getOid().getStoreString());
            // check if sessionIndexData has record of this index-class combination, if not then check consistency.
            if( _firstField != "NULL" && currentSession.getOpenMode() != 1 )
            {
                // The check is skipped when the session's open mode is 1. Index names already in
                // the session's set are not checked again, but names found consistent are never
                // added to that set.
                if (!sessionIndexData.getConsistentGraphIndexes().contains(indexName))
                {
                    if (!_currentContainer.indexConsistent(indexName))
                    {
                        try
                        {
                            GraphIndexImpl.addIndex(_className, _firstField, _groupName, _currentContainer);
                            // Only a successful rebuild records the name. After a
                            // LockNotGrantedException, the rebuild is tried again on a later pass.
                            sessionIndexData.getConsistentGraphIndexes().add(indexName);
                        }
                        catch(LockNotGrantedException lnge)
                        {
                            // index could not be rebuilt; scan the container anyway
                        }
                    }
                }
            }
            // The scan runs whether or not the index was made consistent. If this container has no
            // match, the loop moves on, and once the containers run out _hasNextInternal stays
            // false.
            _objItr = _currentContainer.scan(_className, _predicate);
            if (_objItr.hasNext())
            {
                _hasNextInternal = true;
                _nextObject = (T) _objItr.next();
                break;
            }

        }
    }

    @Override
    public Iterator<T> iterator()
    {
        return new Iterator<T>()
        {

            @Override
            public boolean hasNext()
            {
                return _hasNextInternal;
            }

            @Override
            public T next()
            {
                // Returns the prefetched element and prefetches the following one: first from the
                // current container, then through checkNext from later containers.
                T value = _nextObject;
                // if more objects are on the current iterator then use that
                if (_objItr.hasNext())
                {
                    _hasNextInternal = true;
                    _nextObject = (T)_objItr.next();
                }
                else
                {
                    _hasNextInternal = false;
                    checkNext();
                }
                return value;
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public void close()
    {

    }

}
