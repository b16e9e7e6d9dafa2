package com.solnevia.indexing;

import com.solnevia.Element;
import com.solnevia.GraphRuntimeException;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.SolneVia;
import com.solnevia.indexing.impl.IndexAdmin;
import com.solnevia.indexing.impl.LuceneIndexRecord;
import com.solnevia.indexing.impl.LuceneTransaction;
import com.objy.db.app.Session;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * Abstraction over the Objectivity index code. Permits the addition and removal of indicies as well as access to
 * existing indicies.
 * 
 * 
 *
 */
public abstract class IndexManager
{
    /**
     * Indicates specific index types.
     */
    public enum IndexType
    {
        GENERIC_INDEX,
        LUCENE_INDEX;
    }
    
    /**
     * Pass this to getIndexes to ask for both generic and Lucene indexes.
     */
    public final static EnumSet<IndexType> ALL_INDEXES = EnumSet.of(IndexType.GENERIC_INDEX, IndexType.LUCENE_INDEX);
    
    protected SolneVia _graph;

    protected IndexManager(SolneVia graph)
    {
        _graph = graph;
    }

    /**
     * Get indicies of the specified index types.
     * @param indexTypes The index types for which to get the indicies.
     * @return  All indicies of the requested index types.
     * @throws IndexException    If an error occurs in retrieving the index.
     */
    public abstract <T extends Element> List<ExternalIndex<T>> getIndexes(EnumSet<IndexType> indexTypes) throws IndexException;
    
    public abstract <T extends Element> List<ExternalIndex<T>> getIndexes(String className, EnumSet<IndexType> indexTypes) throws IndexException;

    public abstract <T extends Element> List<ExternalIndex<T>> getIndexes(String className, String placerName, EnumSet<IndexType> indexTypes) throws IndexException;

    /**
     * Creates a new index to AutoPlacers.
     * 
     * @param indexName
     *            Name of the index to be created.
     * @param className
     *            Class to be put in the index.
     * @param fieldNames
     *            Field or fields to be indexed.
     * @param unique
     *            Is the index unique on this field.
     */
    public abstract void addGraphIndex(String indexName, String className, String[] fieldNames, boolean unique) throws IndexException; 
    
    /**
     * Creates a new index to specified default AutoPlacer.
     * 
     * @param indexName
     *            Name of the index to be created.
     * @param className
     *            Class to be put in the index.
     * @param fieldNames
     *            Field or fields to be indexed.
     * @param unique
     *            Is the index unique on this field.
     * @param placerName This value can be <code>null</code>, which means create on an AutoPlacer. A non-null
     * value should be a valid default ObjectPlacer in the database.
     *            
     */
    public abstract void addGraphIndex(String indexName, String className, String[] fieldNames, boolean unique, String placerName) throws IndexException; 
    
    /**
     * Drop a Generic Index by name across any ObjectPlacer, including AutoPlacers.
     * 
     * @param indexName
     *            Name of the index to be dropped. If index does not exist an exception will occur.
     */
    public abstract void dropGraphIndex(String indexName) throws IndexException;
    
    /**
     * Drop a Generic Index by name on only a specific ObjectPlacer.
     * 
     * @param indexName
     *            Name of the index to be dropped. If index does not exist an exception will occur.
     * @param placerName
     *            Name of the ObjectPlacer.
     */
    public abstract void dropGraphIndex(String indexName, String placerName) throws IndexException;
    
    /**
     * Get list of all indexes associated with this graph.
     * @return List of all indexes as <code>IndexDescription</code> objects.
     * @throws IndexException If an error occurs retrieving the index listing.
     */
    public abstract IndexDescription[] listAllGraphIndexes() throws IndexException;
    
    public abstract <T extends Element> GenericIndex<T> createGenericIndex(String indexName, String className, String fieldName) throws IndexException;

    public abstract <T extends Element> LuceneIndex<T> createLuceneIndex(String indexName, String className, String... fieldNames) throws IndexException;
    
    public abstract <T extends Element> LuceneIndex<T> getLuceneIndex(String className, String indexName) throws IndexException;
     
    /**
     * Gets a list of all the generic index names currently known to the system, across all AutoPlacers and
     * ObjectPlacers.  
     * 
     * @return A list of the unique names of all indices.
     * 
     * @throws IndexException If an error occurs in retrieving the index names.
     */
    public abstract List<String> getGenericIndexNames() throws IndexException;
    
    /**
     * Retrieves a generic index container by its name.
     * 
     * @param indexName The unique name of the index in the database.
     * 
     * @return The generic index associated with the index name, or <code>null</code> if there is none.
     * 
     * @throws IndexException If an error occurs in retrieving the index.
     */
    public abstract <T extends Element> GenericIndex<T> getGenericIndexByName(String indexName) throws IndexException;
    
    /**
     * Opens the Lucene writer of the named index in the current session's transaction. Checked
     * Lucene and I/O failures come back as IndexException.
     */
    public void beginLuceneWriter(String indexName) throws IndexException {
        GraphSessionData sessionData = _graph.getSessionData(); 
        try {
            sessionData.getSessionIndexData().getLuceneManager().getTransactionForIndexName(indexName).openIndexWriter();
        } catch (CorruptIndexException e) {
            throw new IndexException(e);
        } catch (LockObtainFailedException e) {
            throw new IndexException(e);
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }
    
    
    /**
     * Ends a write phase started by beginLuceneWriter. The writer is closed, then the old
     * searcher, and only then a read transaction is begun. This way the new read transaction
     * starts after the writer and the previous searcher are closed.
     */
    public void commitLuceneWriter(String indexName) throws IndexException {
        GraphSessionData sessionData = _graph.getSessionData(); 
        try {
            LuceneTransaction lt = sessionData.getSessionIndexData().getLuceneManager().getTransactionForIndexName(indexName);
            lt.closeIndexWriter();
            lt.closeIndexSearcher();
            lt.beginReadTransaction();
        } catch (CorruptIndexException e) {
            throw new IndexException(e);
        } catch (LockObtainFailedException e) {
            throw new IndexException(e);
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }
    
    /**
     * Index instance names configured in the current graph session, as opposed to names stored in
     * the database records below.
     */
    public Set<String> listConfiguredLuceneIndexInstanceNames() throws IndexException
    {
        return _graph.getSessionData().getSessionIndexData().getLuceneManager().getInstances();
    }

    /**
     * Reads from the stored index records, without a graph instance. Several records for one name
     * collapse to a single entry.
     */
    public static Set<String> listRecordedLuceneIndexInstanceNames() throws IndexException
    {
        List<LuceneIndexRecord> records = IndexAdmin.getAllLuceneIndexRecords();
        Set<String> instanceNames = new HashSet<String>();
        for (LuceneIndexRecord record : records)
        {
            instanceNames.add(record.getIndexName());
        }
        return instanceNames;
    }

    /**
     * A name with no records gives an empty set.
     */
    public static Set<String> listClassesForLuceneIndex(String indexInstanceName) throws IndexException
    {
        List<LuceneIndexRecord> records = IndexAdmin.getAllLuceneIndexRecordForName(indexInstanceName);
        Set<String> classNames = new HashSet<String>();
        for (LuceneIndexRecord record : records)
        {
            classNames.add(record.getClassName());
        }
        return classNames;
    }

    /**
     * Escape Lucene query text syntax characters.
     * @param query Original query text that may contain reserved characters used in Lucene query expressions.
     * @return Query text modified to escape reserved characters.
     */
    public static String escapeQueryString(String query)
    {
        // Backslash-escapes Lucene's reserved query characters so that the text matches literally,
        // as Lucene's QueryParser.escape does. Use this before putting user text into a query
        // string.
        return QueryParser.escape(query);
    }

    /**
     * Add an active Lucene index configuration to the session.
     *
     * @param indexInstanceName Unique index name to open or instantiate.
     * @param className Class to associate with the Lucene index instance.
     */
    public static void addLuceneIndexConfigForTransaction(String indexInstanceName, String className)
    {
        // Works from the calling thread's current session, so it must run inside a transaction.
        // Otherwise GraphRuntimeException is thrown.
        Session session = Session.getCurrent();
        if (session == null)
            throw new GraphRuntimeException("addLuceneIndexConfigForTransaction cannot be called outside a transaction");
        GraphSessionData sessionData = SolneVia.getSessionData(session);
        sessionData.getSessionIndexData().getLuceneManager().addInstance(indexInstanceName, className);
    }
}
