/*
 * Declares the persistent classes and bidirectional associations of the pipelining plugin through
 * the SchemaDefinition helpers, then activates the proposed schema. SchemaClass gives each class a
 * namespace, a name and a type number; AssocNumbers gives each association a number. Both numbers
 * come from a shared base plus the enum ordinal. applySchema calls createClass for each class and
 * adds its attributes only when that call returns true. Each association is declared twice, once
 * from each end, and the two ends share one AssocNumbers member but add different high-bit
 * offsets.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.impl.schema.AssociationDescriptor;
import com.solnevia.impl.schema.ClassDescriptor;
import com.solnevia.impl.schema.SchemaDefinition;
import com.objy.as.app.d_Module;
import com.objy.as.app.ooBaseType;

public class PBPSchemaDefinition extends SchemaDefinition {

    /**
     * Namespaces are written with underscores, not dots, and are handed to the schema together
     * with each class name.
     */
    private static final String PBP_PERSISTENT_NAMESPACE = "com_solnevia_impl_plugins_pbp_persistent";
    private static final String PBP_PIPELINE_NAMESPACE = "com_solnevia_impl_plugins_pbp_pipelining";
    private static final String INTERNAL_PIPELINE_NAMESPACE = "solnevia_impl_plugins_pbp_pipelining";
    private static final String PBP_PIPELINE_TASKS_NAMESPACE = "com_solnevia_impl_plugins_pbp_pipelining_tasks";
    private static final String PUBLIC_TASKING_NAMESPACE = "com_solnevia_tasking";
    
    /**
     * Type numbers and association numbers both start at 15850 and grow by enum ordinal.
     */
    private static final int PBP_TYPE_NUMBER_BASE = 15850;
    private static final int PBP_ASSOC_NUMBER_BASE = 15850;

    /**
     * Because getTypeNumber is the base plus ordinal(), inserting or reordering constants shifts
     * the type number of every later class. Appending at the end leaves existing numbers
     * unchanged.
     */
    enum SchemaClass implements ClassDescriptor {
        PERSISTENT_GROUP(PBP_PERSISTENT_NAMESPACE, "PersistentGroup"),
        PERSISTENT_PLACEMENT(PBP_PERSISTENT_NAMESPACE, "PersistentPlacement"),
        PERSISTENT_PIPELINE_STORAGE(PBP_PERSISTENT_NAMESPACE, "PersistentPipelineStorage"),
        PERSISTENT_PIPELINE_MANAGER(PBP_PERSISTENT_NAMESPACE, "PersistentPipelineManager"),
        PERSISTENT_PIPELINE_SPECIFICATION(PBP_PERSISTENT_NAMESPACE, "PersistentPipelineSpecification"),
        PERSISTENT_PIPELINE(PBP_PERSISTENT_NAMESPACE, "PersistentPipeline"),
        PERSISTENT_DB_PIPELINE_MAP(PBP_PERSISTENT_NAMESPACE, "PersistentDBPipelineMap"),
        PERSISTENT_PL_MANAGEMENT(PBP_PERSISTENT_NAMESPACE, "PersistentPLManagement"),
        PIPELINE_TASK(PBP_PIPELINE_NAMESPACE, "PipelineTask"),
        EDGE_ENDPOINT_TASK(PBP_PIPELINE_NAMESPACE, "EdgeEndpointTask"),
        PIPELINE_CREATION_LOCK(PBP_PIPELINE_NAMESPACE, "PipelineCreationLock"),
        TARGETLESS_TASK_SIGNAL(PBP_PIPELINE_NAMESPACE, "TargetlessTaskSignal"),
        CUSTOM_TASK(PUBLIC_TASKING_NAMESPACE, "CustomTask"),
        TARGET_TASK(PUBLIC_TASKING_NAMESPACE, "TargetTask"),

        CONNECTOR_UPDATE_TASK(PBP_PIPELINE_NAMESPACE, "ConnectorUpdateTask"),
        TARGET_ELEMENT_UPDATER_TASK(PBP_PIPELINE_TASKS_NAMESPACE, "TargetElementUpdater"),
        QUERY_TASK(PUBLIC_TASKING_NAMESPACE, "QueryTask"),
        REPRESENT_SINGLE_TASK(PBP_PIPELINE_TASKS_NAMESPACE, "RepresentSingleTask"),
        REPRESENT_TRIPLE_TASK(PBP_PIPELINE_TASKS_NAMESPACE, "RepresentTripleTask"),
        BACKWARDS_TRIPLE_TASK(PBP_PIPELINE_TASKS_NAMESPACE, "BackwardsTripleTask"),
        NAME_VERTEX_TASK(PBP_PIPELINE_TASKS_NAMESPACE, "NameVertexTask"),
        EDGE_TRIPLE_TASK(PBP_PIPELINE_TASKS_NAMESPACE, "EdgeTripleTask"),
        
        //Agent Profile Class
        PIPELINE_AGENT_PROFILE(INTERNAL_PIPELINE_NAMESPACE, "PipelineAgentProfile"),
        PIPELINE_AGENT_REPORT(INTERNAL_PIPELINE_NAMESPACE, "PipelineAgentReport");

        private String namespace;
        private String name;
        
        private SchemaClass(String namespace, String name) {
        	this.namespace = namespace;
        	this.name = name;
        }

        @Override
        public int getTypeNumber() {
            // For example, PERSISTENT_GROUP (ordinal 0) gets 15850, PIPELINE_TASK (ordinal 8) gets
            // 15858 and PIPELINE_AGENT_REPORT (ordinal 23) gets 15873.
            return PBP_TYPE_NUMBER_BASE + ordinal();
        }

		@Override
		public String getNamespace() {
			return namespace;
		}

		@Override
		public String getName() {
			return name;
		}
    }
    /**
     * Each association number is base plus ordinal, so the six members map to 15850 through 15855.
     * Reordering them changes the numbers that both ends of each pair are built from.
     */
    enum AssocNumbers implements AssociationDescriptor {
        PERSISTENT_GROUP_BIDIR_PERSISTENT_GROUP_LIST,
        PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION,
        PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_STORAGE,
        PERSISTENT_PIPELINE_STORAGE_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION,
        PERSISTENT_PIPELINE_BIDIR_PIPELINE_TASKS,
        
        AGENT_PROFILE_BIDIR_AGENT_REPORTS,
        
        /**
         * The lone semicolon closes the constant list so the enum can declare getAn; the trailing
         * comma before it is legal.
         */
        ;
        @Override
        public long getAn() {
            return PBP_ASSOC_NUMBER_BASE + ordinal();
        }
    }

    /**
     * The add calls take no class argument, so each one relies on directly following the
     * createClass it belongs to. Moving an add call out of its block would attach the attribute to
     * a different class.
     */
    @Override
    public void applySchema() {
        if (createClass( SchemaClass.PERSISTENT_PLACEMENT)) {
            addBasic("revisionNumber", ooBaseType.ooINT32);
            // A built-in collection class is referenced by bare name with a null namespace, unlike
            // plugin classes, which pass the enum's namespace.
            addRef("groups", "ooMap", null, false);
            addBasic("pipelineLockId", ooBaseType.ooINT64);
        }

        if (createClass(SchemaClass.PERSISTENT_GROUP)) {
            addString("name");
            // Ordinal 1 gives 15851; adding 1<<28 (268435456) and 1<<26 (67108864) yields
            // 335560171. The inverse end in PERSISTENT_PIPELINE_SPECIFICATION uses 2<<28 and 2<<26
            // instead, giving 671104491.
            long bidir_an = AssocNumbers.PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION.getAn()+ (1L << 28) + (1L << 26);
            // The inverse name "groups" must match the field that
            // PERSISTENT_PIPELINE_SPECIFICATION declares, which in turn names "pipelining" back.
            addBiDir("pipelining", SchemaClass.PERSISTENT_PIPELINE_SPECIFICATION, /*collection*/false, /*sorted*/false, /*reverseTraverse*/true, "groups", true, bidir_an);
            // Ordinal 2 gives 15852; adding 3<<28 and 1<<26 yields 872431084. The "owner" end in
            // PERSISTENT_PIPELINE_STORAGE adds 2<<26 instead, giving 939539948.
            long bidir_an2 = AssocNumbers.PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_STORAGE.getAn() + (3L << 28) + (1L << 26);
            addBiDir("storage", SchemaClass.PERSISTENT_PIPELINE_STORAGE, /*collection*/false, /*sorted*/false, /*reverseTraverse*/true, "owner", false, bidir_an2);
        }        
        
    	if( this.createClass( SchemaClass.PERSISTENT_PIPELINE_MANAGER) ) {
    		this.addString( "managerName" );
    		// Pipeline identifiers are kept as a variable array of 64-bit integers rather than as
    		// references.
    		this.addVArrayOfBasic( "pipelineOids", ooBaseType.ooINT64 );
    	}
    	
        if (createClass(SchemaClass.PERSISTENT_PIPELINE_SPECIFICATION)) {        	
            // The other end of the group/specification pair uses the same member with 2<<28 and
            // 2<<26. This is the only bidirectional field here marked sorted.
            long bidir_an = AssocNumbers.PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION.getAn()+ (2L << 28) + (2L << 26);
            addBiDir("groups", SchemaClass.PERSISTENT_GROUP, /*collection*/false, /*sorted*/true, /*reverseTraverse*/true, "pipelining", false, bidir_an);
            // The specification/storage pair (ordinal 3, 15853) uses 3<<28 on both ends and 2<<26
            // on this end. The storage end uses 1<<26.
            long bidir_an2 = AssocNumbers.PERSISTENT_PIPELINE_STORAGE_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION.getAn()+ (3L << 28) + (2L << 26);
            addBiDir("storage", SchemaClass.PERSISTENT_PIPELINE_STORAGE,  /*collection*/false, /*sorted*/false, /*reverseTraverse*/true, "specification", false, bidir_an2);
            addBasic("pipelineCount", ooBaseType.ooINT32);
            addBasic("lowFlushCount", ooBaseType.ooINT32);
            addBasic("highFlushCount", ooBaseType.ooINT32);
            addBasic("maxTimeToLive", ooBaseType.ooINT32);
            addBasic("isEnabled", ooBaseType.ooBOOLEAN);
        }

        if (createClass(SchemaClass.PERSISTENT_PIPELINE)) {
            // This class does not have any placement references.
            addString("pipelineName");
            // The pipeline/tasks pair (ordinal 4, 15854) passes reverseTraverse false on both
            // ends, unlike the group, specification and storage pairs.
            long bidir_an = AssocNumbers.PERSISTENT_PIPELINE_BIDIR_PIPELINE_TASKS.getAn()+ (3L << 28) + (1L << 26);
            addBiDir("tasks", SchemaClass.PIPELINE_TASK, /*collection*/false, /*sorted*/false, /*reverseTraverse*/false, "pipeline", false, bidir_an);
            addString("timeStamp");
            addString("bloomFilter");
        }

        if (createClass(SchemaClass.PERSISTENT_PIPELINE_STORAGE)) {
            long bidir_an = AssocNumbers.PERSISTENT_PIPELINE_STORAGE_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION.getAn()+ (3L << 28) + (1L << 26);        	
            addBiDir("specification", SchemaClass.PERSISTENT_PIPELINE_SPECIFICATION,  /*collection*/false, /*sorted*/false, /*reverseTraverse*/true, "storage", false, bidir_an);
            long bidir_an2 = AssocNumbers.PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_STORAGE.getAn() + (3L << 28) + (2L << 26);
            addBiDir("owner", SchemaClass.PERSISTENT_GROUP, /*collection*/false, /*sorted*/false, /*reverseTraverse*/true, "storage", false, bidir_an2);
            addString("groupName");
            // The referenced class name and namespace are read from the enum, so the reference
            // follows any rename of PERSISTENT_PL_MANAGEMENT.
            addRef("management", SchemaClass.PERSISTENT_PL_MANAGEMENT.getName(), SchemaClass.PERSISTENT_PL_MANAGEMENT.getNamespace(), false);
        }

        if (createClass(SchemaClass.PERSISTENT_DB_PIPELINE_MAP)) {
            // Keys and values sit in two separate variable arrays, of 32-bit and 64-bit integers
            // respectively, alongside a 32-bit index.
            this.addVArrayOfBasic( "m_keys", ooBaseType.ooINT32 );
            this.addVArrayOfBasic( "m_values", ooBaseType.ooINT64 );
            this.addBasic( "current_index", ooBaseType.ooINT32 );
        }

        if (createClass(SchemaClass.PERSISTENT_PL_MANAGEMENT)) {
            // idMap points to PERSISTENT_DB_PIPELINE_MAP by the enum's name and namespace, while
            // mapList uses a built-in class with a null namespace.
            this.addRef( "mapList", "ooTreeListX", null, false );
            this.addRef( "idMap", SchemaClass.PERSISTENT_DB_PIPELINE_MAP.getName(), SchemaClass.PERSISTENT_DB_PIPELINE_MAP.getNamespace(), false );
        }

        if (createClass(SchemaClass.PIPELINE_TASK)) {
        	// This is the task end of the pair declared at "tasks" in PERSISTENT_PIPELINE: 15854
        	// plus 3<<28 and 2<<26.
        	long bidir_an = AssocNumbers.PERSISTENT_PIPELINE_BIDIR_PIPELINE_TASKS.getAn()+ (3L << 28) + (2L << 26);        	
            addBiDir("pipeline", SchemaClass.PERSISTENT_PIPELINE,  /*collection*/false, /*sorted*/false, /*reverseTraverse*/false, "tasks", false, bidir_an);
            addBasic("failureRetryCount", ooBaseType.ooINT16);
            addBasic("retryCount", ooBaseType.ooINT16);
        }

        // Passing PIPELINE_TASK as the second argument makes it the parent, so this class carries
        // the pipeline link and retry counters plus its own edge fields.
        if (createClass(SchemaClass.EDGE_ENDPOINT_TASK, SchemaClass.PIPELINE_TASK)) {
            addBasic("_connectorId", ooBaseType.ooINT64);
            addBasic("_peerConnectorId", ooBaseType.ooINT64);
        	addBasic("_edgeId", ooBaseType.ooINT64);
        	addBasic("_kind", ooBaseType.ooINT8);
        	addBasic("_weight", ooBaseType.ooINT16);
        	addBasic("_encodedEdgeType", ooBaseType.ooINT16);
        	addBasic("_flags", ooBaseType.ooINT8);
        }

        // The class is registered with no attributes of its own.
        if (createClass(SchemaClass.PIPELINE_CREATION_LOCK)) {
        }

        // TARGET_TASK is named as parent here, so this class holds only what it inherits; no
        // fields are added.
        if (createClass(SchemaClass.TARGETLESS_TASK_SIGNAL, SchemaClass.TARGET_TASK)) {
        }

        if (createClass(SchemaClass.CUSTOM_TASK, SchemaClass.PIPELINE_TASK)) {
        }

        // This forms the chain PIPELINE_TASK, then CUSTOM_TASK, then TARGET_TASK, which adds the
        // target id and target group.
        if (createClass(SchemaClass.TARGET_TASK, SchemaClass.CUSTOM_TASK)) {
        	addBasic("_targetId", ooBaseType.ooINT64);
            addBasic("_targetGroup", ooBaseType.ooINT8);
        }

        // The class adds nothing beyond the target fields of TARGET_TASK.
        if (createClass(SchemaClass.CONNECTOR_UPDATE_TASK, SchemaClass.TARGET_TASK)) {
        }

        if (createClass(SchemaClass.TARGET_ELEMENT_UPDATER_TASK, SchemaClass.TARGET_TASK)) {
            addString("_targetPropertyValuesJson");
        }

        // QUERY_TASK adds only a string key. The representation, naming and edge tasks below all
        // extend it.
        if (createClass(SchemaClass.QUERY_TASK, SchemaClass.CUSTOM_TASK)) {
            addString("_key");
        }

        // A single element is described entirely in strings (class name, primary pair, property
        // JSON), plus one byte of update flags.
        if (createClass(SchemaClass.REPRESENT_SINGLE_TASK, SchemaClass.QUERY_TASK)) {
        	addString("_propertyValuesJsonString");
            addString("_className");
            addString("_primaryPair"); 
            addBasic("_hasUpdateFlags", ooBaseType.ooINT8); //Whether to do fancy property updating
        }

        // Origin, target and edge are each described by class name, primary pair and property
        // JSON, plus edge kind and weight.
        if (createClass(SchemaClass.REPRESENT_TRIPLE_TASK, SchemaClass.QUERY_TASK)) {
            addString("_originClassName");
            addString("_originPrimaryPair");
            addString("_originPropertyValuesJson");
            addString("_targetClassName");
            addString("_targetPrimaryPair");
            addString("_targetPropertyValuesJson");
            addString("_edgeClassName");
            addString("_edgePropertyValuesJson");
            addString("_edgePrimaryPair");
            addBasic("_edgeKind", ooBaseType.ooINT8);
            addBasic("_edgeWeight", ooBaseType.ooINT16);
            addBasic("_hasUpdateFlags", ooBaseType.ooINT8); //Whether to do fancy property updating
        }

        // Like REPRESENT_TRIPLE_TASK but without target strings; the target is given instead as a
        // 64-bit id in _edgeTargetId.
        if (createClass(SchemaClass.BACKWARDS_TRIPLE_TASK, SchemaClass.QUERY_TASK)) {
            addString("_originClassName");
            addString("_originPrimaryPair");
        	addString("_originPropertyValuesJson");
            addString("_edgeClassName");
            addString("_edgePropertyValuesJson");
            addString("_edgePrimaryPair");
            addBasic("_edgeKind", ooBaseType.ooINT8);
            addBasic("_edgeWeight", ooBaseType.ooINT16);
            addBasic("_edgeTargetId", ooBaseType.ooINT64);
            addBasic("_hasUpdateFlags", ooBaseType.ooINT8); //Whether to do fancy property updating
        }

        if (createClass(SchemaClass.NAME_VERTEX_TASK, SchemaClass.QUERY_TASK)) {
            addString("_name"); //Name to assign
        	addBasic("_targetId", ooBaseType.ooINT64); //Target vertex id
        }

        // Both endpoints are given as 64-bit ids, and only the edge is described by strings.
        if (createClass(SchemaClass.EDGE_TRIPLE_TASK, SchemaClass.QUERY_TASK)) {
            addBasic("_originId", ooBaseType.ooINT64); // Origin id
            addBasic("_targetId", ooBaseType.ooINT64); // Target id
            addString("_edgeClassName");
            addString("_edgePropertyValuesJson");
        	addString("_edgePrimaryPair");
            addBasic("_edgeKind", ooBaseType.ooINT8);
            addBasic("_edgeWeight", ooBaseType.ooINT16);
            addBasic("_hasUpdateFlags", ooBaseType.ooINT8); //Whether to do fancy property updating
        }
        
        if (createClass(SchemaClass.PIPELINE_AGENT_PROFILE)) {
            // The agent pair (ordinal 5, 15855) is declared through addBiDirNoCopyDelete on both
            // ends rather than addBiDir.
            long bidir_an = AssocNumbers.AGENT_PROFILE_BIDIR_AGENT_REPORTS.getAn()+ (3L << 28) + (1L << 26);        	
            addBiDirNoCopyDelete("reports", SchemaClass.PIPELINE_AGENT_REPORT, /*collection*/false, /*sorted*/false, /*reverseTraverse*/false, "agent", false, bidir_an);
        	addString("_agentId");
        	addBasic("_lastReportedTime", ooBaseType.ooINT64);
        	addBasic("_lastTimeDiff", ooBaseType.ooINT64);
        	addString("_exception");
        	addBasic("_exceptionTime", ooBaseType.ooINT64);
        }
        
        if (createClass(SchemaClass.PIPELINE_AGENT_REPORT)) {
        	// This is the report end of the pair: 15855 plus 3<<28 and 2<<26, with "reports" as
        	// the inverse field name.
        	long bidir_an = AssocNumbers.AGENT_PROFILE_BIDIR_AGENT_REPORTS.getAn()+ (3L << 28) + (2L << 26);
        	addBiDirNoCopyDelete("agent", SchemaClass.PIPELINE_AGENT_PROFILE, /*collection*/false, /*sorted*/false, /*reverseTraverse*/false, "reports", false, bidir_an);
        	addString("_report");
        }

        // Activate the proposed schema changes
        d_Module.top_level().activate_proposals(true, true);
    }
}
