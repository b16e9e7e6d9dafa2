// Stand-in for the host object-database API: the persistent comparator of a sorted persistent collection.
package com.objy.db.util;

import java.util.Comparator;

import com.objy.db.app.ooObj;

public abstract class ooCompare extends ooObj implements Comparator
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    /** The default order: by object id, so that distinct objects never compare equal. */
    public int compare(Object first, Object second) { throw new UnsupportedOperationException(ISSUE); }

    /** The number of ints setComparisonArrayFromObject writes per key. */
    public abstract int comparisonArraySize();

    /** Writes the key's comparison ints into comparisonArray. */
    public abstract void setComparisonArrayFromObject(Object key, int[] comparisonArray);
}
