/*
 * Restricts the navigation listener for views. Any-length segments, conjunctions and NOT are
 * rejected as soon as they are reached, and the built converter must have a current target. Every
 * MatchPatternException raised while building is rethrown as a malformed-pattern
 * NavigationException.
 */
package com.solnevia.navigation.impl.declarative;

import com.solnevia.NavigationException;
import com.solnevia.navigation.impl.PathMatchHandler;

public class PathMatchViewListener extends PathMatchNavigationListener {


    public PathMatchViewListener(PathMatchHandler handler) {
        super(handler);
    }

    @Override
    public void enterAlpath(PathMatchParser.AlpathContext ctx) {
        throw MatchPatternException.ANY_LENGTH_USE_IN_VIEW(ctx.getStart().getStartIndex());
    }

    @Override
    public void exitExpr(PathMatchParser.ExprContext ctx) {
        // Super is not called. Its exitExpr acts only on these two forms, which throw here, so
        // plain expressions lose nothing.
        if (ctx.Con() != null || ctx.Not() != null) {
            int index = -1;
            if (ctx.Con() != null) {
                index = ctx.Con().getSymbol().getStartIndex();
            } else {
                index = ctx.Not().getSymbol().getStartIndex();
            }
            throw MatchPatternException.SEPARATOR_USE_IN_VIEW(index);
        }
    }

    @Override
    public PathConverter getPathDetails(Class<? extends PathConverter> converterClass, String matchPattern, boolean exactLength) {
        try {
            // The target-undefined exception thrown below is caught by this same handler and
            // wrapped.
            PathConverter converter = super.getPathDetails(converterClass, matchPattern, exactLength);
            if (converter.getCurrent() == null) {
                throw MatchPatternException.TARGET_UNDEFINED_IN_VIEW(matchPattern);
            }
            return converter;
        } catch (MatchPatternException ex) {
            throw NavigationException.MALFORMED_MATCH_PATTERN(matchPattern, ex);
        }
    }
}
