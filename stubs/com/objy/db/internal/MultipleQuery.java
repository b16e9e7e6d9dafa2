// Stand-in for the host object-database API: a batch of queries run together; each result names its query's position.
package com.objy.db.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.objy.db.app.ooObj;

/**
 * Queries added with addQuery are kept with the variable bindings they had when added, so one Query
 * can be rebound and added again. execute reports each match of the n-th added query as
 * (n, class name, object id). Queries of the same class and "field == $var" predicate are answered
 * together in one pass over the extent.
 */
public class MultipleQuery
{
    private final List<Query.Bound> queries = new ArrayList<Query.Bound>();

    public void addQuery(Query query)
    {
        queries.add(query.snapshot());
    }

    public void clear()
    {
        queries.clear();
    }

    /**
     * Runs the added queries, reporting until the handler returns false or limit results have been
     * reported in all (0 or less: no limit). The flag is accepted and has no effect here.
     */
    public void execute(final QueryResultHandler handler, boolean flag, final int limit)
    {
        // Group the batchable queries: same class, same predicate text, "field == $var".
        Map<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < queries.size(); i++)
        {
            Query.Bound bound = queries.get(i);
            String key = String.valueOf(i);
            if (bound.predicate != null && bound.predicate.equalityField() != null
                && Query.Predicate.hashable(Query.Predicate.hashKey(bound.predicate.equalityValue(bound.variables))))
                key = "=" + bound.className + "\u0000" + bound.predicateText;
            List<Integer> members = groups.get(key);
            if (members == null)
            {
                members = new ArrayList<Integer>();
                groups.put(key, members);
            }
            members.add(Integer.valueOf(i));
        }

        final int[] reported = new int[1];
        for (Map.Entry<String, List<Integer>> group : groups.entrySet())
        {
            List<Integer> members = group.getValue();
            boolean go;
            if (group.getKey().startsWith("="))
                go = runBatched(members, handler, limit, reported);
            else
                go = runSingle(members.get(0).intValue(), handler, limit, reported);
            if (!go)
                return;
        }
    }

    private boolean runSingle(final int number, final QueryResultHandler handler, final int limit, final int[] reported)
    {
        final boolean[] go = { true };
        queries.get(number).scan(0, new Query.Visitor()
        {
            public boolean visit(ooObj object)
            {
                go[0] = report(handler, number, object, limit, reported);
                return go[0];
            }
        });
        return go[0];
    }

    private boolean runBatched(List<Integer> members, QueryResultHandler handler, int limit, int[] reported)
    {
        Query.Bound first = queries.get(members.get(0).intValue());
        String field = first.predicate.equalityField();
        Map<Object, List<Integer>> byValue = new HashMap<Object, List<Integer>>();
        for (Integer number : members)
        {
            Query.Bound bound = queries.get(number.intValue());
            Object key = Query.Predicate.hashKey(bound.predicate.equalityValue(bound.variables));
            List<Integer> numbers = byValue.get(key);
            if (numbers == null)
            {
                numbers = new ArrayList<Integer>();
                byValue.put(key, numbers);
            }
            numbers.add(number);
        }
        for (ooObj object : first.extent())
        {
            if (!Query.Predicate.refresh(object))
                continue;
            List<Integer> numbers = byValue.get(Query.Predicate.hashKey(Query.Predicate.readField(object, field)));
            if (numbers == null)
                continue;
            for (Integer number : numbers)
            {
                if (!report(handler, number.intValue(), object, limit, reported))
                    return false;
            }
        }
        return true;
    }

    private static boolean report(QueryResultHandler handler, int number, ooObj object, int limit, int[] reported)
    {
        reported[0]++;
        if (!handler.onQueryResult(number, object.getClass().getName(), Query.pmOid(object.getOid())))
            return false;
        return limit <= 0 || reported[0] < limit;
    }
}
