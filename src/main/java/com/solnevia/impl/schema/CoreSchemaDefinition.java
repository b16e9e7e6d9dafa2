/*
 * Defines the persistent class layouts of the core schema. The SchemaClass enum pairs each class
 * with a namespace and a name, and takes its type number from its position in the enum.
 * applySchema walks those entries to propose each class with its base and attributes. Each
 * proposal goes through the inherited createClass, and attribute calls follow only when it returns
 * true. After every class is proposed, the top-level module activates all proposals in one step.
 */
package com.solnevia.impl.schema;

import com.objy.as.app.d_Access_Kind;
import com.objy.as.app.d_Module;
import com.objy.as.app.ooBaseType;

/**
 * Defines the core schema.
 */
public class CoreSchemaDefinition extends SchemaDefinition
{
	/**
	 * Offset added to each enum ordinal, so the first entry gets type number 15000 and each later
	 * entry is one higher.
	 */
	private static final int IG_TYPE_NUMBER_BASE = 15_000;

    //-----------------------------------------------------------------------------------
    // SchemaClass

    /*
     * IMPORTANT:
     * The Schema Class definitions must be in a very specific sequence, since each type number
     * is derived from the ordinal position of its entry. Any changes to these entries should be
     * considered carefully.
     */

    enum SchemaClass implements ClassDescriptor
    {
        /**
         * Ordinal 0, so type number 15000.
         */
        INDEX_RECORD("solnevia_indexing_impl", "IndexRecord"),
        LUCENE_INDEX_RECORD("solnevia_indexing_impl", "LuceneIndexRecord"),
        GENERIC_COMPARATOR("solnevia_indexing_impl", "GenericComparator"),
        GENERIC_INDEX_RECORD("solnevia_indexing_impl", "GenericIndexRecord"),
        IG_CONFIGURATION("solnevia_impl", "IGConfiguration"),
        CONFIGURATION_VALUE("solnevia_impl", "ConfigurationValue"),
        IG_NAMES("solnevia_impl", "IGNames"),
        OBJECTIVITY_ELEMENT("solnevia_impl", "ObjectivityElement"),
        OBJECTIVITY_EDGE("solnevia_impl", "ObjectivityEdge"),
        BASE_EDGE("solnevia", "BaseEdge"),
        OBJECTIVITY_VERTEX("solnevia_impl", "ObjectivityVertex"),
        BASE_VERTEX("solnevia", "BaseVertex"),
        OBJECTIVITY_CONNECTOR("solnevia_impl", "ObjectivityConnector"),
        OBJECTIVITY_EDGE_ARRAY("solnevia_impl", "ObjectivityEdgeArray"),
        PERSISTENT_STATISTICS("solnevia_impl_statistics", "PersistentStatistics"),
        IG_LOCK_OBJECT("solnevia_impl", "IGLockObject"),
        ELEMENT_DATA("solnevia", "ElementData"),
        FLEXIBLE_EDGE_CHUNK("solnevia_impl", "FlexibleEdgeChunk"),
        ARRAY_BASED_EDGE_CHUNK("solnevia_impl", "ArrayBasedEdgeChunk"),
        MULTI_VARRAY_CHUNK("solnevia_impl", "MultiVArrayChunk"),
        MULTI_FIXED_CHUNK_THREE("solnevia_impl", "MultiFixedChunkThree"),
        MULTI_FIXED_CHUNK_TEN("solnevia_impl", "MultiFixedChunkTen"),
        EMBEDDED_EDGE_RECORD("solnevia_impl", "EmbeddedEdgeRecord"),
        EMBEDDED_VARRAY_CHUNK("solnevia_impl", "EmbeddedVArrayChunk"),
        EMBEDDED_FIXED_CHUNK_TEN("solnevia_impl", "EmbeddedFixedChunkTen"),
        EMBEDDED_FIXED_CHUNK_THREE("solnevia_impl", "EmbeddedFixedChunkThree"),
        IG_MAP("solnevia_impl", "IGMap"),
        
        //*** Persistent Policy Classes
        PERSISTENT_POLICY("com_solnevia_policies_impl", "PersistentDataPolicy"),
        /**
         * Ordinal 28, type number 15028; PERSISTENT_POLICY just above is 27.
         */
        PERSISTENT_POLICY_CHAIN("com_solnevia_policies_impl", "PersistentPolicyChain"),

        //*** Graph Navigation Classes
        GRAPH_VIEW_OPERATION("com_solnevia_navigation_impl", "GraphViewOperationImpl"),
        INCLUDE_VIEW_OPERATION("com_solnevia_navigation_impl", "IncludeOperation"),
        EXCLUDE_VIEW_OPERATION("com_solnevia_navigation_impl", "ExcludeOperation"),
        PERSISTENT_GRAPH_VIEW("com_solnevia_navigation_impl", "PersistentGraphView"),

        /**
         * Ordinal 33, type number 15033; the 64-bit-flag variants start here, after the navigation
         * classes rather than next to their 32-bit counterparts.
         */
        MULTI_VARRAY_CHUNK_EXTRA("solnevia_impl", "MultiVArrayChunkExtra"),
        MULTI_FIXED_THREE_64_FLAGS("solnevia_impl", "MultiFixedThree64Flags"),
        MULTI_FIXED_TEN_64_FLAGS("solnevia_impl", "MultiFixedTen64Flags"),
        EMBEDDED_EDGE_RECORD_64_FLAG("solnevia_impl", "EmbeddedEdgeRecord64Flag"),
        EMBEDDED_VARRAY_64_RECORDS("solnevia_impl", "EmbeddedVArray64Records"),
        EMBEDDED_FIXED_THREE_64_RECORDS("solnevia_impl", "EmbeddedFixedThree64Records"),
        EMBEDDED_FIXED_TEN_64_RECORDS("solnevia_impl", "EmbeddedFixedTen64Records"),
        
        /**
         * Ordinal 40, type number 15040, the last entry; entries appended after it get 15041 and
         * up without shifting any existing number.
         */
        TARGETLESS_TASK_VERTEX_ROOT("solnevia_impl", "TargetlessTaskVertexRoot");


        // ---------------------------------------
        // Instance members

        private String namespace;
        private String name;

        // ---------------------------------------
        // Constructors

        SchemaClass(String namespaceIn, String nameIn)
        {
            namespace = namespaceIn;
            name = nameIn;
        }

        // ---------------------------------------
        // Property methods

        public int getTypeNumber() {
			// Worked example: PERSISTENT_GRAPH_VIEW has ordinal 32, so this returns 15000 + 32 =
			// 15032; reordering or inserting entries above it would change the value.
			return IG_TYPE_NUMBER_BASE + ordinal();
		}

        public String getNamespace()
        {
            return namespace;
        }

        public String getName()
        {
            return name;
        }
    }

    //-----------------------------------------------------------------------------------

    private static final String INTERNAL_POLICY_NAMESPACE       = "com_solnevia_policies_impl";
    private static final String INTERNAL_NAVIGATION_NAMESPACE   = "com_solnevia_navigation_impl";

    /**
     * The order of createClass calls here differs from the enum order, so it does not affect type
     * numbers. In this method every base class is created before the classes that derive from it,
     * and every embedded record class is created before the chunks that embed it.
     */
    @Override
    public void applySchema()
    {
        if (createClass(SchemaClass.INDEX_RECORD)) {
            addString("indexName");
            addString("className");
            addString("fieldName");
            addBasic("fieldType", ooBaseType.ooINT16);
        }
        
        if (createClass(SchemaClass.LUCENE_INDEX_RECORD, SchemaClass.INDEX_RECORD)) {
            addString("requestedClassName");
        }
        
        if (createClass(SchemaClass.GENERIC_INDEX_RECORD, SchemaClass.INDEX_RECORD)) {
            // Generic indexes keep a reference to their tree set.
            addRef("treeSet", "ooTreeSetX", null, false);
        }
        
        // The boolean overload is used because the base here is a library class named by the
        // string ooCompare, not a SchemaClass, so it is attached directly through proposedClass.
        if (createClass(SchemaClass.GENERIC_COMPARATOR, false)) {
            // Generic compare
            proposedClass.add_base_class(-1, d_Access_Kind.d_PUBLIC, "ooCompare");
        }
        
        if (createClass(SchemaClass.IG_CONFIGURATION)) {
            addRef("_configMap", "ooMap", null, false);
        }
        if (createClass(SchemaClass.CONFIGURATION_VALUE)) {
            addString("value");
        }
        if (createClass(SchemaClass.IG_NAMES)) {
            addRef("_namesMap", "ooMap", null, false);
        }

        // Created with no attributes of its own; it serves as the base for both the edge and the
        // vertex classes below.
        createClass(SchemaClass.OBJECTIVITY_ELEMENT);

        if (createClass(SchemaClass.OBJECTIVITY_EDGE, SchemaClass.OBJECTIVITY_ELEMENT)) {
            // OBJECTIVITY_CONNECTOR is referenced here although its own createClass call comes
            // further down.
            addRef("origin", SchemaClass.OBJECTIVITY_CONNECTOR);
            addRef("target", SchemaClass.OBJECTIVITY_CONNECTOR);
        }
        
        createClass(SchemaClass.BASE_EDGE, SchemaClass.OBJECTIVITY_EDGE);
        
        if (createClass(SchemaClass.OBJECTIVITY_VERTEX, SchemaClass.OBJECTIVITY_ELEMENT)) {
            addRef("connector", SchemaClass.OBJECTIVITY_CONNECTOR);
        }

        createClass(SchemaClass.BASE_VERTEX, SchemaClass.OBJECTIVITY_VERTEX);

        if (createClass(SchemaClass.OBJECTIVITY_CONNECTOR)) {
            addBasic("vertexType", ooBaseType.ooINT16);
            addBasic("edgeCount", ooBaseType.ooINT32);
            // Points to OBJECTIVITY_EDGE_ARRAY, which is created in the next block.
            addRef("edgeDetail", SchemaClass.OBJECTIVITY_EDGE_ARRAY);
            addRef("vertex", SchemaClass.OBJECTIVITY_VERTEX);
        }

        // Holds three variable arrays, flags, peers and edges, plus a link named previous back to
        // another instance of the same class.
        if (createClass(SchemaClass.OBJECTIVITY_EDGE_ARRAY)) {
            addBasic("insertAt", ooBaseType.ooINT16);
            addRef("previous", SchemaClass.OBJECTIVITY_EDGE_ARRAY, true);
            addVArrayOfBasic("flags", ooBaseType.ooINT32);
            addVArrayOfRef("peers", SchemaClass.OBJECTIVITY_CONNECTOR);
            addVArrayOfRef("edges", SchemaClass.OBJECTIVITY_EDGE);
        }

        if (createClass(SchemaClass.FLEXIBLE_EDGE_CHUNK)) {
            // The previous and next links are proposed with protected access and are inherited by
            // ARRAY_BASED_EDGE_CHUNK and every chunk class derived from it below.
            addRef("previous", SchemaClass.FLEXIBLE_EDGE_CHUNK, false, d_Access_Kind.d_PROTECTED);
            addRef("next", SchemaClass.FLEXIBLE_EDGE_CHUNK, false, d_Access_Kind.d_PROTECTED);
        }
        if (createClass(SchemaClass.ARRAY_BASED_EDGE_CHUNK, SchemaClass.FLEXIBLE_EDGE_CHUNK)) {
            addBasic("insertAt", ooBaseType.ooINT16, d_Access_Kind.d_PROTECTED);
        }

        
        // This local holds false and is passed to the boolean createClass overload for both
        // embedded record classes.
        boolean abstractClass = false;
        if (createClass(SchemaClass.EMBEDDED_EDGE_RECORD, abstractClass)) {
            addBasic("flags", ooBaseType.ooINT32);
            addRef("peer", SchemaClass.OBJECTIVITY_CONNECTOR, false);
            addRef("edge", SchemaClass.OBJECTIVITY_EDGE, false);
        }
        
        if (createClass(SchemaClass.EMBEDDED_VARRAY_CHUNK, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addVArrayOfEmbedded("records", SchemaClass.EMBEDDED_EDGE_RECORD);
        }

        // Fixed embedded array of 10 records; the block after it builds the same layout with 3.
        if (createClass(SchemaClass.EMBEDDED_FIXED_CHUNK_TEN, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addEmbeddedArray("records", SchemaClass.EMBEDDED_EDGE_RECORD, 10L);
        }

        if (createClass(SchemaClass.EMBEDDED_FIXED_CHUNK_THREE, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addEmbeddedArray("records", SchemaClass.EMBEDDED_EDGE_RECORD, 3L);
        }

        // Same three variable arrays as OBJECTIVITY_EDGE_ARRAY, but inheriting the chunk links and
        // insertAt from ARRAY_BASED_EDGE_CHUNK.
        if (createClass(SchemaClass.MULTI_VARRAY_CHUNK, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addVArrayOfBasic("flags", ooBaseType.ooINT32);
            addVArrayOfRef("peers", SchemaClass.OBJECTIVITY_CONNECTOR);
            addVArrayOfRef("edges", SchemaClass.OBJECTIVITY_EDGE);
        }

        if (createClass(SchemaClass.MULTI_FIXED_CHUNK_THREE, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            // Three parallel fixed arrays of equal length 3 for flags, peers and edges; the TEN
            // variant uses length 10.
            addBasicArray("flags", ooBaseType.ooINT32, 3L);
            addFixedArrayOfRef("peers", SchemaClass.OBJECTIVITY_CONNECTOR, 3L);
            addFixedArrayOfRef("edges", SchemaClass.OBJECTIVITY_EDGE, 3L);
        }

        if (createClass(SchemaClass.MULTI_FIXED_CHUNK_TEN, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addBasicArray("flags", ooBaseType.ooINT32, 10L);
            addFixedArrayOfRef("peers", SchemaClass.OBJECTIVITY_CONNECTOR, 10L);
            addFixedArrayOfRef("edges", SchemaClass.OBJECTIVITY_EDGE, 10L);
        }

        // Six 64-bit integer attributes followed by one string attribute.
        if (createClass(SchemaClass.PERSISTENT_STATISTICS)) {
            addBasic("_createdDate", ooBaseType.ooINT64);
            addBasic("_lastUpdate", ooBaseType.ooINT64);
            addBasic("_transactionCount", ooBaseType.ooINT64);
            addBasic("_avgTransactionSize", ooBaseType.ooINT64);
            addBasic("_vertexCount", ooBaseType.ooINT64);
            addBasic("_edgeCount", ooBaseType.ooINT64);
            addString("_createdHost");
        }

        // Created with no attributes of its own, as is ELEMENT_DATA below.
        createClass(SchemaClass.IG_LOCK_OBJECT);

        createClass(SchemaClass.ELEMENT_DATA);

        if(createClass(SchemaClass.IG_MAP)) {
            addRef("_internalsMap", "ooMap", null, false);
        }

        if (createClass(SchemaClass.PERSISTENT_POLICY)) {
            addString("_key");
            addString("_data");
        }

        if(createClass(SchemaClass.PERSISTENT_POLICY_CHAIN)) {
            addVArrayOfRef("_policies", SchemaClass.PERSISTENT_POLICY);
        }

        // Base for the include and exclude operations, which add no attributes of their own.
        if(createClass(SchemaClass.GRAPH_VIEW_OPERATION)) {
            addBasic("_typeId", ooBaseType.ooINT64);
            addString("_predicate");
        }
        
        createClass(SchemaClass.INCLUDE_VIEW_OPERATION, SchemaClass.GRAPH_VIEW_OPERATION);
        
        createClass(SchemaClass.EXCLUDE_VIEW_OPERATION, SchemaClass.GRAPH_VIEW_OPERATION);
        
        // _operations holds references to GRAPH_VIEW_OPERATION, so the include and exclude
        // subclasses are stored through that base type.
        if(createClass(SchemaClass.PERSISTENT_GRAPH_VIEW)) {
            addBasic("_capacity", ooBaseType.ooINT32);
            addVArrayOfRef("_operations", SchemaClass.GRAPH_VIEW_OPERATION);
            addBasic("_insertAt", ooBaseType.ooINT16);
            addString("_description");
        }


        // Same shape as MULTI_VARRAY_CHUNK except the flags are unsigned 64-bit instead of signed
        // 32-bit.
        if (createClass(SchemaClass.MULTI_VARRAY_CHUNK_EXTRA, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addVArrayOfBasic("flags", ooBaseType.ooUINT64);
            addVArrayOfRef("peers", SchemaClass.OBJECTIVITY_CONNECTOR);
            addVArrayOfRef("edges", SchemaClass.OBJECTIVITY_EDGE);
        }
        
        // The 64-bit counterpart of EMBEDDED_EDGE_RECORD, with the same peer and edge references.
        if (createClass(SchemaClass.EMBEDDED_EDGE_RECORD_64_FLAG, abstractClass)) {
            addBasic("flags", ooBaseType.ooUINT64);
            addRef("peer", SchemaClass.OBJECTIVITY_CONNECTOR, false);
            addRef("edge", SchemaClass.OBJECTIVITY_EDGE, false);
        }
        
        if (createClass(SchemaClass.EMBEDDED_VARRAY_64_RECORDS, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addVArrayOfEmbedded("records", SchemaClass.EMBEDDED_EDGE_RECORD_64_FLAG);
        }

        // The TEN variant is created before THREE here, while the enum lists THREE first; type
        // numbers still follow the enum.
        if (createClass(SchemaClass.EMBEDDED_FIXED_TEN_64_RECORDS, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addEmbeddedArray("records", SchemaClass.EMBEDDED_EDGE_RECORD_64_FLAG, 10L);
        }

        if (createClass(SchemaClass.EMBEDDED_FIXED_THREE_64_RECORDS, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addEmbeddedArray("records", SchemaClass.EMBEDDED_EDGE_RECORD_64_FLAG, 3L);
            }

        // Unsigned 64-bit flags with parallel peer and edge arrays of length 3, mirroring
        // MULTI_FIXED_CHUNK_THREE.
        if (createClass(SchemaClass.MULTI_FIXED_THREE_64_FLAGS, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addBasicArray("flags", ooBaseType.ooUINT64, 3L);
            addFixedArrayOfRef("peers", SchemaClass.OBJECTIVITY_CONNECTOR, 3L);
            addFixedArrayOfRef("edges", SchemaClass.OBJECTIVITY_EDGE, 3L);
        }

        if (createClass(SchemaClass.MULTI_FIXED_TEN_64_FLAGS, SchemaClass.ARRAY_BASED_EDGE_CHUNK)) {
            addBasicArray("flags", ooBaseType.ooUINT64, 10L);
            addFixedArrayOfRef("peers", SchemaClass.OBJECTIVITY_CONNECTOR, 10L);
            addFixedArrayOfRef("edges", SchemaClass.OBJECTIVITY_EDGE, 10L);
        }
        
        // Derives from OBJECTIVITY_VERTEX and adds no attributes, so it inherits the connector
        // reference.
        createClass(SchemaClass.TARGETLESS_TASK_VERTEX_ROOT, SchemaClass.OBJECTIVITY_VERTEX);
        
        // Ensure newly created classes will be committed to the database schema.
        d_Module.top_level().activate_proposals();
    }
}
