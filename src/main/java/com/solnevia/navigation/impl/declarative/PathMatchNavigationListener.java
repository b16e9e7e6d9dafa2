/*
 * Walks a path-match parse tree and records its structure in expressionTree, a map keyed by each
 * rule context's toString text, where an entry's parent key is its own key minus the first
 * element. Enter callbacks create placeholder entries. Exit callbacks replace expression entries
 * with conjunction or NOT nodes and attach vertex, edge and any-length details to PathContexts.
 * After the walk, getPathDetails transforms the tree from the MATCH_KEY root into a PathConverter,
 * and clear resets the map and NOT tracking so the listener can walk another tree.
 */
package com.solnevia.navigation.impl.declarative;

import com.solnevia.NavigationException;
import com.solnevia.navigation.impl.PathMatchHandler;

import java.util.HashMap;
import java.util.Map;

import org.antlr.v4.runtime.tree.TerminalNode;

public class PathMatchNavigationListener extends PathMatchParserBaseListener {
    private PathMatchHandler handler;
    /**
     * An entry is created on first request and later children never overwrite it, except that
     * exitExpr replaces an expression's entry with its conjunction or NOT node.
     */
    private Map<String, ExpressionContext<String>> expressionTree;
    private static final String MATCH_KEY = "[-1]";

    private enum TYPE {
        Vertex, Edge;
    };

    private int notIndex = -1; // Start index of the last NOT keyword seen.


    public PathMatchNavigationListener(PathMatchHandler handler) {
        this.handler = handler;
        expressionTree = new HashMap<>();
    }

    @Override
    public void enterExpr(PathMatchParser.ExprContext ctx) {
        // A key with no space holds a single element, so this expression sits directly under the
        // root and is stored under MATCH_KEY, the entry getPathDetails starts from.
        if (ctx.toString().indexOf(" ") > -1) {
            getOrCreateExpressionContext(ctx.toString());
        } else {
            getOrCreateExpressionContext(ctx.toString(), MATCH_KEY);
        }
    }

    @Override
    public void exitExpr(PathMatchParser.ExprContext ctx) {
        String child = ctx.toString();
        if (ctx.Con() != null) {
            TerminalNode op = ctx.Con();
            String left = ctx.expr(0).toString();
            String right = ctx.expr(1).toString();
            ExpressionContext<String> exCtx = new ExpressionContext<String>(left, right, op.getText(), op.getSymbol().getStartIndex());
            expressionTree.put(child, exCtx);
        } else if (ctx.Not() != null) {
            // NOTs exit innermost first, so a NOT that starts earlier in the text than the last
            // one seen encloses it. With nested NOTs at 0 and 4, the one at 4 exits first and the
            // one at 0 then throws.
            int notIndex = ctx.Not().getSymbol().getStartIndex();
            if (this.notIndex != -1) {
                if (notIndex < this.notIndex) throw MatchPatternException.NOT_KEYWORD_ALREADY_USED(notIndex, this.notIndex);
            }
            this.notIndex = notIndex;
            String left = ctx.expr(0).toString();
            ExpressionContext<String> exCtx = new ExpressionContext<String>(left, "NOT", notIndex, true);
            expressionTree.put(child, exCtx);
        }
    }

    @Override
    public void enterPath(PathMatchParser.PathContext ctx) {
        getOrCreateExpressionContext(ctx.toString());
    }

    @Override
    public void enterAlpath(PathMatchParser.AlpathContext ctx) {
        getOrCreateExpressionContext(ctx.toString());
    }

    /**
     * Drops the first element of the key: "[12 34 5]" gives "[34 5]".
     */
    private String getParentPathFromChild(String child) {
        return "[" + child.substring(child.indexOf(" ") + 1);
    }

    /**
     * Keyed by the parent. If the parent already has an entry, that entry is returned unchanged
     * and the child is not recorded.
     */
    private ExpressionContext<String> getOrCreateExpressionContext(String child, String parent) {
        ExpressionContext<String> context = expressionTree.get(parent);
        if (context == null) {
            expressionTree.put(parent, new ExpressionContext<String>(child));
            context = expressionTree.get(parent);
        }
        return context;
    }

    private ExpressionContext<String> getOrCreateExpressionContext(String child) {
        return getOrCreateExpressionContext(child, getParentPathFromChild(child));
    }

    @Override
    public void exitVertex(PathMatchParser.VertexContext ctx) {
        // The path context is attached to the entry two levels above the vertex: parent is one
        // level up, and the single-argument lookup keys it by its own parent.
        String parent = getParentPathFromChild(ctx.toString());
        ExpressionContext<String> pathCtx = getOrCreateExpressionContext(parent);
        PathContext pathContext = getOrCreatePathContext(pathCtx);

        parseBoxed(pathContext, TYPE.Vertex, ctx.getStart().getStartIndex(), (PathMatchParser.BoxedContext) ctx.getChild(0).getPayload());
    }

    @Override
    public void exitEdge(PathMatchParser.EdgeContext ctx) {
        String parent = getParentPathFromChild(ctx.toString());
        ExpressionContext<String> pathCtx = getOrCreateExpressionContext(parent);
        PathContext pathContext = getOrCreatePathContext(pathCtx);
        // With more than two children the boxed type sits at child 1. Otherwise the edge carries
        // no type and becomes an unknown-type edge match with no predicate.
        if (ctx.getChildCount() > 2) {
            parseBoxed(pathContext, TYPE.Edge, ctx.getStart().getStartIndex(), (PathMatchParser.BoxedContext) ctx.getChild(1).getPayload());
        } else {
            pathContext.addMatchType(new TypeMatch(ctx.getStart().getStartIndex(), PathMatchHandler.UNKNOWN_TYPE, null, false));
        }
    }

    @Override
    public void exitAlpath(PathMatchParser.AlpathContext ctx) {
        // Uses the entry under the alpath's own key, not its parent's. With two children there is
        // one "..." plus one element, and the side the "..." is on tells whether the unknown
        // length begins or ends the path. Any other shape is a middle gap. The index comes from
        // the first ANYLENGTH token.
        PathContext pathContext = getOrCreatePathContext(expressionTree.get(ctx.toString()));
        TerminalNode anyLength = ctx.ANYLENGTH(0);
        PathContext.UNKNOWN identifier;
        if (ctx.getChildCount() == 2) {
            if (ctx.getChild(0).getText().equals("...")) {
                identifier = PathContext.UNKNOWN.BEGINNING;
            } else {
                identifier = PathContext.UNKNOWN.END;
            }
        } else {
            identifier = PathContext.UNKNOWN.MIDDLE;
        }
        identifier.setIndex(anyLength.getSymbol().getStartIndex());
        pathContext.setUnknownLength(identifier);
    }

    /**
     * An empty box yields an unknown-type match of the given kind. Each separator pairs with the
     * type after it, so "A|B|C" has two separators and gives A with alternates B and C.
     */
    private void parseBoxed(PathContext context, TYPE type, int index, PathMatchParser.BoxedContext boxed) {
        TypeMatch currMatch;
        PathMatchParser.TypeContext first = boxed.type(0);
        if (first == null) {
            currMatch = new TypeMatch(boxed.getStart().getStartIndex(), PathMatchHandler.UNKNOWN_TYPE, null, type == TYPE.Vertex);
        } else {
            currMatch = parseType(type, first);
        }
        if (!boxed.SEPARATOR().isEmpty()) {
            TypeMatch[] alternates = new TypeMatch[boxed.SEPARATOR().size()];
            for (int i = 0; i < boxed.SEPARATOR().size(); i++) {
                alternates[i] = parseType(type, boxed.type(i + 1));
            }
            currMatch.addAlternates(alternates);
        }
        context.addMatchType(currMatch);
    }

    private TypeMatch parseType(TYPE type, PathMatchParser.TypeContext match) {
        String classname = match.ALPHA().getText();
        String pql = null;
        String quotedPQL = null;
        if (match.PQL() != null) {
            quotedPQL = match.PQL().getText();
            // Strips the first and last characters of the quoted PQL token, leaving its inner text
            // as the predicate.
            pql = quotedPQL.substring(1, quotedPQL.length() - 1);
        }
        boolean isVertex = type == TYPE.Vertex;
        // The handler resolves the simple class name to a full one and is told whether a vertex or
        // an edge is meant.
        return new TypeMatch(match.getStart().getStartIndex(), handler.getFullClassNameFromSimple(classname, isVertex), pql, isVertex);
    }

    private PathContext getOrCreatePathContext(ExpressionContext<String> context) {
        PathContext pathContext = context.getPathContext();
        if (pathContext == null) {
            pathContext = new PathContext();
            context.addPathContext(pathContext);
        }
        return pathContext;
    }

    public PathConverter getPathDetails(Class<? extends PathConverter> converterClass, String matchPattern, boolean exactLength) {
        PathConverter converter = null;
        try {
            PathContextManager pathManager = new PathContextManager(converterClass);
            // Transformation starts from the root entry with both trailing flags false. When an
            // internal exception is swallowed below, the method returns null.
            ExpressionContext<String> consolidatedExpressions = expressionTree.get(MATCH_KEY);
            converter = consolidatedExpressions.transform(expressionTree, handler, pathManager, exactLength, false, false);
        } catch (MatchPatternException ex) {
            // Internal exceptions are swallowed; all others are reported as a malformed pattern.
            if (!(ex.getMessage().startsWith("[IG Internal Exception] "))) {
                throw NavigationException.MALFORMED_MATCH_PATTERN(matchPattern, ex);
            }
        }

        return converter;
    }

    /**
     * Clears each PathContext before the map, then resets notIndex so the next walk's NOT ordering
     * check starts fresh.
     */
    public void clear() {
        for (ExpressionContext<String> ctx : expressionTree.values()) {
            PathContext pContext = ctx.getPathContext();
            if (pContext != null) {
                pContext.clear();
            }
        }
        expressionTree.clear();
        notIndex = -1;
    }
}
