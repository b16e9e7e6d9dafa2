package com.solnevia.indexing;

import com.solnevia.Element;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;

/**
 * Indexing technology interface for Objectivity database using the Apache Lucene Core library
 * with custom extensions.
 * <p/>
 * Use IndexManager.createLuceneIndex and IndexManager.getLuceneIndex to access the interface.
 *
 * @param <T> The type of base object stored in this index.  May implement the Node, Edge or Element interfaces.
 */
public interface LuceneIndex<T extends Element> extends ExternalIndex<T>
{
    /**
     * Puts the element with explicitly supplied values rather than only the element itself.
     */
    void put(T element, Object... values) throws IndexException;

    /**
     * Same as the longer lookup without a sort field, sort order or thread choice. Unlike get, it
     * throws Lucene and I/O exceptions directly instead of IndexException.
     */
    List<T> lookup(String fieldName, Object key, int maxResults, boolean checkExactBehavior)
            throws CorruptIndexException, IOException, ParseException;

    /**
     * Simple lookup of Elements indexed using a Lucene index instance.
     * <p/>
     * Executes the query and returns the matching elements.
     * An optional sort field may be provided; it sorts by its type in the schema, and as text when the schema cannot type it.
     *
     * @param fieldName          Indexed field name to apply lookup.
     * @param key                Key to generate the underlying composite label based on the field name used as input.
     * @param maxResults         Maximum items of the search to return.
     * @param checkExactBehavior Lucene Core accommodation when working with payloads prior to index optimization.
     * @param sortField          Optional sort field.
     * @param ascending          Sort if ascending order (true) or descending order (false).
     * @param interThread        Execute query using native thread (true) or using query engine thread (false).
     * @return A List of all the unique elements associated with the key, or an empty list if none.
     * @throws CorruptIndexException Lucene Core exception if the index is corrupted.
     * @throws IOException           Other Lucene Core exceptions if an I/O error occurs related to index access.
     * @throws ParseException        Lucene Core exception if the index name key string could not be parsed.
     */
    List<T> lookup(String fieldName, Object key, int maxResults, boolean checkExactBehavior, String sortField,
            boolean ascending, boolean interThread) throws CorruptIndexException,
            IOException, ParseException;

    /**
     * Lookup with per-call result limit and exact-match flag. The result is a closeable
     * IndexIterable, and errors come wrapped as IndexException.
     */
    IndexIterable<T> get(String fieldName, Object key, int maxResults, boolean checkExactBehavior) throws IndexException;

    /**
     * Single-result form with the exact-match flag given per call rather than through
     * setCheckExactBehavior.
     */
    T getSingleResult(String fieldName, Object key, boolean checkExactBehavior) throws IndexException;

     /**
     * Sets the number of items from the index to return per query (must be positive).
     *
     * @param maxResults Maximum number of items from the index to return per query.
     */
    void setMaxResults(int maxResults);

    /**
     * Retrieves the number of items from the index to return per query.
     *
     * @return The maximum number of items from the index to return per query.
     */
    int getMaxResults();

    /**
     * Sets the flag to enable the index wrapper to perform Lucene Core specific grooming of unoptimized indexes prior to comparison.
     *
     * @param enabled Turn on or off, otherwise an exact match comparison.
     */
    void setCheckExactBehavior(boolean enabled);

    /**
     * Retrieves the flag for whether the index wrapper performs Lucene Core specific grooming of unoptimized indexes prior to comparison.
     *
     * @return True if performing Lucene Core grooming of unoptimized indexes, otherwise an exact match comparison.
     */
    boolean getCheckExactBehavior();

    /**
     * Sets a custom analyzer on a field created already by another index.
     *
     * @param name
     *            The field name.
     * @param analyzer
     *            The custom analyzer.
     */
    void setCustomAnalyzerForField(String name, Analyzer analyzer);

    /**
     * Called on fields which should not be analyzed.
     *
     * @param name
     *            The field name.
     */
    void setNonAnalyzedField(String name);
}
