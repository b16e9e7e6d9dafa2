/*
 * Wraps a persistence-library query over instances of a named class, optionally filtered by a
 * predicate, behind the Query interface. Every public operation except the getters first checks
 * that close() has not cleared the underlying query, then delegates to it and rethrows any failure
 * as a QueryException. getSingleResult routes results through a lazily created inner handler that
 * holds one object, which is read back and then cleared. Typed setters bind named variables on the
 * same underlying query.
 */
package com.solnevia.impl;

import com.solnevia.Element;
import com.solnevia.Query;
import com.solnevia.QueryException;
import com.objy.db.app.Session;
import com.objy.db.internal.QueryResultHandler;
import com.objy.pm.ooId;

import java.sql.Date;
import java.util.Iterator;

public class QueryImpl<T extends Element> implements Query<T> 
{
    private final String      _className, _predicate;
    /**
     * Non-null from construction until close() sets it to null; checkQuery treats null as the
     * closed state.
     */
    private com.objy.db.internal.Query _query;

    /**
     * Created on the first getSingleResult call and reused afterwards; stays null if that method
     * is never called, which close and isClosed both allow for.
     */
    private QueryImpl<T>.SingleResultHandler _handler = null;
    
    protected QueryImpl(String className, String predicate)
    {
        _className = className;
        _predicate = predicate;
        // A null, empty or whitespace-only predicate, e.g. "  ", builds a class-only query over
        // every instance, yet getPredicate still returns the raw string as given.
        if (_predicate == null || _predicate.trim().isEmpty()) 
        {
            _query = new com.objy.db.internal.Query(_className);
        } 
        else 
        {
            _query = new com.objy.db.internal.Query(_className, _predicate);
        }
    }
    
    @Override
    public String getPredicate() { return _predicate; }

    @Override
    public String getClassName() { return _className; }


    /**
     * Once close() has run, calls fail here with the closed exception instead of reaching a null
     * query.
     */
    private void checkQuery() throws QueryException
    {
        if (_query == null)
        {
            throw QueryException.QUERY_CLOSED_EXCEPTION();
        }
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.solnevia.Query#execute()
     */
    @Override
    public Iterator<T> execute()
    {
        // Checked before the try, so a closed query throws the closed exception itself rather than
        // an execution exception.
        checkQuery();

        Iterator<T>  result = null;
        try
        {
            // Delegates with a fixed cap of 65535 results; an exception thrown by execute(int) is
            // caught below and wrapped again as an execution exception.
            result = execute(65535);
        } 
        catch (Exception e)
        {
            throw QueryException.EXECUTION_EXCEPTION(e);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solnevia.Query#execute(int)
     */
    @Override
    public Iterator<T> execute(int maxToReturn)
    {
        checkQuery();

        Iterator<T> result = null;
        
        try
        {
            // The unchecked cast assumes the underlying iterator yields objects of type T; a
            // mismatch surfaces only as a ClassCastException when the caller reads an element.
            result = (Iterator<T>) _query.execute(maxToReturn);
        } 
        catch (Exception e)
        {
            throw QueryException.EXECUTION_EXCEPTION(e);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solnevia.Query#getCount()
     */
    @Override
    public int getCount()
    {
        checkQuery();

        try
        {
            return _query.getCount();
        } 
        catch (Exception e)
        {
            throw QueryException.EXECUTION_EXCEPTION(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solnevia.Query#getCount(int)
     */
    @Override
    public int getCount(int maxCount)
    {
        checkQuery();

        try
        {
            return _query.getCount(maxCount);
        } 
        catch (Exception e)
        {
            throw QueryException.EXECUTION_EXCEPTION(e);
        }
    }

    
    private SingleResultHandler getQueryHandler()
    {
        if (_handler == null)
        {
            _handler = new SingleResultHandler();
        }
        
        return _handler;
    }

    
    /* 
     * (non-Javadoc)
     * @see com.solnevia.Query#getSingleResult()
     */
    @Override
    public T getSingleResult()
    {
        checkQuery();
        
        T result = null;
        
        try
        {
            // The handler is shared by every call on this query, so its stored element has to be
            // cleared after reading it.
            SingleResultHandler myHandler = getQueryHandler();
            
            // The handler's onQueryResult fills in the element; if nothing is delivered it stays
            // null and null is returned.
            _query.execute(myHandler);
            result = myHandler.getResult();
            
            // Clearing keeps this call's result from being returned by a later call that finds no
            // match.
            myHandler.clearResult();
        }
        catch (Exception e)
        {
            throw QueryException.EXECUTION_EXCEPTION(e);
        }
        
        return result;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.solnevia.Query#setBooleanVarValue(java.lang.String,
     * boolean)
     */
    @Override
    public void setBooleanVarValue(String name, boolean value)
    {
        checkQuery();

        try
        {
            // A failure is rethrown with both the variable name and the attempted value, so the
            // caller can tell which binding failed.
            _query.setBoolVarValue(name, value);
        } catch (Exception e)
        {
            throw QueryException.VARIABLE_SETUP_EXCEPTION(name, value, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solnevia.Query#setStringVarValue(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void setStringVarValue(String name, String value)
    {
        checkQuery();

        try
        {
            _query.setStringVarValue(name, value);
        } catch (Exception e)
        {
            throw QueryException.VARIABLE_SETUP_EXCEPTION(name, value, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solnevia.Query#setIntVarValue(java.lang.String,
     * long)
     */
    @Override
    public void setIntVarValue(String name, long value)
    {
        checkQuery();

        try
        {
            _query.setIntVarValue(name, value);
        } catch (Exception e)
        {
            throw QueryException.VARIABLE_SETUP_EXCEPTION(name, value, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solnevia.Query#setFloatVarValue(java.lang.String,
     * float)
     */
    @Override
    public void setFloatVarValue(String name, float value)
    {
        checkQuery();

        try
        {
            _query.setFloatVarValue(name, value);
        } catch (Exception e)
        {
            throw QueryException.VARIABLE_SETUP_EXCEPTION(name, value, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solnevia.Query#setDateVarValue(java.lang.String,
     * java.sql.Date)
     */
    @Override
    public void setDateVarValue(String name, Date value)
    {
        checkQuery();

        try
        {
            _query.setDateVarValue(name, value);
        } catch (Exception e)
        {
            throw QueryException.VARIABLE_SETUP_EXCEPTION(name, value, e);
        }
    }

    
    
    
    /**
     * A non-static inner class so it shares the enclosing T; each delivered result overwrites
     * element, so when several arrive the last one is kept.
     */
    private class SingleResultHandler extends QueryResultHandler
    {
        T element = null;
        
        public boolean onQueryResult(long number, String className, ooId id)
        {
            // Resolves the delivered id to an object through the current thread's session, so a
            // session must be current while the query runs; the cast to T is unchecked.
            element = (T) Session.getCurrent().getFD().objectFrom(id);

            return false;
        }

        
        public T getResult()
        {
            return element;
        }
        
        
        public void clearResult()
        {
            element = null;
        }
    }



    @Override
    public void close()
    {
        // The handler is closed only if getSingleResult ever created it.
        if (_handler != null) _handler.close();
        _query = null;
    }

    
    @Override
    public boolean isClosed()
    {
        // Reports closed only when the query is cleared and, if a handler was created, that
        // handler also reports closed.
        if (_handler != null) return _handler.isClosed() && _query == null;
        
        return _query == null;
    }
}
