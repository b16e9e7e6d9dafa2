// Stand-in for the host object-database API: a persistent comparator that orders the elements of a sorted
// persistent collection; by default, by object id.
package com.objy.db.util;

import java.util.Comparator;

import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;

public abstract class ooCompare extends ooObj implements Comparator
{
    /** Orders persistent objects by their ids. */
    public int compare(Object first, Object second)
    {
        long a = ooFDObj.idOf(first);
        long b = ooFDObj.idOf(second);
        return a < b ? -1 : a > b ? 1 : 0;
    }

    /** The size of the key array used by the host's own sorting. */
    public abstract int comparisonArraySize();

    /** Fills the key array used by the host's own sorting. */
    public abstract void setComparisonArrayFromObject(Object key, int[] comparisonArray);
}
