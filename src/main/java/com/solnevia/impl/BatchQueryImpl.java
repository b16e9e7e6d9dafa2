/*
 * Looks up vertices of one class by primary-key value in a single batch, returning a map from each
 * key to the vertex found. The constructor registers the class and builds one query whose
 * predicate compares the primary field with a variable, and each addQuery binds that variable,
 * adds the query to the batch and appends a VertexCandidate to _results in the same order. execute
 * runs the batch with this object as result handler, and onQueryResult uses the reported count as
 * the position in _results to attach the vertex. Keys with no match map to null, and clear empties
 * the batch for reuse.
 */
package com.solnevia.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.primitives.Primitives;
import com.solnevia.BaseVertex;
import com.solnevia.BatchQuery;
import com.solnevia.QueryException;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.TaskUtils;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;
import com.objy.db.internal.MultipleQuery;
import com.objy.db.internal.Query;
import com.objy.db.internal.QueryResultHandler;
import com.objy.pm.ooId;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * The BatchQueryImpl class provides an implementation of the BatchQuery
 * interface by using Objectivity/DB queries internally.
 *
 */
public class BatchQueryImpl<S, T extends BaseVertex> extends QueryResultHandler implements BatchQuery<S, T>
{
    /**
     * Variable names used in the predicate; string keys bind the first and integer or long keys
     * bind the second.
     */
    private static final String PRIMARY_STRING_KEY_VARIABLE_NAME = "A";
    private static final String PRIMARY_INT_KEY_VARIABLE_NAME = "B";

    private Query _query;
    private MultipleQuery _multipleQuery = null;
    private ArrayList<VertexCandidate> _results = null;
    private ooFDObj fd;

    protected BatchQueryImpl(Class<? extends BaseVertex> clazz, String primaryFieldName)
    {
        if (clazz != null && !Strings.isNullOrEmpty(primaryFieldName))
        {
            try
            {
                String className = clazz.getName();
                registerClass(className);

                Field primaryField = TaskUtils.getFieldForName(clazz, primaryFieldName);
                // For a String field named "name" this yields "name == $A:string"; an int or long
                // field named "id" yields "id == $B:int".
                String predicateString = getPredicateForPrimaryField(primaryFieldName, primaryField);

                _query = new Query(className, predicateString);
                _multipleQuery = new MultipleQuery();
                _results = new ArrayList<>();
            }
            catch (Exception e)
            {
                throw QueryException.INIT_EXCEPTION(e);
            }
        } 
        else
        {
            throw new QueryException("Class and primary field name are required parameters and cannot be null or empty.");
        }
    }

    private String getPredicateForPrimaryField(String primaryFieldName, Field primaryField)
    {
        String predicateString;
        // Wrapping turns a primitive int or long field into Integer or Long, so primitive and
        // boxed fields take the same branch.
        Class<?> primaryFieldType = Primitives.wrap(primaryField.getType());
        if (primaryFieldType.isAssignableFrom(String.class))
        {
            predicateString = String.format("%s == $%s:%s", primaryFieldName, PRIMARY_STRING_KEY_VARIABLE_NAME, "string");
        } else if (primaryFieldType.isAssignableFrom(Integer.class) || primaryFieldType.isAssignableFrom(Long.class))
        {
            predicateString = String.format("%s == $%s:%s", primaryFieldName, PRIMARY_INT_KEY_VARIABLE_NAME, "int");
        } else
        {
            throw new IllegalArgumentException("Invalid type for primary field [" + primaryFieldName +
                    "]. It is of type [" + primaryField.getType().getSimpleName() +
                    "], but should be of type String, Integer, or Long.");
        }
        return predicateString;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addQuery(S value)
    {
        if (value instanceof String)
        {
            _query.setStringVarValue(PRIMARY_STRING_KEY_VARIABLE_NAME, (String) value);
        } else if (value instanceof Integer)
        {
            _query.setIntVarValue(PRIMARY_INT_KEY_VARIABLE_NAME, ((Integer) value).intValue());
        } else
        {
            // Values that are neither String nor Integer are cast to Long here.
            _query.setIntVarValue(PRIMARY_INT_KEY_VARIABLE_NAME, (Long) value);
        }

        // The batch and _results grow together, so position n in _results belongs to the nth added
        // query, which onQueryResult relies on.
        _multipleQuery.addQuery(_query);
        _results.add(new VertexCandidate(value));
    }

    @Override
    public Map<S, T> execute()
    {
        Map<S, T> resultsMap = Maps.newHashMap();

        if (!_results.isEmpty())
        {
            // This object is passed as handler so each hit reaches onQueryResult before the map is
            // built below.
            _multipleQuery.execute(this, true, 65535);

            for (VertexCandidate vc : _results)
            {
                // A key added twice ends as one map entry, holding the vertex of its last
                // candidate.
                resultsMap.put(vc.getValue(), vc.getVertex());
            }
        }

        return resultsMap;
    }

    @Override
    public void clear()
    {
        if (_results != null)
        {
            _results.clear();
            // A fresh MultipleQuery keeps queries added before the clear out of the next execute.
            _multipleQuery = new MultipleQuery();
        }
    }

    @Override
    public void finalize()
    {
        this.clear();
    }

    @Override
    public boolean onQueryResult(long count, String dbName, ooId oid)
    {
        _results.get((int) count).setVertex((T) getFD().objectFrom(oid));
        return true; // false will stop evaluation
    }

    /**
     * The federated database of the current session is fetched once on first use and reused after
     * that.
     */
    public ooFDObj getFD()
    {
        if (fd == null)
        {
            fd = Session.getCurrent().getFD();
        }

        return fd;
    }

    /**
     * Pairs a requested key with its vertex, which stays null unless a query result is delivered
     * for it.
     */
    class VertexCandidate
    {
        S value;
        T vertex;

        public VertexCandidate(S value)
        {
            this.value = value;
            this.vertex = null;
        }

        public void setVertex(T vertex)
        {
            this.vertex = vertex;
        }

        public S getValue()
        {
            return value;
        }

        public T getVertex()
        {
            return vertex;
        }
    }

    private void registerClass(final String className)
    {
        Connection.current().registerClass(className);
    }

}
