/*
 * Builds a predicate-language string for a path pattern, one clause per typed match, joined with
 * &&. The constructor may add a length clause first. convert appends type predicates, append
 * merges another converter's text with a separator, and negate wraps the text in NOT().
 * getPQLTranslation returns the text and, when forced, replaces it with the length clause alone.
 */
package com.solnevia.navigation.impl.declarative;

import com.solnevia.navigation.impl.PathMatchHandler;

/**
 * A utility class that converts a type match into a Predicate Language statement
 */
public class PQLConverter extends PathConverter
{
   private StringBuilder pqlResult;
   private String lengthQual = null;

   /**
    * Constructor
    * 
    * @param matchCount
    * @param unboundedLength
    * @param useLength
    */
   public PQLConverter(int matchCount, boolean unboundedLength, boolean useLength)
   {
      super(matchCount, unboundedLength);
      pqlResult = new StringBuilder();
      // With unboundedLength false and matchCount 3 the first clause is "PATH_LENGTH() >= 3"; with
      // it true the clause is "PATH_LENGTH() == 3", which is also kept in lengthQual for a forced
      // translation.
      if (useLength)
      {
         if (!unboundedLength)
         {
            appendTranslation("PATH_LENGTH() >= " + matchCount);
         }
         else
         {
            lengthQual = "PATH_LENGTH() == " + matchCount;
            appendTranslation(lengthQual);
         }
      }
   }
   
   /**
    * @see com.solnevia.navigation.impl.declarative.PathConverter#convert(int, com.solnevia.navigation.impl.declarative.TypeMatch)
    */
   @Override
   public void convert(int currentIndex, TypeMatch currentMatch)
   {
      appendTranslation(convertMatchToPQL(currentIndex, currentMatch));
   }

   private void appendTranslation(String predicate)
   {
      // Empty predicates, which convertMatchToPQL returns for untyped matches, are dropped so no
      // stray && appears; a length clause plus one typed match gives "PATH_LENGTH() >= 3 && <type
      // predicate>".
      if (!predicate.isEmpty())
      {
         if (pqlResult.length() == 0)
         {
            pqlResult.append(predicate);
         }
         else
         {
            pqlResult.append(" && " + predicate);
         }
      }
   }

   private String convertMatchToPQL(int index, TypeMatch currentMatch)
   {
      String currentType = currentMatch.getClassName(); 
      // Untyped matches add nothing. The == test compares against the constant by reference, and
      // null or empty names are caught separately.
      if (currentType == PathMatchHandler.UNKNOWN_TYPE || currentType == null || currentType.isEmpty())
      {
         return "";
      }

      // The subject is THIS() for the current match, otherwise VERTICES()[i] or EDGES()[i] by
      // kind, using the given index.
      String verb = (currentMatch.isCurrentMatch() ? "THIS()" : (currentMatch.isVertex() ? "VERTICES()[" + index + "]" : "EDGES()[" + index + "]"));
      String result = getQualificationPQLStatement(verb, currentType, currentMatch.getPredicate());
      return processAlternates(result, verb, currentMatch.getAlternates());
   }

   /**
    * Each alternate's predicate is OR-ed on against the same subject, and the result is bracketed
    * only when alternates exist, so "A || B" becomes "(A || B)" before it is AND-ed into the
    * result.
    */
   private static String processAlternates(String result, String verb, TypeMatch[] alternates)
   {
      for (TypeMatch alternate : alternates)
      {
         String alternateType = alternate.getClassName();
         result += " || " + getQualificationPQLStatement(verb, alternateType, alternate.getPredicate());
      }

      if (alternates.length > 0)
      {
         return "(" + result + ")";
      }
      return result;
   }

   /**
    * @see com.solnevia.navigation.impl.declarative.PathConverter#verifyCurrentMatch(com.solnevia.navigation.impl.declarative.TypeMatch)
    */
   @Override
   public void verifyCurrentMatch(TypeMatch match) throws MatchPatternException
   {
      // On top of the base checks, the current match must have a known type and be a vertex.
      super.verifyCurrentMatch(match);
      if (match.getClassName().equals(PathMatchHandler.UNKNOWN_TYPE))
      {
         throw MatchPatternException.CURRENT_MATCH_UNDEFINED_TYPE();
      }
      if (!match.isVertex())
      {
         throw MatchPatternException.EDGE_TYPE_AS_TARGET(match);
      }
   }

   /**
    * Get the converted PQL statement
    *  
    * @param forceLength
    *    indicates whether to force the result to include a length qualifier
    * @return
    *    the translation as a PQL string
    */
   public String getPQLTranslation(boolean forceLength)
   {
      // Forcing drops all gathered type predicates and keeps only the exact-length clause;
      // pqlResult itself is replaced, so later calls return the same text.
      if (forceLength && lengthQual != null)
      {
         pqlResult = new StringBuilder(lengthQual);
      }
      return pqlResult.toString();
   }

   /**
    * @see com.solnevia.navigation.impl.declarative.PathConverter#append(com.solnevia.navigation.impl.declarative.PathConverter, java.lang.String)
    */
   @Override
   public void append(PathConverter converter, String separator)
   {
      super.append(converter, separator);
      // Only text from another PQLConverter is merged, read without forcing. With both sides
      // non-empty the result is "(this)" + separator + "(other)"; if this side is empty the other
      // text is taken as is, with no brackets or separator.
      if (converter instanceof PQLConverter)
      {
         String pql = ((PQLConverter)converter).getPQLTranslation(false);
         if (!pql.isEmpty())
         {
            if (pqlResult.length() > 0)
            {
               pqlResult = new StringBuilder("(" + pqlResult.toString() + ")");
               pqlResult.append(separator + "(" + pql + ")");
            }
            else
            {
               pqlResult.append(pql);
            }
         }
      }
   }

   /**
    * @see com.solnevia.navigation.impl.declarative.PathConverter#negate()
    */
   @Override
   public void negate()
   {
      super.negate();
      // An empty translation stays empty instead of becoming NOT().
      if (pqlResult.length() > 0)
      {
         pqlResult = new StringBuilder("NOT(" + pqlResult.toString() + ")");
      }
   }

   /**
    * Verifies that the given boolean flags do not indicate a double unknown interval case which is not currently supported in PQL
    * conversion.
    * 
    * @param atBeginning
    * @param inMiddle
    * @param atEnd
    */
   public static void verifyUnknownInterval(boolean atBeginning, boolean inMiddle, boolean atEnd)
   {
      // Only the beginning-plus-end case is rejected; inMiddle is not consulted.
      if (atBeginning && atEnd)
      {
         throw MatchPatternException.UNKNOWN_LENGTH_BOOKEND();
      }
   }
}
