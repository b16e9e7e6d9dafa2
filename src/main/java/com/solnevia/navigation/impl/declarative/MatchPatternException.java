/*
 * Exception raised while parsing and converting path match patterns, with static factories that
 * each build one specific message. Callers throw the returned instance, as in throw
 * MatchPatternException.UNKNOWN_KEYWORD(k). Because it extends RuntimeException, callers need not
 * catch it even where methods declare it.
 */
package com.solnevia.navigation.impl.declarative;

/**
 * An exception class for match patterns
 */
@SuppressWarnings("serial")
public class MatchPatternException extends RuntimeException
{
   // identifies the exception as an IG internal error
   public static final String INTERNAL_EXCEPTION_ID = "[IG Internal Exception] ";
   /**
    * Appended only to the NO_MATCHES_FOUND message.
    */
   private static String WIKI_HELP_MSG =  "Please consult the SolneVia Developer's Guide (wiki.docs.example) or contact support (www.support.example) "+
                                          "for more direction on how to format a match pattern.";

   /**
    * The only factory that keeps a cause. ExpressionContext tests whether its message starts with
    * "Unidentified path context" to detect a missing branch, so that wording matters to callers.
    */
   public static MatchPatternException PARSING_ERROR(String msg, Throwable t)
   {
      return new MatchPatternException(msg, t);
   }

   /**
    * Used when an unknown keyword has been found
    * @param keyword
    *    the candidate for the keyword
    * @return
    *    a MatchPatternException indicating that an unknown keyword was found
    */
   public static MatchPatternException UNKNOWN_KEYWORD(String keyword)
   {
      return new MatchPatternException("The keyword [" + keyword + "] is unknown.");
   }

   /**
    * Raised by PQLConverter.verifyUnknownInterval when '...' appears at both the start and the
    * end.
    */
   public static MatchPatternException UNKNOWN_LENGTH_BOOKEND()
   {
      return new MatchPatternException("Use of the unknown length identifier ('...') at the end AND the beginning is currently not supported.");
   }

   /**
    * When isBeginning is false the location is reported as MIDDLE, so this message never names
    * END.
    */
   public static MatchPatternException UNKNOWN_LENGTH_PATH_QUALIFICATION(boolean isBeginning)
   {
      String type = isBeginning ? "BEGINNING" : "MIDDLE";
      return new MatchPatternException("Use of the unknown length identifier ('...') at the location [" + type + "] is currently"
                                       + " not supported for path qualification.");
   }

   /**
    * Takes the index from the match to point at the offending edge;
    * PQLConverter.verifyCurrentMatch throws it when the final match is not a vertex.
    */
   public static MatchPatternException EDGE_TYPE_AS_TARGET(TypeMatch match)
   {
      return new MatchPatternException("The given path match pattern that ends in an edge type at index [" + match.getIndex() +
                                       "] is currently not allowed.");
   }

   /**
    * The three bracket errors report character positions: a closing mark with nothing open, a
    * closing mark of a different kind than the innermost open one, and an opening mark that is
    * never closed.
    */
   public static MatchPatternException NO_OPENING(int index, char closeMark)
   {
      return new MatchPatternException("Found closing mark \""+closeMark+"\" at index "+index+" with no corresponding opening mark.");
   }

   public static MatchPatternException MISMATCH_CLOSING(int openInd, char openMark, int closeInd, char closeMark)
   {
      return new MatchPatternException("Found closing mark \""+closeMark+"\" at index "+closeInd+" that does not match the corresponding"+
                                       " opening mark \""+openMark+"\" at index "+openInd+".");
   }

   public static MatchPatternException MISSING_CLOSING(int index, char openMark)
   {
      return new MatchPatternException("Found opening mark \""+openMark+"\" at index "+index+" that is not associated with a corresponding closing mark.");
   }

   public static MatchPatternException UNKNOWN_CLASS_TYPE(String simpleName)
   {
      return new MatchPatternException("Unable to identify class ["+simpleName+"].");
   }

   /**
    * Raised when one simple name maps to more than one type.
    */
   public static MatchPatternException UNIDENTIFIED_SIMPLE_CLASS_NAME(String simpleName)
   {
      return new MatchPatternException("Unable to identify full class name from simple class name ["+simpleName+"] due to " +
                                       "multiple possible types with the same simple class name.  " +
                                       "Try using full class name instead of the simple class name to avoid ambiguity.");
   }

   public static MatchPatternException NO_MATCHES_FOUND()
   {
      return new MatchPatternException("Unable to find any recognizable matching patterns in the given expression. "+WIKI_HELP_MSG);
   }

   /**
    * Indicates that the path matching pattern exceeded the allowable maximum path pattern length.
    * @param maxLength
    *    the max length of the path pattern
    * @return
    *    a MatchPatternException indicating that the path pattern exceeded the maximum allowable pattern length
    */
   public static MatchPatternException MAX_PATH_LENGTH_EXCEEDED(int maxLength)
   {
      return new MatchPatternException("Exceeded the maximum allowable path pattern length ["+maxLength+"].");
   }

   /**
    * Reports the positions of both NOT keywords.
    */
   public static MatchPatternException NOT_KEYWORD_ALREADY_USED(int index1, int index2)
   {
      return new MatchPatternException("Currently using the double negation (two NOT keywords at index ["+index1+"] and ["+index2+"]) in the match pattern is not allowed.");
   }

   /**
    * Used by ExpressionContext when one side of an AND/OR keyword or its symbol has no path
    * expression.
    */
   public static MatchPatternException MISSING_BRANCH_IN_COMBINATION(String name, int index)
   {
      return new MatchPatternException("The '"+name+"' keyword at index ["+index+"] must separate two distinct path expressions.");
   }

   /**
    * Prefixes INTERNAL_EXCEPTION_ID so internal failures can be told apart from mistakes in the
    * pattern.
    */
   public static MatchPatternException INTERNAL_EXCEPTION_MESSAGE(String msg)
   {
      return new MatchPatternException(INTERNAL_EXCEPTION_ID+msg);
   }

   /**
    * This factory and the next two reject constructs that the graph view context cannot use:
    * '...', combining keywords, and an unclear target.
    */
   public static MatchPatternException ANY_LENGTH_USE_IN_VIEW(int index)
   {
      return new MatchPatternException("Use of the unknown length identifier ('...') at index ["+index+"] is not allowed or needed to be used in the graph view context.");
   }

   public static MatchPatternException SEPARATOR_USE_IN_VIEW(int index)
   {
      return new MatchPatternException("Use of the 'AND', 'OR', or 'NOT' keywords (or their symbolic equivalent) at index ["+index+"] is not allowed in the graph view context.");
   }

   /**
    * Raised by PQLConverter.verifyCurrentMatch when the final match's class name equals
    * PathMatchHandler.UNKNOWN_TYPE.
    */
   public static MatchPatternException CURRENT_MATCH_UNDEFINED_TYPE()
   {
      return new MatchPatternException("The given path match pattern cannot contain an undefined type for the final vertex.");
   }

   public static MatchPatternException TARGET_UNDEFINED_IN_VIEW(String pattern)
   {
      return new MatchPatternException("The given path match pattern ["+pattern+"] contains an undefined target.  This may occur if the target type"+
                                       " is undefined or the path ends in multiple type alternatives (using '|') which is not allowed in the"+
                                       " GraphView.");
   }

   public MatchPatternException(String msg)
   {
      super(msg);
   }

   public MatchPatternException(String msg, Throwable t)
   {
      super(msg, t);
   }
}
