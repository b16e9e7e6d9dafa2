/*
 * Gathers the type matches of one path segment and an optional '...' position, then passes them to
 * PathMatchHandler.parseMatches with flags chosen from that position. Matches are added with
 * addMatchType and the interval with setUnknownLength before ExpressionContext calls
 * convertPathPattern. clear empties the match list but keeps the length count and interval.
 */
package com.solnevia.navigation.impl.declarative;

import com.solnevia.navigation.impl.PathMatchHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the type matches of a single path segment, along with an optional unknown length ("...") interval, and
 * converts them into a {@link PathConverter}.
 */
public class PathContext
{
    /**
     * Enum constants are shared, so setUnknownLength copies the index into the PathContext.
     */
    public static enum UNKNOWN
    {
        BEGINNING,
        MIDDLE,
        END;

        /**
         * Stays -1 until setIndex is called.
         */
        private int index = -1;

        public void setIndex(int index)
        {
            this.index = index;
        }

        public int getIndex()
        {
            return index;
        }
    }

    private boolean hasUnknownLength = false;
    private UNKNOWN unknownInterval;
    private int unknownIndex = -1;
    private int length = 0;
    private List<TypeMatch> matches = new ArrayList<TypeMatch>();


    /**
     * Sets the 'Unknown Length' flag for this {@link PathContext} for the given interval ("...")
     * 
     * @param interval
    **/
    public void setUnknownLength(UNKNOWN interval)
    {
        hasUnknownLength = true;
        unknownInterval = interval;
        unknownIndex = interval.getIndex();
    }

    /**
     * length counts only edge (non-vertex) matches, so vertex-edge-vertex gives length 1.
     */
    public void addMatchType(TypeMatch match)
    {
        if (!match.isVertex())
            length++;
        matches.add(match);
    }

    public PathConverter convertPathPattern(PathMatchHandler pathHandler, PathContextManager contextManager, 
                                            boolean matchReversal, boolean childNext, boolean negateMatch)
    {
        if (hasUnknownLength)
        {
            boolean atBeginning = unknownInterval.ordinal() == UNKNOWN.BEGINNING.ordinal();
            boolean inMiddle = unknownInterval.ordinal() == UNKNOWN.MIDDLE.ordinal();
            boolean atEnd = unknownInterval.ordinal() == UNKNOWN.END.ordinal();

            // When '...' is present, the context manager first rejects unsupported position
            // combinations, and shouldSkipLastInterval decides whether only a partial converter is
            // built.
            contextManager.verifyUnknownInterval(atBeginning, inMiddle, atEnd);
            boolean useLength = contextManager.shouldSkipLastInterval();

            if (inMiddle)
            {
                List<TypeMatch> leftMatches = new ArrayList<TypeMatch>();
                List<TypeMatch> rightMatches = new ArrayList<TypeMatch>();
                // Matches are split at the '...' index: those before it go left, those at or after
                // it go right.
                for (TypeMatch match : matches)
                {
                    if (match.getIndex() < unknownIndex)
                        leftMatches.add(match);
                    else rightMatches.add(match);
                }

                PathConverter left = pathHandler.parseMatches(leftMatches, length, true, true, childNext, false, contextManager);
                if (useLength)
                {
                    // When skipping, only the left side is converted, and it is marked incomplete.
                    left.markAsIncomplete();
                    return left;
                }

                PathConverter right = pathHandler.parseMatches(rightMatches, length, true, false, childNext, false, contextManager);
                // Otherwise both sides are converted and the left is appended to the right with "
                // && ".
                right.append(left, " && ");
                return right;
            }
            else
            {
                // A leading '...' with no matches returns null, so no converter is produced.
                if (atBeginning && matches.isEmpty())
                    return null;

                // Not in the middle and not at the end means at the beginning; when skipping, an
                // empty converter from the manager, marked incomplete, is returned.
                if (useLength && !atEnd)
                {
                    PathConverter result = contextManager.createConverter(0, false, matchReversal);
                    result.markAsIncomplete();
                    return result;
                }

                // The fourth argument is atEnd here, but negateMatch in the call below when there
                // is no '...'.
                return pathHandler.parseMatches(matches, length, true, atEnd, childNext, matchReversal, contextManager);
            }
        }
        return pathHandler.parseMatches(matches, length, false, negateMatch, childNext, matchReversal, contextManager);
    }

    public void clear()
    {
        if (!matches.isEmpty())
            matches.clear();
    }
}
