/*
 * One node of a parsed match-expression tree, stored in a cache map keyed by its sub-expression
 * value. A node holds either a keyword clause between two operands (AND/OR), a keyword before or
 * after one operand (such as NOT), or no clause. With no clause it is a leaf that defers to
 * another cached node or converts its own PathContext. transform walks these links recursively and
 * merges the PathConverters it gets back into one result.
 */
package com.solnevia.navigation.impl.declarative;

import com.solnevia.navigation.impl.PathMatchHandler;

import java.util.Map;

public class ExpressionContext<T>
{
    /**
     * Where a keyword sits relative to its operands: BEGINNING before a single operand, MIDDLE
     * between two, END after a single operand.
     */
    public static enum Interval 
    {
        BEGINNING,
        MIDDLE,
        END;
    }

    /**
     * Null for a plain leaf; transform checks it to choose between clause handling and cache or
     * PathContext lookup.
     */
    private Clause clause = null;
    private T subexpr1 = null;
    private T subexpr2 = null;
    private PathContext context = null;

    public ExpressionContext(T singleExpr)
    {
        subexpr1 = singleExpr;
    }

    /**
     * Two-operand form: the keyword named by separator, found at index, sits between the operands,
     * so the clause is MIDDLE and isBranched returns true.
     */
    public ExpressionContext(T initExpr, T subexpr, String separator, int index)
    {
        subexpr1 = initExpr;
        subexpr2 = subexpr;
        clause = new Clause(separator, index, Interval.MIDDLE);
    }

    /**
     * One-operand form: before picks BEGINNING (keyword precedes the operand) over END.
     */
    public ExpressionContext(T subexpr, String separator, int index, boolean before)
    {
        subexpr1 = subexpr;
        clause = new Clause(separator, index, before ? Interval.BEGINNING : Interval.END);
    }

    public boolean isBranched()
    {
        return clause != null && clause.isSeparator();
    }

    // Holds the path context if it is the root of the tree
    public void addPathContext(PathContext pathContext)
    {
        context = pathContext;
    }

    public PathContext getPathContext()
    {
        return context;
    }

    // Recursively converts this expression (and its sub-expressions found in the cache) into a path converter
    public PathConverter transform(Map<T,ExpressionContext<T>> cache, PathMatchHandler handler, PathContextManager contextManager, 
                                   boolean matchReversal, boolean childNext, boolean negateMatch) throws MatchPatternException
    {
        PathConverter current = null;

        if (clause != null)
        {
            if (clause.isSeparator())
            {
                // Both operands must already be cache keys; otherwise an exception naming both
                // keys is thrown.
                if (cache.containsKey(subexpr1) && cache.containsKey(subexpr2))
                {
                    try
                    {
                        PathConverter sub1 = cache.get(subexpr1).transform(cache, handler, contextManager, 
                                                                           matchReversal, true, negateMatch);
                        // The second operand's converter becomes the result and the first is
                        // appended after it, with the keyword's predicate-language operator as separator.
                        current = cache.get(subexpr2).transform(cache, handler, contextManager, matchReversal, true, negateMatch);
                        // Any keyword other than AND or && gives the OR operator, so OR and ||
                        // both end up here.
                        current.append(sub1, clause.getName().equals("AND") || clause.getName().equals("&&") ? PathMatchHandler.PQL_AND : PathMatchHandler.PQL_OR);
                    }
                    catch (MatchPatternException mpe)
                    {
                        // A leaf with neither a cached subtree nor a PathContext fails with a
                        // message beginning "Unidentified path context"; here that means one side
                        // of the keyword has no path expression, so it is rethrown naming the
                        // keyword and its index.
                        String msg = mpe.getMessage();
                        if (msg != null && msg.startsWith("Unidentified path context"))
                            throw MatchPatternException.MISSING_BRANCH_IN_COMBINATION(clause.getName(), clause.getIndex());
                        else throw mpe;
                    }
                }
                else throw new MatchPatternException("Unable to find conjunction keys [" + subexpr1 +
                                                     " OR " + subexpr2 + "] in the expression tree.");
            }
            else if (clause.isBefore())
            {
                // NOT sets negateMatch before recursing so every descendant sees the flag, and the
                // finished converter is then negated as a whole; other BEGINNING keywords pass
                // straight through.
                if (clause.getName().equals("NOT"))
                    negateMatch = true;
                current = cache.get(subexpr1).transform(cache, handler, contextManager, matchReversal, true, negateMatch);
                if (clause.getName().equals("NOT"))
                    current.negate();
            }
            else
            {
                // END clauses pass through to their single subexpression.
                current = cache.get(subexpr1).transform(cache, handler, contextManager, matchReversal, true, negateMatch);
            }
        }
        else
        {
            // A leaf whose value is itself a cache key forwards the caller's childNext unchanged,
            // while the clause branches above always pass true.
            if (cache.containsKey(subexpr1))
                current = cache.get(subexpr1).transform(cache, handler, contextManager, matchReversal, childNext, negateMatch);
            else
            {
                // Only at the end of the chain is the PathContext converted; if none was attached
                // the error below is raised.
                if (getPathContext() != null)
                    current = getPathContext().convertPathPattern(handler, contextManager, matchReversal, childNext, negateMatch);
                else throw MatchPatternException.PARSING_ERROR("Unidentified path context [" + subexpr1 + "] for given path expression.", null);
            }
        }

        return current;
    }


    /**
     * Keyword text, its index in the pattern and its interval. The one-argument constructor leaves
     * the interval null, so such a clause is neither before nor a separator and transform handles
     * it like END.
     */
    class Clause
    {
        private String name;
        private int index;
        private Interval interval;

        public Clause(String name)
        {
            this.name = name;
            index = 0;
            interval = null;
        }

        public Clause(String simpleReference, int index, Interval interval)
        {
            this.name = simpleReference;
            this.index = index;
            this.interval = interval;
        }

        public String getName()
        {
            return name;
        }

        public int getIndex()
        {
            return index;
        }

        public boolean isBefore()
        {
            return interval == Interval.BEGINNING;
        }

        public boolean isSeparator()
        {
            return interval == Interval.MIDDLE;
        }
    }
}
