package com.solnevia.navigation.impl;

import com.solnevia.NavigationException;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.impl.schema.ElementType;
import com.solnevia.impl.schema.SchemaUtilities;
import com.solnevia.navigation.impl.declarative.MatchPatternException;
import com.solnevia.navigation.impl.declarative.PQLConverter;
import com.solnevia.navigation.impl.declarative.PathContextManager;
import com.solnevia.navigation.impl.declarative.PathConverter;
import com.solnevia.navigation.impl.declarative.PathMatchLexer;
import com.solnevia.navigation.impl.declarative.PathMatchParser;
import com.solnevia.navigation.impl.declarative.PathMatchParserListener;
import com.solnevia.navigation.impl.declarative.TypeMatch;
import com.objy.db.app.ooObj;

import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for parsing <br/>
 * In particular, this class is responsible for converting a pattern into an ALT and Path
 *
 */
public class PathMatchHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(PathMatchHandler.class);
	/**
	 * A type name equal to this value is returned unchanged by getFullClassNameFromSimple, with no
	 * schema lookup.
	 */
	public static String UNKNOWN_TYPE = "?";
	
	/**
	 * PQL Constants
	 */
	public static final String PQL_AND = " && ";
	public static final String PQL_OR = " || ";
	public static final String PQL_NOT = "NOT";
	public static final String PQL_PATH_LENGTH = "PATH_LENGTH()";
	public static final int IGNORE_PATH_LENGTH = -1;
	
	/**
	 * Maps upper-cased simple names to fully qualified class names. It is seeded with the built-in
	 * types and also caches names resolved from the schema.
	 */
	private Map<String, String> classMap = new HashMap<String, String>();
	
	class Marker {
		private char mark;
		private int index;
		
		public Marker(char mark, int index) {
			this.mark = mark;
			this.index = index;
		}
		
		public char getMark() {
			return mark;
		}

		public int getIndex() {
			return index;
		}
		
	}
	
	public PathMatchHandler() {
		//Keys are upper case, as lookups are done on the upper-cased simple name
		classMap.put("VERTEX", ObjectivityVertex.class.getName());
		classMap.put("EDGE", ObjectivityEdge.class.getName());
		classMap.put("OOOBJ", ooObj.class.getName());
	}
	
	/**
	 * Any lexer or parser syntax error becomes a MatchPatternException, so parsing stops at the
	 * first error. Ambiguity and context-sensitivity reports are only logged at trace level.
	 */
	class MatchErrorListener implements ANTLRErrorListener {

		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
				int charPositionInLine, String msg, RecognitionException e) {
			
			String message = "The parser recognized an unknown symbol on line [" + line + "] at the position [" + charPositionInLine + "]";
			if(msg != null) {
				message += ": " + msg;
			}
			
			// This throw unwinds out of parser.match() and is caught in
			// getListenerFromMatchPattern.
			throw MatchPatternException.PARSING_ERROR(message, e);
		}

		@Override
		public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact,
				BitSet ambigAlts, ATNConfigSet configs) {
			
			if(ambigAlts != null) {
				logger.trace("The parser reported some ambiguity [{}] for the following interval [{}, {}]. The ambiguous elements are as follows: {}", dfa.toString(), startIndex, stopIndex, ambigAlts);
			}
		}

		@Override
		public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex,
				BitSet conflictingAlts, ATNConfigSet configs) {
			//Do Nothing.
		}

		@Override
		public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction,
				ATNConfigSet configs) {
			logger.trace("The parser reported some context sensitivity [{}] for the following interval [{}, {}].", dfa.toString(), startIndex, stopIndex);
		}
	}
	
	/**
	 * Load Pattern and Retrieve the listener
	 * 
	 * @param listener
	 * @param matchPattern
	 */
	public void getListenerFromMatchPattern(PathMatchParserListener listener, String matchPattern) {
		
		// The pattern is parsed first. Bracket balance is checked only after a parse failure, to
		// give a more specific cause.
		PathMatchLexer lexer = new PathMatchLexer( new ANTLRInputStream(matchPattern));
		CommonTokenStream stream = new CommonTokenStream(lexer);
	    PathMatchParser parser = new PathMatchParser(stream);
	    try {
	    	parseMatchTree(listener, lexer, parser);
	    	return;
	    } catch(MatchPatternException e) {
	    	
	    	//Verify Balanced
	    	MatchPatternException balancedEx = null;
	    	// A balance error does not replace the parse error: its message becomes the outer
	    	// message and the parse error stays as the cause.
	    	try {
	    		verifyBalanced(matchPattern);
	    	} catch(MatchPatternException mpe) {
	    		balancedEx = mpe;
	    	}
	    	
	    	if(balancedEx != null) {
	    		e = new MatchPatternException(balancedEx.getMessage(), e);
			}
	    	
			//Indicate Pattern is Malformed
			throw NavigationException.MALFORMED_MATCH_PATTERN(matchPattern, e);
	    } 
	}

	/**
	 * Parse the Match Tree
	 * 
	 * @param listener
	 * @param lexer
	 * @param parser
	 */
	private void parseMatchTree(PathMatchParserListener listener, PathMatchLexer lexer, PathMatchParser parser) {
		
		// The error listeners must be replaced before parser.match() runs. Otherwise the default
		// ANTLR console listener only prints the error and the parser recovers instead of
		// throwing.
		initialize(lexer, parser);

		//Walk the Tree
		ParseTreeWalker walker = new ParseTreeWalker();
	    // parser.match() builds the whole tree before the walk begins, so listener callbacks fire
	    // only after a successful parse.
	    walker.walk(listener, parser.match());
	}

	/**
	 * Initialize the Lexer and Parser
	 * 
	 * @param lexer
	 * @param parser
	 */
	private void initialize(PathMatchLexer lexer, PathMatchParser parser) {
		
		lexer.removeErrorListeners();
		parser.removeErrorListeners();
		MatchErrorListener errListener = new MatchErrorListener();
		lexer.addErrorListener(errListener);
		parser.addErrorListener(errListener);
	}

	/**
	 * Helper method for parsing matches from a Path Match Pattern
	 */
	public PathConverter parseMatches(List<TypeMatch> matchObjects, int pathDepth, 
			boolean reverse, boolean ordered, boolean includePath, boolean allowMultipleEdges,
			PathContextManager contextManager) throws MatchPatternException {
		
		//Create Converter
		PathConverter returnValue = contextManager.createConverter(pathDepth, !reverse, allowMultipleEdges);
		
		// An empty list is rejected, but only after the converter has been created. The list is
		// also sorted in place, so the caller's order changes.
		if(matchObjects.isEmpty()) {
			throw MatchPatternException.NO_MATCHES_FOUND();
		}
		
		//Sort Regardless
		Collections.sort(matchObjects, new GenericComparator(ordered));
		
		//Build the Array Elements
		int edgeIndex = (ordered ? 0 : -1);
		// Ordered: vertex and edge counters start at 0 and count up, e.g. [V,E,V] goes to slots
		// V0, E0, V1. Unordered: the first match is anchored at 0 and later ones count down from
		// -1, e.g. descending [V,E,V] goes to 0, E-1, V-1.
		int vertexIndex = edgeIndex;
		for(int position = 0; position < matchObjects.size(); position++) {
			TypeMatch match = matchObjects.get(position);
			
			if(ordered) {
				int index = (match.isVertex() ? vertexIndex : edgeIndex);
				
				if(match.isVertex()) {
					vertexIndex++;
				} else {
					edgeIndex++;
				}
				
				returnValue.convert(index, match);
				
			} else {
				// In unordered mode the sort is descending, so the highest-index match is the
				// anchor.
				if(position == 0) {
					returnValue.verifyCurrentMatch(match);
					
					//It is only possible to not include the first match if the query doesn't have any alternate matches as well.
					if(returnValue instanceof PQLConverter && !includePath && match.getAlternates().length <= 0) {
						returnValue.setMatchAsCurrent(match);
					} else {
						returnValue.convert(0, match);
					}
					
				} else {
					// Later unordered matches take negative indices, counting back from the
					// anchor.
					int index = (match.isVertex() ? vertexIndex : edgeIndex);
					
					if(match.isVertex()) {
						vertexIndex--;
					} else {
						edgeIndex--;
					}
					
					returnValue.convert(index, match);
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Sorts by TypeMatch.getIndex(), ascending when true and descending when false.
	 */
	class GenericComparator implements Comparator<TypeMatch> {
		
		private boolean ascending;
		
		public GenericComparator(boolean ascending) {
			this.ascending = ascending;
		}
		
		@Override
		public int compare(TypeMatch o1, TypeMatch o2) {
			
			if(ascending) {
				return o1.getIndex() - o2.getIndex();
			}
			
			return o2.getIndex() - o1.getIndex();
		}
	}
	
	/**
	 * Retrieve the Qualified Name of the Vertex or Edge Type
	 * 
	 * @param simpleTypeName
	 * @param vertex
	 * @return
	 * @throws MatchPatternException
	 */
	public String getFullClassNameFromSimple(String simpleTypeName, boolean vertex) throws MatchPatternException {
		
		//If the Qualified Name or is `?`, then assume someone supplied us with the qualified name.
		if(simpleTypeName.contains(".") || simpleTypeName.equals(UNKNOWN_TYPE)) {
			// Any name containing '.' counts as qualified and is returned without checking the
			// schema.
			return simpleTypeName;
		}
		
		// Lookup is case-insensitive, so "vertex" and "Vertex" share one key.
		String clazz = simpleTypeName.toUpperCase();

		// The cache is keyed by name alone, so an entry stored by a vertex lookup also answers an
		// edge lookup.
		if(classMap.containsKey(clazz)) {
			return classMap.get(clazz);
		}
		
		List<ElementType> types = null;
		if(vertex) {
			types = SchemaUtilities.getVertexTypes();
		} else {
			types = SchemaUtilities.getEdgeTypes();
		}

		String fullClassName = null;
		// The scan continues after the first hit so that two schema types sharing a simple name
		// (ignoring case) raise UNIDENTIFIED_SIMPLE_CLASS_NAME.
		for(ElementType type : types) {

			//Was Not Qualified, so perhaps the user is just using the Simple Name.
			if(type.getClassName().equalsIgnoreCase(clazz)) {
				if(fullClassName == null) {
					fullClassName = type.getFullClassName();
				} else {
					//Multiple Options and Can't Pick
					throw MatchPatternException.UNIDENTIFIED_SIMPLE_CLASS_NAME(simpleTypeName);
				}
			}
		}
		
		//At least one type must match
		if(fullClassName == null) {
			throw MatchPatternException.UNKNOWN_CLASS_TYPE(simpleTypeName);
		}
		
		//Cache for Speed, once the name is known to be unique
		classMap.put(clazz, fullClassName);
		return fullClassName;
	}
	
	/**
	 * Group 3 is the keyword and group 5 its value. The separator is one whitespace character, or
	 * a colon plus at most one whitespace character. For example, "USE depth: 3" gives depth=3,
	 * but "USE depth : 3" does not match.
	 */
	private static Pattern USING_PATTERN = Pattern.compile("(USING|USE)\\s+((\\w+)(\\s|:\\s{0,1})(\\w+))", Pattern.CASE_INSENSITIVE);

	/**
	 * Parse the String for Keywords
	 * 
	 * @param text
	 * @param names
	 * @return
	 * @throws MatchPatternException
	 */
	public static Map<String, String> parseForKeywords(String text, List<String> names) throws MatchPatternException {
		
		Matcher m = USING_PATTERN.matcher(text);
		Map<String, String> returnValue = new HashMap<String, String>(names.size());
		
		// Each USING clause must name an entry in names (exact case), otherwise UNKNOWN_KEYWORD is
		// thrown. A repeated keyword keeps its last value, and text with no clause yields an empty
		// map.
		while(m.find()) {
			String name = m.group(3);
			if(names.contains(name)) {
				returnValue.put(name, m.group(5));
			} else {
				throw MatchPatternException.UNKNOWN_KEYWORD(name);
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Parse the String for text that matches the regular expression, and return the Matching Group
	 * 
	 * @param regex
	 * @param group
	 * @param text
	 * @return
	 */
	public static String parseForRegex(String regex, int group, String text) {
		// The regex is compiled case-insensitively on every call. Only the first match's group is
		// returned, or null when nothing matches.
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(text);
		if(m.find()) {
			return m.group(group);
		}
		
		return null;
	}
	
	/**
	 * Checks that () and [] nest properly and ignores every other character. For example, "(a]"
	 * reports a mismatch between the opener at 0 and the closer at 2.
	 */
	public void verifyBalanced(String input) throws MatchPatternException {
		
		Stack<Marker> stack = new Stack<Marker>();
		
		try {
			for(int index = 0; index < input.length(); index++) {
				char c = input.charAt(index);
				
				if(c == '(' || c == '[') {
					stack.push(new Marker(c, index));
				} else if(c == ')' || c == ']') {
					if(stack.isEmpty()) {
						throw MatchPatternException.NO_OPENING(index, c);
					}
					
					Marker marker = stack.pop();
					
					if((c == ')' && marker.getMark() != '(') || (c == ']' && marker.getMark() != '[')) {
						throw MatchPatternException.MISMATCH_CLOSING(marker.getIndex(), marker.getMark(), index, c);
					}
				}
			}
			
			//If Still not Empty
			if(!stack.isEmpty()) {
				// The top of the stack is the most recently opened unclosed bracket, so that is
				// the one reported.
				Marker marker = stack.pop();
				throw MatchPatternException.MISSING_CLOSING(marker.getIndex(), marker.getMark());
			}
		} finally {
			stack.clear();
		}
	}
}
