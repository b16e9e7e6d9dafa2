/*
 * Declares the persistent schema for the plugin's stored objects, containers and pipeline tasks,
 * and proposes it through the com.objy.as API. SchemaClass gives each class a namespace, a name
 * and a type number. AssocNumbers gives each bidirectional link one base number that both of its
 * ends share. applySchema handles the classes in a fixed order and adds members to a class only
 * when createClass returns true. It names base classes before the classes derived from them and
 * ends by activating the proposals in the top-level module.
 */
package com.solnevia.impl.plugins.adp;

import com.solnevia.impl.schema.AssociationDescriptor;
import com.solnevia.impl.schema.ClassDescriptor;
import com.solnevia.impl.schema.SchemaDefinition;
import com.objy.as.app.d_Access_Kind;
import com.objy.as.app.d_Module;
import com.objy.as.app.ooBaseType;

public class ADPSchemaDefinition extends SchemaDefinition {
	private static final String ADP_NAMESPACE = "com_solnevia_impl_plugins_adp";
	private static final String ADP_PERSISTENT_NAMESPACE = "com_solnevia_impl_plugins_adp_persistent";
	private static final String ADP_PIPELINE_NAMESPACE = "com_solnevia_impl_plugins_adp_pipelining";
	
	private static final int ADP_TYPE_NUMBER_BASE = 15500;
	/**
	 * This base equals the type base, so association numbers 15500 to 15507 overlap the numbers
	 * given to the first eight classes.
	 */
	private static final int ADP_ASSOC_NUMBER_BASE = 15500;
	
	/**
	 * There are three namespaces: the plain one for the placement containers, the persistent one
	 * for stored metadata, and the pipelining one for the task classes.
	 */
	enum SchemaClass implements ClassDescriptor {
		PERSISTENT_PLACEMENT(ADP_PERSISTENT_NAMESPACE, "PersistentPlacement"),
		PERSISTENT_STORAGE_SPECIFICATION(ADP_PERSISTENT_NAMESPACE, "PersistentStorageSpecification"),
		PERSISTENT_STORAGE(ADP_PERSISTENT_NAMESPACE, "PersistentStorage"),
		PERSISTENT_LOCATION(ADP_PERSISTENT_NAMESPACE, "PersistentLocation"),
		PERSISTENT_ZONE(ADP_PERSISTENT_NAMESPACE, "PersistentZone"),
		PERSISTENT_PIPELINE_MANAGER(ADP_PERSISTENT_NAMESPACE, "PersistentPipelineManager"),
		PERSISTENT_PIPELINE_SPECIFICATION(ADP_PERSISTENT_NAMESPACE, "PersistentPipelineSpecification"),
		PERSISTENT_GROUP(ADP_PERSISTENT_NAMESPACE, "PersistentGroup"),
		PERSISTENT_GROUP_LIST(ADP_PERSISTENT_NAMESPACE, "PersistentGroupList"),
		PLACEMENT_CONTAINER(ADP_NAMESPACE, "PlacementContainer"),
		STORAGE_CONTAINER(ADP_NAMESPACE, "StorageContainer"),
		PIPELINE_CONTAINER(ADP_NAMESPACE, "PipelineContainer"),
		PERSISTENT_CONTAINER(ADP_PERSISTENT_NAMESPACE, "PersistentContainer"),
		PERSISTENT_PIPELINE_CONTAINER(ADP_PERSISTENT_NAMESPACE, "PersistentPipelineContainer"),
		PERSISTENT_PIPELINE(ADP_PERSISTENT_NAMESPACE, "PersistentPipeline"),
		PIPELINE_TASK(ADP_PIPELINE_NAMESPACE, "PipelineTask"),
		EDGE_ENDPOINT_TASK(ADP_PIPELINE_NAMESPACE, "EdgeEndpointTask");
		
		private String namespace;
		private String name;
		
		private SchemaClass(String ns, String nm) {
			namespace = ns;
			name = nm;
		}

		/**
		 * The number comes from declaration order, e.g. PERSISTENT_PLACEMENT is 15500 and
		 * EDGE_ENDPOINT_TASK, ordinal 16, is 15516. Inserting or reordering constants shifts every
		 * later number.
		 */
		public int getTypeNumber() {
			return ADP_TYPE_NUMBER_BASE + ordinal();
		}

		public String getNamespace() {
			return namespace;
		}

		public String getName() {
			return name;
		}
	}
	
	/**
	 * There is one constant per bidirectional link, and both ends of that link use it. The
	 * constant names are used exactly as spelled.
	 */
	enum AssocNumbers implements AssociationDescriptor {
		PERSISTENT_STORAGE_SPECIFICATION_BIDIR_PESISTENT_STORAGE,
		PERSISTENT_STORAGE_BIDIR_PESISTENT_LOCATION,
		PERSISTENT_STORAGE_BIDIR_PESISTENT_PIPELINE_MANAGER,
		PERSISTENT_STORAGE_BIDIR_PESISTENT_GROUP,
		PERSISTENT_LOCATION_BIDIR_PESISTENT_ZONE,
		PERSISTENT_PIPELINE_MANAGER_BIDIR_PESISTENT_PIPELINE_SPECIFICATION,
		PESISTENT_PIPELINE_SPECIFICATION_BIDIR_PERSISTENT_GROUP,
		PESISTENT_GROUP_BIDIR_PERSISTENT_GROUP_LIST;
		
		public long getAn() {
			// For example, PESISTENT_GROUP_BIDIR_PERSISTENT_GROUP_LIST is ordinal 7, so it gives
			// 15507 before any flag bits are added.
			return ADP_ASSOC_NUMBER_BASE + ordinal();
		}
	}
	
	@Override
	public void applySchema() {
		// Each block adds members only when createClass returns true, so a false result skips that
		// class's attributes entirely.
		if (createClass(SchemaClass.PERSISTENT_PLACEMENT)) {
			addBasic("revisionNumber", ooBaseType.ooINT32);
			addBasic("useSmallPageMapContainers", ooBaseType.ooBOOLEAN);
			addBasic("containerFillPercentage", ooBaseType.ooINT16);
			// These map references name their type by string, with no SchemaClass target.
			addRef("groups", "ooMap", null, false);
			addRef("locations", "ooMap", null, false);
			addRef("zones", "ooMap", null, false);
			addRef("storageSpecs", "ooMap", null, false);
			addRef("groupLists", "ooMap", null, false);
		}
		
		if (createClass(SchemaClass.PERSISTENT_STORAGE_SPECIFICATION)) {
			addString("name");
			addBasic("initialContainers", ooBaseType.ooINT32);
			addBasic("maximumContainers", ooBaseType.ooINT32);
			addBasic("initialContainerSizeKB", ooBaseType.ooINT32);
			addBasic("maximumContainerSizeKB", ooBaseType.ooINT32);
			addBasic("containerGrowthPercentage", ooBaseType.ooINT16);
			
			// association number combined with high-order flag bits
			long an = AssocNumbers.PERSISTENT_STORAGE_SPECIFICATION_BIDIR_PESISTENT_STORAGE.getAn() + 536870912L + 134217728L;
			// In every link pair, the end that adds 536870912 passes true as its second flag and
			// false as its last. Its partner adds 268435456 and passes the reverse. One end of
			// each pair adds 134217728 and the other adds 67108864, so editing one end means
			// editing its partner to match.
			addBiDir("storage", SchemaClass.PERSISTENT_STORAGE, false, true, "specification", false, an);
		}
		
		if (createClass(SchemaClass.PERSISTENT_STORAGE)) {
			// Both ends of a bidirectional link use the same AssocNumbers entry and differ only in
			// the flag bits. The specification end adds 536870912 and 134217728 to 15500, giving
			// 671104140, while this end adds 268435456 and 67108864.
			long an = AssocNumbers.PERSISTENT_STORAGE_BIDIR_PESISTENT_LOCATION.getAn() + 268435456L + 134217728L;
			// Worked example: 15501 + 268435456 + 134217728 = 402668685 here. The location end
			// adds 536870912 + 67108864 instead, giving 603995277.
			addBiDir("location", SchemaClass.PERSISTENT_LOCATION, false, false, "storage", true, an);

			an = AssocNumbers.PERSISTENT_STORAGE_SPECIFICATION_BIDIR_PESISTENT_STORAGE.getAn() + 268435456L + 67108864L;
			addBiDir("specification", SchemaClass.PERSISTENT_STORAGE_SPECIFICATION, false, false, "storage", true, an);
			
			// The pipeline-manager pair is the exception: both ends add 805306368, the sum of the
			// other two high values. Only 67108864 here versus 134217728 on the owner end tells
			// the ends apart, and all three flags are false on both sides.
			an = AssocNumbers.PERSISTENT_STORAGE_BIDIR_PESISTENT_PIPELINE_MANAGER.getAn() + 805306368L + 67108864L;
			addBiDir("pipelineManager", SchemaClass.PERSISTENT_PIPELINE_MANAGER, false, false, "owner", false, an);

			an = AssocNumbers.PERSISTENT_STORAGE_BIDIR_PESISTENT_GROUP.getAn() + 268435456L + 134217728L;
			addBiDir("owner", SchemaClass.PERSISTENT_GROUP, false, false, "storage", true, an);

			addString("databaseName");
			addBasic("containerCount", ooBaseType.ooINT32);
			// The two lists are independent ooTreeListX references. Nothing in this schema links
			// them to containerCount.
			addRef("fullContainers", "ooTreeListX", null, false);
			addRef("availableContainers", "ooTreeListX", null, false);
		}
		
		if (createClass(SchemaClass.PERSISTENT_LOCATION)) {
			addString("name");
			addString("host");
			addString("path");
			
			long an = AssocNumbers.PERSISTENT_STORAGE_BIDIR_PESISTENT_LOCATION.getAn() + 536870912L + 67108864L;
			addBiDir("storage", SchemaClass.PERSISTENT_STORAGE, false, true, "location", false, an);

			an = AssocNumbers.PERSISTENT_LOCATION_BIDIR_PESISTENT_ZONE.getAn() + 268435456L + 134217728L;
			// Only the zone/locations pair passes true as the first flag, and it does so on both
			// ends.
			addBiDir("zone", SchemaClass.PERSISTENT_ZONE, true, false, "locations", true, an);
		}
		
		if (createClass(SchemaClass.PERSISTENT_ZONE)) {
			addString("name");
			
			long an = AssocNumbers.PERSISTENT_LOCATION_BIDIR_PESISTENT_ZONE.getAn() + 536870912L + 67108864L;
			addBiDir("locations", SchemaClass.PERSISTENT_LOCATION, true, true, "zone", false, an);
		}
		
		if (createClass(SchemaClass.PERSISTENT_PIPELINE_MANAGER)) {
			long an = AssocNumbers.PERSISTENT_PIPELINE_MANAGER_BIDIR_PESISTENT_PIPELINE_SPECIFICATION.getAn() + 268435456L
					+ 134217728L;
			addBiDir("specification", SchemaClass.PERSISTENT_PIPELINE_SPECIFICATION, false, false, "pipelineManagers", true, an);
			
			an = AssocNumbers.PERSISTENT_STORAGE_BIDIR_PESISTENT_PIPELINE_MANAGER.getAn() + 805306368L + 134217728L;
			addBiDir("owner", SchemaClass.PERSISTENT_STORAGE, false, false, "pipelineManager", false, an);

			addString("databaseName");
			addBasic("currentPipelineCount", ooBaseType.ooINT32);
			// Pipelines are held as a variable array of 64-bit values rather than as references to
			// the PersistentPipeline class.
			addVArrayOfBasic("pipelineOids", ooBaseType.ooINT64);
		}
		
		if (createClass(SchemaClass.PERSISTENT_PIPELINE_SPECIFICATION)) {
			long an = AssocNumbers.PESISTENT_PIPELINE_SPECIFICATION_BIDIR_PERSISTENT_GROUP.getAn() + 536870912L + 134217728L;
			addBiDir("groups", SchemaClass.PERSISTENT_GROUP, false, true, "pipelining", false, an);
			
			an = AssocNumbers.PERSISTENT_PIPELINE_MANAGER_BIDIR_PESISTENT_PIPELINE_SPECIFICATION.getAn() + 536870912L + 67108864L;
			addBiDir("pipelineManagers", SchemaClass.PERSISTENT_PIPELINE_MANAGER, false, true, "specification", false, an);
			
			addBasic("pipelineCount", ooBaseType.ooINT32);
			addBasic("lowFlushCount", ooBaseType.ooINT32);
			addBasic("highFlushCount", ooBaseType.ooINT32);
			addBasic("maxTimeToLive", ooBaseType.ooINT32);
		}
		
		if (createClass(SchemaClass.PERSISTENT_GROUP)) {
			addString("name");
			// Unlike the other links of this class, the owner is a one-way reference to
			// PersistentPlacement, with no association number or inverse.
			addRef("owner", SchemaClass.PERSISTENT_PLACEMENT);
			addString("preference");
			addBasic("storageUnitCount", ooBaseType.ooINT32);
			
			long an = AssocNumbers.PESISTENT_GROUP_BIDIR_PERSISTENT_GROUP_LIST.getAn() + 268435456L + 134217728L;
			addBiDir("groupList", SchemaClass.PERSISTENT_GROUP_LIST, false, false, "groups", true, an);
			
			an = AssocNumbers.PESISTENT_PIPELINE_SPECIFICATION_BIDIR_PERSISTENT_GROUP.getAn() + 268435456L + 67108864L;
			addBiDir("pipelining", SchemaClass.PERSISTENT_PIPELINE_SPECIFICATION, false, false, "groups", true, an);
			
			an = AssocNumbers.PERSISTENT_STORAGE_BIDIR_PESISTENT_GROUP.getAn() + 536870912L + 67108864L;
			addBiDir("storage", SchemaClass.PERSISTENT_STORAGE, false, true, "owner", false, an);
		}
		
		if (createClass(SchemaClass.PERSISTENT_GROUP_LIST)) {
			addString("name");
			
			long an = AssocNumbers.PESISTENT_GROUP_BIDIR_PERSISTENT_GROUP_LIST.getAn() + 536870912L + 67108864L;
			addBiDir("groups", SchemaClass.PERSISTENT_GROUP, false, true, "groupList", false, an);
		}
		
		// Passing false and adding ooContObj by hand through proposedClass makes this class the
		// container base. STORAGE_CONTAINER and PIPELINE_CONTAINER are created after it and name
		// it as their base.
		if (createClass(SchemaClass.PLACEMENT_CONTAINER, false)) {
			proposedClass.add_base_class(-1, d_Access_Kind.d_PUBLIC, "ooContObj");
			// Related objects are kept as 64-bit numeric fields, not schema references, throughout
			// the container classes.
			addBasic("ooContObjOid", ooBaseType.ooINT64);
			addBasic("persistentContainerOid", ooBaseType.ooINT64);
			addBasic("pageLimit", ooBaseType.ooINT32);
		}
		
		if (createClass(SchemaClass.STORAGE_CONTAINER, SchemaClass.PLACEMENT_CONTAINER)) {
			addBasic("persistentStorageOid", ooBaseType.ooINT64);
			addBasic("pipelineGroupOid", ooBaseType.ooINT64);
		}
		
		if (createClass(SchemaClass.PIPELINE_CONTAINER, SchemaClass.PLACEMENT_CONTAINER)) {
			addBasic("pipelineOid", ooBaseType.ooINT64);
			addBasic("taskCount", ooBaseType.ooINT64);
			addBasic("taskLimit", ooBaseType.ooINT64);
			addBasic("taskThreshold", ooBaseType.ooINT64);
		}
		
		if (createClass(SchemaClass.PERSISTENT_CONTAINER)) {
			addBasic("containerId", ooBaseType.ooINT64);
		}
		
		// PERSISTENT_CONTAINER is proposed in the block just above, so the base exists before this
		// derived class names it.
		if (createClass(SchemaClass.PERSISTENT_PIPELINE_CONTAINER, SchemaClass.PERSISTENT_CONTAINER)) {
			addBasic("currentState", ooBaseType.ooINT16);
			addString("timeStamp");
		}
		
		if (createClass(SchemaClass.PERSISTENT_PIPELINE)) {
			addString("pipelineName");
			addBasic("lowFlushCount", ooBaseType.ooINT32);
			addBasic("highFlushCount", ooBaseType.ooINT32);
			addBasic("maxTimeToLive", ooBaseType.ooINT32);
			addBasic("pipelineContainerLimit", ooBaseType.ooINT32);
			// This is the only reference in the file that targets a SchemaClass of the pipeline
			// family directly.
			addRef("currentProcessingContainer", SchemaClass.PERSISTENT_PIPELINE_CONTAINER);
			addRef("readyContainers", "ooTreeListX", null, false);
			addRef("availableContainers", "ooTreeListX", null, false);
			addBasic("currentContainerId", ooBaseType.ooINT32);
		}
		
		if (createClass(SchemaClass.PIPELINE_TASK)) {
			addBasic("_targetId", ooBaseType.ooINT64);
		}
		
		// The task base PIPELINE_TASK is proposed first. This subclass adds edge fields of several
		// integer widths, down to a single byte for _kind.
		if (createClass(SchemaClass.EDGE_ENDPOINT_TASK, SchemaClass.PIPELINE_TASK)) {
			addBasic("_peerConnectorId", ooBaseType.ooINT64);
			addBasic("_edgeId", ooBaseType.ooINT64);
			addBasic("_kind", ooBaseType.ooINT8);
			addBasic("_weight", ooBaseType.ooINT16);
			addBasic("_encodedEdgeType", ooBaseType.ooINT16);
		}
		
		// This must run after all createClass blocks, since it activates the proposals those
		// blocks made.
		d_Module.top_level().activate_proposals(true, true);
	}
}
