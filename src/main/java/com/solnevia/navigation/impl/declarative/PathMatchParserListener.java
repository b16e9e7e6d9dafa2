package com.solnevia.navigation.impl.declarative;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link PathMatchParser}.
 */
public interface PathMatchParserListener extends ParseTreeListener {
    /**
     * Enter a parse tree produced by {@link PathMatchParser#edge}.
     * @param ctx the parse tree
     */
    void enterEdge(PathMatchParser.EdgeContext ctx);

    /**
     * Exit a parse tree produced by {@link PathMatchParser#edge}.
     * @param ctx the parse tree
     */
    void exitEdge(PathMatchParser.EdgeContext ctx);

    /**
     * Enter a parse tree produced by {@link PathMatchParser#alpath}.
     * @param ctx the parse tree
     */
    void enterAlpath(PathMatchParser.AlpathContext ctx);

    /**
     * Exit a parse tree produced by {@link PathMatchParser#alpath}.
     * @param ctx the parse tree
     */
    void exitAlpath(PathMatchParser.AlpathContext ctx);

    /**
     * Enter a parse tree produced by {@link PathMatchParser#boxed}.
     * @param ctx the parse tree
     */
    void enterBoxed(PathMatchParser.BoxedContext ctx);

    /**
     * Exit a parse tree produced by {@link PathMatchParser#boxed}.
     * @param ctx the parse tree
     */
    void exitBoxed(PathMatchParser.BoxedContext ctx);

    /**
     * Enter a parse tree produced by {@link PathMatchParser#vertex}.
     * @param ctx the parse tree
     */
    void enterVertex(PathMatchParser.VertexContext ctx);

    /**
     * Exit a parse tree produced by {@link PathMatchParser#vertex}.
     * @param ctx the parse tree
     */
    void exitVertex(PathMatchParser.VertexContext ctx);

    /**
     * Enter a parse tree produced by {@link PathMatchParser#path}.
     * @param ctx the parse tree
     */
    void enterPath(PathMatchParser.PathContext ctx);

    /**
     * Exit a parse tree produced by {@link PathMatchParser#path}.
     * @param ctx the parse tree
     */
    void exitPath(PathMatchParser.PathContext ctx);

    /**
     * Enter a parse tree produced by {@link PathMatchParser#expr}.
     * @param ctx the parse tree
     */
    void enterExpr(PathMatchParser.ExprContext ctx);

    /**
     * Exit a parse tree produced by {@link PathMatchParser#expr}.
     * @param ctx the parse tree
     */
    void exitExpr(PathMatchParser.ExprContext ctx);

    /**
     * Enter a parse tree produced by {@link PathMatchParser#match}.
     * @param ctx the parse tree
     */
    void enterMatch(PathMatchParser.MatchContext ctx);

    /**
     * Exit a parse tree produced by {@link PathMatchParser#match}.
     * @param ctx the parse tree
     */
    void exitMatch(PathMatchParser.MatchContext ctx);

    /**
     * Enter a parse tree produced by {@link PathMatchParser#type}.
     * @param ctx the parse tree
     */
    void enterType(PathMatchParser.TypeContext ctx);

    /**
     * Exit a parse tree produced by {@link PathMatchParser#type}.
     * @param ctx the parse tree
     */
    void exitType(PathMatchParser.TypeContext ctx);
}
