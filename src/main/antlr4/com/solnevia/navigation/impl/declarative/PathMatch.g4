/*
 * Declarative path-match patterns, e.g.
 *
 *   [Person]-[Knows]->[Person 'age > 30']
 *   [Person]-->[Company|School]
 *   [Person]...[Company]          ("..." = any number of hops; also at the start or the end)
 *   [A]-[e]->[B] AND NOT [A]-[f]->[]
 *
 * A vertex is a boxed type, an edge is "-" with an optional boxed type followed by "->".
 * A box holds nothing (any type) or one or more types separated by "|"; each type is a class
 * name (simple or qualified) with an optional quoted predicate. Paths combine with AND/OR (or
 * && / ||), NOT (or !) and parentheses.
 *
 * The package comes from this file's directory (antlr4-maven-plugin). Listener generation is
 * off: the listener types in src/main/java are PathMatchParserListener and
 * PathMatchParserBaseListener, so the contexts dispatch to them through ListenerContext below.
 */
grammar PathMatch;

options { contextSuperClass = ListenerContext; }

@parser::header {
import org.antlr.v4.runtime.tree.ParseTreeListener;
}

@parser::members {
    /** Base of every rule context: calls the PathMatchParserListener enter/exit method of the rule. */
    public static class ListenerContext extends ParserRuleContext {
        public ListenerContext() { }

        public ListenerContext(ParserRuleContext parent, int invokingStateNumber) {
            super(parent, invokingStateNumber);
        }

        @Override
        public void enterRule(ParseTreeListener listener) {
            if (!(listener instanceof PathMatchParserListener)) return;
            PathMatchParserListener l = (PathMatchParserListener) listener;
            switch (getRuleIndex()) {
                case RULE_match:  l.enterMatch((MatchContext) this); break;
                case RULE_expr:   l.enterExpr((ExprContext) this); break;
                case RULE_alpath: l.enterAlpath((AlpathContext) this); break;
                case RULE_path:   l.enterPath((PathContext) this); break;
                case RULE_vertex: l.enterVertex((VertexContext) this); break;
                case RULE_edge:   l.enterEdge((EdgeContext) this); break;
                case RULE_boxed:  l.enterBoxed((BoxedContext) this); break;
                case RULE_type:   l.enterType((TypeContext) this); break;
                default: break;
            }
        }

        @Override
        public void exitRule(ParseTreeListener listener) {
            if (!(listener instanceof PathMatchParserListener)) return;
            PathMatchParserListener l = (PathMatchParserListener) listener;
            switch (getRuleIndex()) {
                case RULE_match:  l.exitMatch((MatchContext) this); break;
                case RULE_expr:   l.exitExpr((ExprContext) this); break;
                case RULE_alpath: l.exitAlpath((AlpathContext) this); break;
                case RULE_path:   l.exitPath((PathContext) this); break;
                case RULE_vertex: l.exitVertex((VertexContext) this); break;
                case RULE_edge:   l.exitEdge((EdgeContext) this); break;
                case RULE_boxed:  l.exitBoxed((BoxedContext) this); break;
                case RULE_type:   l.exitType((TypeContext) this); break;
                default: break;
            }
        }
    }
}

match  : expr EOF ;

expr   : expr Con expr
       | Not expr
       | '(' expr ')'
       | alpath
       | path
       ;

// Alternative order matters: a path may be empty, so "..." alone is an open beginning and
// "[A]..." an open end (two children), not a gap in the middle (three children).
alpath : ANYLENGTH path
       | path ANYLENGTH
       | path ANYLENGTH path
       | ANYLENGTH path ANYLENGTH
       ;

path   : (vertex | edge)* ;

vertex : boxed ;

edge   : '-' boxed? '->' ;

boxed  : '[' (type (SEPARATOR type)*)? ']' ;

type   : ALPHA PQL? ;

Con       : 'AND' | 'OR' | '&&' | '||' ;
Not       : 'NOT' | '!' ;
ANYLENGTH : '...' ;
SEPARATOR : '|' ;
ALPHA     : [a-zA-Z_$] [a-zA-Z0-9_$.]* ;
PQL       : '\'' ~'\''* '\''
          | '"' ~'"'* '"'
          ;
WS        : [ \t\r\n]+ -> skip ;
