package com.solnevia.indexing.impl;

import com.solnevia.Element;
import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityTools;
import com.solnevia.impl.SolneVia;
import com.solnevia.indexing.ExternalIndex;
import com.solnevia.indexing.GenericIndex;
import com.solnevia.indexing.IndexDescription;
import com.solnevia.indexing.IndexException;
import com.solnevia.indexing.IndexManager;
import com.solnevia.indexing.LuceneIndex;
import com.objy.db.JavaClassNotFoundException;
import com.objy.db.NonPersistentClassException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.internal.tools.ToolParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IndexManager of a graph. Generic and Lucene indexes are kept as index records in the graph
 * (see IndexAdmin). Graph indexes are host indexes, managed with the Objectivity/DB index tools.
 * <p>
 * A graph index named N is made of a key specification N (class and fields), an index
 * specification N (key specification and uniqueness) and one index per object placer. The
 * "listindexes" tool must print one line per item, tokens separated by white space, in any order:
 * <pre>
 * keyspecification &lt;keySpecName&gt; &lt;className&gt; &lt;field&gt;[,&lt;field&gt;...]
 * indexspecification &lt;indexSpecName&gt; &lt;keySpecName&gt; &lt;true|false&gt;
 * index &lt;indexSpecName&gt; &lt;objectPlacerName&gt;
 * </pre>
 * The last token of an indexspecification line tells whether the index is unique. Lines starting
 * with any other word (titles, blank lines) are ignored.
 */
public class IndexManagerImpl extends IndexManager
{
    private static final Logger logger = LoggerFactory.getLogger(IndexManagerImpl.class);

    private static final String LIST_KEY_SPEC = ObjectivityTools.SWITCH_KEY_SPEC;
    private static final String LIST_INDEX_SPEC = ObjectivityTools.SWITCH_INDEX_SPEC;
    private static final String LIST_INDEX = "index";

    public IndexManagerImpl(SolneVia graph)
    {
        super(graph);
    }

    // -----------------------------------------------------------------------------
    //  Generic and Lucene indexes
    // -----------------------------------------------------------------------------

    @Override
    public <T extends Element> List<ExternalIndex<T>> getIndexes(EnumSet<IndexType> indexTypes) throws IndexException
    {
        return getIndexes(null, null, indexTypes);
    }

    /**
     * A null className gives the indexes of every class.
     */
    @Override
    public <T extends Element> List<ExternalIndex<T>> getIndexes(String className, EnumSet<IndexType> indexTypes) throws IndexException
    {
        return getIndexes(className, null, indexTypes);
    }

    /**
     * Generic and Lucene indexes are not kept per placer, so placerName does not narrow the
     * result. A Lucene index matches when the class it was created for is className. Lucene
     * indexes need their instance configured in this session, otherwise IndexException is thrown.
     */
    @Override
    public <T extends Element> List<ExternalIndex<T>> getIndexes(String className, String placerName, EnumSet<IndexType> indexTypes) throws IndexException
    {
        List<ExternalIndex<T>> indexes = new ArrayList<ExternalIndex<T>>();
        if (indexTypes == null)
        {
            indexTypes = ALL_INDEXES;
        }
        try
        {
            if (indexTypes.contains(IndexType.GENERIC_INDEX))
            {
                for (GenericIndexRecord record : IndexAdmin.getAllGenericIndexRecords())
                {
                    if (className == null || className.equals(record.getClassName()))
                    {
                        indexes.add(new GenericIndexImpl<T>(record.getClassName(), record.getFieldName(), record.getIndexName()));
                    }
                }
            }
            if (indexTypes.contains(IndexType.LUCENE_INDEX))
            {
                for (LuceneIndexRecord record : IndexAdmin.getAllLuceneIndexRecords())
                {
                    if (className == null || className.equals(record.getClassName()) || className.equals(record.getRequestedClassName()))
                    {
                        indexes.add(new LuceneIndexImpl<T>(record));
                    }
                }
            }
        }
        catch (ObjyRuntimeException e)
        {
            throw new IndexException(e);
        }
        return indexes;
    }

    /**
     * Fails if an index record with this name already exists, or if the field is missing or of a
     * type that cannot be indexed.
     */
    @Override
    public <T extends Element> GenericIndex<T> createGenericIndex(String indexName, String className, String fieldName) throws IndexException
    {
        try
        {
            GenericIndexImpl<T> index = new GenericIndexImpl<T>(className, fieldName, indexName);
            index.addIndexName(indexName);
            return index;
        }
        catch (ObjyRuntimeException e)
        {
            throw new IndexException(e);
        }
    }

    /**
     * indexName is the Lucene instance, which must be configured (Indexing.Lucene.Instances or
     * addLuceneIndexConfigForTransaction). An existing record for the instance and class is reused.
     */
    @Override
    public <T extends Element> LuceneIndex<T> createLuceneIndex(String indexName, String className, String... fieldNames) throws IndexException
    {
        try
        {
            return new LuceneIndexImpl<T>(indexName, className, fieldNames);
        }
        catch (ObjyRuntimeException e)
        {
            throw new IndexException(e);
        }
    }

    /**
     * Opens the Lucene index of instance indexName for className. Throws IndexException when no
     * such index was created or the instance is not configured in this session.
     */
    @Override
    public <T extends Element> LuceneIndex<T> getLuceneIndex(String className, String indexName) throws IndexException
    {
        try
        {
            LuceneIndexRecord record = IndexAdmin.getLuceneIndexRecordByName(indexName, null, className);
            return new LuceneIndexImpl<T>(record);
        }
        catch (ObjyRuntimeException e)
        {
            throw new IndexException(e);
        }
    }

    @Override
    public List<String> getGenericIndexNames() throws IndexException
    {
        List<String> names = new ArrayList<String>();
        try
        {
            for (GenericIndexRecord record : IndexAdmin.getAllGenericIndexRecords())
            {
                names.add(record.getIndexName());
            }
        }
        catch (ObjyRuntimeException e)
        {
            throw new IndexException(e);
        }
        return names;
    }

    @Override
    public <T extends Element> GenericIndex<T> getGenericIndexByName(String indexName) throws IndexException
    {
        try
        {
            GenericIndexRecord record = IndexAdmin.getGenericIndexRecordByName(indexName);
            if (record == null)
            {
                return null;
            }
            return new GenericIndexImpl<T>(record.getClassName(), record.getFieldName(), record.getIndexName());
        }
        catch (ObjyRuntimeException e)
        {
            throw new IndexException(e);
        }
    }

    // -----------------------------------------------------------------------------
    //  Graph indexes
    // -----------------------------------------------------------------------------

    @Override
    public void addGraphIndex(String indexName, String className, String[] fieldNames, boolean unique) throws IndexException
    {
        addGraphIndex(indexName, className, fieldNames, unique, null);
    }

    /**
     * Creates the key and index specifications named indexName when they do not exist yet, then
     * adds the index to placerName, or to the AutoPlacers when placerName is null. If a step
     * fails, the specifications made by this call are deleted again.
     */
    @Override
    public void addGraphIndex(String indexName, String className, String[] fieldNames, boolean unique, String placerName) throws IndexException
    {
        registerClass(className);

        GraphIndexDescription existing = findGraphIndex(listGraphIndexes(), indexName);
        boolean specsCreated = false;
        if (existing == null)
        {
            ToolParameters keyParams = toolParameters();
            keyParams.add(ObjectivityTools.SWITCH_NAME, indexName);
            keyParams.add(ObjectivityTools.SWITCH_CLASS, className);
            keyParams.add(ObjectivityTools.SWITCH_ATTRIBUTE, join(fieldNames));
            runTool(ObjectivityTools.COMMAND_ADD_KEY_SPEC, keyParams);

            try
            {
                ToolParameters specParams = toolParameters();
                specParams.add(ObjectivityTools.SWITCH_NAME, indexName);
                specParams.add(ObjectivityTools.SWITCH_KEY_SPEC, indexName);
                if (unique)
                {
                    specParams.add(ObjectivityTools.SWITCH_IS_UNIQUE);
                }
                runTool(ObjectivityTools.COMMAND_ADD_INDEX_SPEC, specParams);
            }
            catch (IndexException e)
            {
                deleteSpecQuietly(ObjectivityTools.COMMAND_DELETE_KEY_SPEC, indexName);
                throw e;
            }
            specsCreated = true;
        }

        try
        {
            ToolParameters indexParams = toolParameters();
            indexParams.add(ObjectivityTools.SWITCH_INDEX_SPEC, indexName);
            if (placerName != null)
            {
                indexParams.add(ObjectivityTools.SWITCH_OBJECT_PLACER, placerName);
            }
            runTool(ObjectivityTools.COMMAND_ADD_INDEX, indexParams);
        }
        catch (IndexException e)
        {
            if (specsCreated)
            {
                deleteSpecQuietly(ObjectivityTools.COMMAND_DELETE_INDEX_SPEC, indexName);
                deleteSpecQuietly(ObjectivityTools.COMMAND_DELETE_KEY_SPEC, indexName);
            }
            throw e;
        }
    }

    /**
     * Drops the index from every placer holding it and deletes its specifications.
     */
    @Override
    public void dropGraphIndex(String indexName) throws IndexException
    {
        dropGraphIndex(indexName, null);
    }

    /**
     * Drops the index from placerName only (all placers when null). Once no placer holds it, its
     * index specification is deleted, and its key specification too unless another index
     * specification uses it.
     */
    @Override
    public void dropGraphIndex(String indexName, String placerName) throws IndexException
    {
        List<GraphIndexDescription> all = listGraphIndexes();
        GraphIndexDescription index = findGraphIndex(all, indexName);
        if (index == null)
        {
            throw new IndexException("No graph index named [" + indexName + "] exists.");
        }

        List<String> placers;
        if (placerName == null)
        {
            placers = Arrays.asList(index.getObjectPlacers());
        }
        else if (index.isInPlacer(placerName))
        {
            placers = Arrays.asList(placerName);
        }
        else
        {
            throw new IndexException("The graph index [" + indexName + "] does not exist for placer [" + placerName + "].");
        }

        for (String placer : placers)
        {
            ToolParameters params = toolParameters();
            params.add(ObjectivityTools.SWITCH_INDEX_SPEC, indexName);
            params.add(ObjectivityTools.SWITCH_OBJECT_PLACER, placer);
            runTool(ObjectivityTools.COMMAND_DROP_INDEX, params);
        }

        if (placers.size() == index.getObjectPlacers().length)
        {
            ToolParameters specParams = toolParameters();
            specParams.add(ObjectivityTools.SWITCH_NAME, indexName);
            runTool(ObjectivityTools.COMMAND_DELETE_INDEX_SPEC, specParams);

            boolean keySpecShared = false;
            for (GraphIndexDescription other : all)
            {
                if (other != index && other.keySpecName.equals(index.keySpecName))
                {
                    keySpecShared = true;
                }
            }
            if (!keySpecShared)
            {
                ToolParameters keyParams = toolParameters();
                keyParams.add(ObjectivityTools.SWITCH_NAME, index.keySpecName);
                runTool(ObjectivityTools.COMMAND_DELETE_KEY_SPEC, keyParams);
            }
        }
    }

    /**
     * One description per index specification, with the placers that hold the index (none when it
     * was dropped from all of them but its specification is still there).
     *
     * @throws IndexException if an index has no index specification (MISSING_INDEX_SPEC) or its
     * index specification names no known key specification (MISSING_KEY_SPEC).
     */
    @Override
    public IndexDescription[] listAllGraphIndexes() throws IndexException
    {
        List<GraphIndexDescription> indexes = listGraphIndexes();
        return indexes.toArray(new IndexDescription[indexes.size()]);
    }

    /**
     * Runs "listindexes" and parses its output (format in the class comment).
     */
    private List<GraphIndexDescription> listGraphIndexes() throws IndexException
    {
        String output = runTool(ObjectivityTools.COMMAND_LIST_INDEXES, toolParameters());

        // keySpecName -> {className, fields}
        Map<String, String[]> keySpecs = new HashMap<String, String[]>();
        // indexSpecName -> {keySpecName, unique}, in listed order
        Map<String, String[]> indexSpecs = new LinkedHashMap<String, String[]>();
        // indexSpecName -> placers
        Map<String, List<String>> placers = new LinkedHashMap<String, List<String>>();

        if (output != null)
        {
            for (String line : output.split("\r?\n"))
            {
                String[] tokens = line.trim().split("\\s+");
                String kind = tokens[0];
                if (kind.equals(LIST_KEY_SPEC))
                {
                    keySpecs.put(tokens[1], new String[] { tokens[2], tokens[3] });
                }
                else if (kind.equals(LIST_INDEX_SPEC))
                {
                    indexSpecs.put(tokens[1], new String[] { tokens[2], tokens[3] });
                }
                else if (kind.equals(LIST_INDEX))
                {
                    List<String> indexPlacers = placers.get(tokens[1]);
                    if (indexPlacers == null)
                    {
                        indexPlacers = new ArrayList<String>();
                        placers.put(tokens[1], indexPlacers);
                    }
                    indexPlacers.add(tokens[2]);
                }
            }
        }

        for (Map.Entry<String, List<String>> entry : placers.entrySet())
        {
            String[] indexSpec = indexSpecs.get(entry.getKey());
            if (indexSpec == null)
            {
                throw IndexException.MISSING_INDEX_SPEC(entry.getKey(), entry.getValue().get(0));
            }
            if (!keySpecs.containsKey(indexSpec[0]))
            {
                throw IndexException.MISSING_KEY_SPEC(entry.getKey(), entry.getValue().get(0));
            }
        }

        List<GraphIndexDescription> indexes = new ArrayList<GraphIndexDescription>();
        for (Map.Entry<String, String[]> entry : indexSpecs.entrySet())
        {
            String indexName = entry.getKey();
            String keySpecName = entry.getValue()[0];
            List<String> indexPlacers = placers.get(indexName);
            if (indexPlacers == null)
            {
                indexPlacers = new ArrayList<String>();
            }
            String[] keySpec = keySpecs.get(keySpecName);
            if (keySpec == null)
            {
                throw IndexException.MISSING_KEY_SPEC(indexName, null);
            }
            indexes.add(new GraphIndexDescription(indexName, keySpec[0], keySpec[1].split(","),
                    Boolean.parseBoolean(entry.getValue()[1]), indexPlacers.toArray(new String[indexPlacers.size()]),
                    keySpecName));
        }
        return indexes;
    }

    private static GraphIndexDescription findGraphIndex(List<GraphIndexDescription> indexes, String indexName)
    {
        for (GraphIndexDescription index : indexes)
        {
            if (index.getIndexName().equals(indexName))
            {
                return index;
            }
        }
        return null;
    }

    /**
     * Registers the class so that its schema exists before the index tools look for it.
     */
    private void registerClass(String className) throws IndexException
    {
        try
        {
            _graph.getConnection().registerClass(className);
        }
        catch (NonPersistentClassException e)
        {
            throw new IndexException(className + " is not a persistent type. Class must be "
                    + "either derived from BaseEdge or BaseVertex to be indexed");
        }
        catch (JavaClassNotFoundException e)
        {
            // Ignore. Schema exists in database
        }
        catch (ObjyRuntimeException e)
        {
            throw new IndexException(e);
        }
    }

    /**
     * Tool parameters holding the boot file of this graph.
     */
    private ToolParameters toolParameters()
    {
        ToolParameters params = new ToolParameters();
        params.add(ObjectivityTools.SWITCH_BOOT, _graph.getConnection().getBootFilePath());
        return params;
    }

    /**
     * Runs an index tool; a failure comes back as IndexException.
     */
    private static String runTool(String tool, ToolParameters params) throws IndexException
    {
        logger.debug("Running index tool {}", tool);
        try
        {
            return ObjectivityTools.executeUTICommand(tool, params);
        }
        catch (StorageException e)
        {
            throw new IndexException(e.getMessage(), e);
        }
        catch (ObjyRuntimeException e)
        {
            throw new IndexException("Objectivity/DB command '" + tool + "' failed", e);
        }
    }

    /**
     * Undoes a specification made by a failed addGraphIndex; a failure here is only logged.
     */
    private void deleteSpecQuietly(String tool, String name)
    {
        try
        {
            ToolParameters params = toolParameters();
            params.add(ObjectivityTools.SWITCH_NAME, name);
            runTool(tool, params);
        }
        catch (IndexException e)
        {
            logger.warn("Could not undo specification {} with {}: {}", name, tool, e.getMessage());
        }
    }

    private static String join(String[] values)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * A graph index as read from "listindexes".
     */
    private static class GraphIndexDescription implements IndexDescription
    {
        private final String indexName;
        private final String className;
        private final String[] fields;
        private final boolean unique;
        private final String[] placers;
        private final String keySpecName;

        GraphIndexDescription(String indexName, String className, String[] fields, boolean unique, String[] placers, String keySpecName)
        {
            this.indexName = indexName;
            this.className = className;
            this.fields = fields;
            this.unique = unique;
            this.placers = placers;
            this.keySpecName = keySpecName;
        }

        @Override
        public String getIndexName()
        {
            return indexName;
        }

        @Override
        public String getIndexedClass()
        {
            return className;
        }

        @Override
        public String[] getIndexedFields()
        {
            return fields.clone();
        }

        @Override
        public boolean isUnique()
        {
            return unique;
        }

        @Override
        public String[] getObjectPlacers()
        {
            return placers.clone();
        }

        boolean isInPlacer(String placerName)
        {
            return Arrays.asList(placers).contains(placerName);
        }

        boolean hasDefinition(String className, String[] fields, boolean unique)
        {
            return this.className.equals(className) && Arrays.equals(this.fields, fields) && this.unique == unique;
        }

        /**
         * Same name, class, fields (in order), uniqueness and placers (in any order).
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!(obj instanceof IndexDescription))
            {
                return false;
            }
            IndexDescription other = (IndexDescription) obj;
            if (!indexName.equals(other.getIndexName()) || !hasDefinition(other.getIndexedClass(), other.getIndexedFields(), other.isUnique()))
            {
                return false;
            }
            String[] mine = placers.clone();
            String[] theirs = other.getObjectPlacers();
            if (theirs == null)
            {
                return false;
            }
            theirs = theirs.clone();
            Arrays.sort(mine);
            Arrays.sort(theirs);
            return Arrays.equals(mine, theirs);
        }

        @Override
        public int hashCode()
        {
            return indexName.hashCode() * 31 + className.hashCode();
        }
    }
}
