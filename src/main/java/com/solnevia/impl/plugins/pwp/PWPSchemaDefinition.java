/*
 * Defines the persistent schema for the pipelining placement. One enum gives each class its
 * namespace, name and type number, and another gives each bidirectional association a base number.
 * applySchema proposes every class with its members and then activates all proposals together.
 * Type numbers come from each constant's position, so inserting or reordering a constant changes
 * the number of every constant after it. Each class block runs its add calls only when createClass
 * returns true, and both ends of a bidirectional link are declared in different blocks and must
 * name each other.
 */
package com.solnevia.impl.plugins.pwp;

import com.solnevia.impl.schema.AssociationDescriptor;
import com.solnevia.impl.schema.ClassDescriptor;
import com.solnevia.impl.schema.SchemaDefinition;
import com.objy.as.app.d_Module;
import com.objy.as.app.ooBaseType;

public class PWPSchemaDefinition extends SchemaDefinition
{
	/**
	 * Class namespaces are split between persistent state objects and pipeline task classes, and
	 * each SchemaClass constant picks one of the two.
	 */
	private static final String PWP_PERSISTENT_NAMESPACE = "com_solnevia_impl_plugins_pwp_persistent";
	private static final String PWP_PIPELINE_NAMESPACE = "com_solnevia_impl_plugins_pwp_pipelining";
	/**
	 * Type numbers and association numbers both count from 15750, separately by ordinal; for
	 * example PERSISTENT_PLACEMENT gets type 15751, and the group-specification association also
	 * gets base 15751.
	 */
	private static final int PWP_TYPE_NUMBER_BASE = 15750;
	private static final int PWP_ASSOC_NUMBER_BASE = 15750;

	/**
	 * Ordinal order fixes the type numbers: PERSISTENT_GROUP is 15750, and PIPELINE_CREATION_LOCK,
	 * the thirteenth constant, is 15762.
	 */
	enum SchemaClass implements ClassDescriptor {
		PERSISTENT_GROUP(PWP_PERSISTENT_NAMESPACE, "PersistentGroup"),
		PERSISTENT_PLACEMENT(PWP_PERSISTENT_NAMESPACE, "PersistentPlacement"),
		PERSISTENT_PIPELINE_STATE_MONITOR(PWP_PERSISTENT_NAMESPACE, "PersistentPipelineStateMonitor"),
		PERSISTENT_PIPELINE_STORAGE(PWP_PERSISTENT_NAMESPACE, "PersistentPipelineStorage"),
		PERSISTENT_PIPELINE_MANAGER(PWP_PERSISTENT_NAMESPACE, "PersistentPipelineManager"),
		PERSISTENT_PIPELINE_SPECIFICATION(PWP_PERSISTENT_NAMESPACE, "PersistentPipelineSpecification"),
		PERSISTENT_PIPELINE_CONTAINER(PWP_PERSISTENT_NAMESPACE, "PersistentPipelineContainer"),
		PERSISTENT_PIPELINE(PWP_PERSISTENT_NAMESPACE, "PersistentPipeline"),
		PERSISTENT_DB_PIPELINE_MAP(PWP_PERSISTENT_NAMESPACE, "PersistentDBPipelineMap"),
		PERSISTENT_PL_MANAGEMENT(PWP_PERSISTENT_NAMESPACE, "PersistentPLManagement"),
		
		/**
		 * The task classes and the lock continue the same sequence as the persistent classes, so
		 * PIPELINE_TASK is 15760.
		 */
		PIPELINE_TASK(PWP_PIPELINE_NAMESPACE, "PipelineTask"),
		EDGE_ENDPOINT_TASK(PWP_PIPELINE_NAMESPACE, "EdgeEndpointTask"),
		PIPELINE_CREATION_LOCK(PWP_PIPELINE_NAMESPACE, "PipelineCreationLock"),
		;

		private String namespace;
		private String name;

		private SchemaClass(String namespace, String name)
		{
			this.namespace = namespace;
			this.name = name;
		}

		@Override
		public int getTypeNumber()
		{
			return PWP_TYPE_NUMBER_BASE + this.ordinal();
		}

		@Override
		public String getNamespace()
		{
			return namespace;
		}

		@Override
		public String getName()
		{
			return name;
		}
	}

	/**
	 * Each constant stands for one bidirectional pair and is used by both of its ends; getAn gives
	 * only the base, and each end adds its own constants to it.
	 */
	@SuppressWarnings("unused")
	enum AssocNumbers implements AssociationDescriptor {
		PERSISTENT_GROUP_BIDIR_PERSISTENT_GROUP_LIST,
		PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION,
		PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_STORAGE,
		PERSISTENT_PIPELINE_STORAGE_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION,
		;

		@Override
		public long getAn()
		{
			// The first constant yields 15750 and the last yields 15753.
			return PWP_ASSOC_NUMBER_BASE + this.ordinal();
		}
	}

	@Override
	public void applySchema()
	{
		// Placement is proposed first; its groups field is a plain ooMap reference rather than a
		// link to the PersistentGroup class.
		if(createClass(SchemaClass.PERSISTENT_PLACEMENT)) {
			// revisionNumber
			addBasic("revisionNumber", ooBaseType.ooINT32);
			// ooMap groups
			addRef("groups", "ooMap", null, false);
			// long pipelineLockId
			addBasic("pipelineLockId", ooBaseType.ooINT64);
		}

		if(createClass(SchemaClass.PERSISTENT_GROUP)) {
			// name
			addString("name");

			// ooHandle(PipelineSpecification) _pipelineSpecification for pipelining
			AssociationDescriptor Group_PipelineSpecification = AssocNumbers.PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION;;
			// For this association, with base 15751, the group end's number is 15751 + 268435456 +
			// 67108864 = 335560071.
			long assocType = 268435456L;
			long mult = 67108864L;
			long an =  Group_PipelineSpecification.getAn() + assocType + mult;
			// The fifth argument names the opposite field: "groups" on the specification class,
			// which in turn names "pipelining" here.
			addBiDir("pipelining", SchemaClass.PERSISTENT_PIPELINE_SPECIFICATION, false, false, "groups", true, an);
			// ooHandleList<PersistentPipelineStorage> storage
			AssociationDescriptor Groups_Storage = AssocNumbers.PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_STORAGE;
			// The group-storage association has base 15752; this end gets 15752 + 805306368 +
			// 67108864 = 872430984, and the owner end in the storage class uses the same base with
			// 134217728 in place of 67108864.
			assocType = 805306368L;
			mult = 67108864L;
			an =  Groups_Storage.getAn() + assocType + mult;
			addBiDir("storage", SchemaClass.PERSISTENT_PIPELINE_STORAGE, false, false, "owner", false, an);
		}

		if(createClass(SchemaClass.PERSISTENT_PIPELINE_MANAGER)) {
			// name
			addString("managerName");
			// vector<int64_t> pipelineOids
			addVArrayOfBasic("pipelineOids", ooBaseType.ooINT64);
		}

		if(createClass(SchemaClass.PERSISTENT_PIPELINE_SPECIFICATION)) {

			// ooHandle(PersistentGroup) groups
			AssociationDescriptor Specification_Groups = AssocNumbers.PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION;
			// The specification end of the group link adds different constants from the group end,
			// giving 15751 + 536870912 + 134217728 = 671104391.
			long assocType = 536870912L;
			long mult = 134217728L;
			long an =  Specification_Groups.getAn() + assocType + mult;
			addBiDir("groups", SchemaClass.PERSISTENT_GROUP, false, true, "pipelining", false, an);
			// ooHandleList<PersistentPipelineStorage> storage
			AssociationDescriptor Spec_Storage = AssocNumbers.PERSISTENT_PIPELINE_STORAGE_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION;
			// The storage-specification association has base 15753; this end adds 805306368 +
			// 134217728, while the storage end adds 805306368 + 67108864.
			assocType = 805306368L;
			mult = 134217728L;
			an =  Spec_Storage.getAn() + assocType + mult;
			addBiDir("storage", SchemaClass.PERSISTENT_PIPELINE_STORAGE, false, false, "specification", false, an);
			// int32_t pipelineCount
			addBasic("pipelineCount", ooBaseType.ooINT32);
			// int32_t lowFlushCount
			addBasic("lowFlushCount", ooBaseType.ooINT32);
			// int32_t highFlushCount
			addBasic("highFlushCount", ooBaseType.ooINT32);
			// int32_t maxTimeToLive
			addBasic("maxTimeToLive", ooBaseType.ooINT32);
			// bool isEnabled
			addBasic("isEnabled", ooBaseType.ooBOOLEAN);
		}

		if(createClass(SchemaClass.PERSISTENT_PIPELINE_STATE_MONITOR)) {
			// int16_t currentState
			addBasic("currentState", ooBaseType.ooINT16);
			// string timeStamp
			addString("timeStamp");
			// int64_t pipelineContainerOid
			addBasic("pipelineContainerOid", ooBaseType.ooINT64);
			// string containerName
			addString("containerName");
			// int64_t pipelineOid
			addBasic("pipelineOid", ooBaseType.ooINT64);
			// int32_t maxTimeToLive
			addBasic("maxTimeToLive", ooBaseType.ooINT32);
		}

		// currentProcessingPipelineHandle refers to the state monitor class by its descriptor,
		// while the two container lists are generic ooTreeListX references.
		if(createClass(SchemaClass.PERSISTENT_PIPELINE)) {
			// string pipelineName
			addString("pipelineName");
			// int32_t pipelineContainerLimit
			addBasic("pipelineContainerLimit", ooBaseType.ooINT32);
			// int32_t currentContainerId
			addBasic("currentContainerId", ooBaseType.ooINT32);
			// opBase_Handle<PipelineStatemonitor> currentProcessingPipelineHandle
			addRef("currentProcessingPipelineHandle", SchemaClass.PERSISTENT_PIPELINE_STATE_MONITOR);
			// ooHandleList<PipelineContainer> availableContainers
			addRef("availableContainers", "ooTreeListX", null, false);
			// ooHandleList<PipelineContainer> readyContainers
			addRef("readyContainers", "ooTreeListX", null, false);
			// int32_t lowFlushCount
			addBasic("lowFlushCount", ooBaseType.ooINT32);
			// int32_t highFlushCount
			addBasic("highFlushCount", ooBaseType.ooINT32);
			// int32_t maxTimeToLive
			addBasic("maxTimeToLive", ooBaseType.ooINT32);
		}

		if(createClass(SchemaClass.PERSISTENT_PIPELINE_CONTAINER)) {
			// int32_t taskCount
			addBasic("taskCount", ooBaseType.ooINT32);
			// int32_t taskLimit
			addBasic("taskLimit", ooBaseType.ooINT32);
			// int32_t taskThreshold
			addBasic("taskThreshold", ooBaseType.ooINT32);
			// int64_t pipelineId
			addBasic("pipelineId", ooBaseType.ooINT64);
			// int64_t handleId
			addBasic("handleId", ooBaseType.ooINT64);
		}

		// Storage is the far end of both storage links, so its two addBiDir calls must match the
		// storage fields declared by the group and specification classes.
		if(createClass(SchemaClass.PERSISTENT_PIPELINE_STORAGE)) {
			// ooHandle(PipelineSpecification) specification
			AssociationDescriptor storage_spec = AssocNumbers.PERSISTENT_PIPELINE_STORAGE_BIDIR_PERSISTENT_PIPELINE_SPECIFICATION;
			long assocType = 805306368L;
			long mult = 67108864L;
			long an = storage_spec.getAn() + assocType + mult;
			addBiDir("specification", SchemaClass.PERSISTENT_PIPELINE_SPECIFICATION, false, false, "storage", false, an);
			// ooHandle(Group) owner
			AssociationDescriptor storage_group = AssocNumbers.PERSISTENT_GROUP_BIDIR_PERSISTENT_PIPELINE_STORAGE;
			assocType = 805306368L;
			mult = 134217728L;
			an = storage_group.getAn() + assocType + mult;
			addBiDir("owner", SchemaClass.PERSISTENT_GROUP, false, false, "storage", false, an);
			// string groupName
			addString("groupName");
			// opBase_Handle<PersistentPLManagement> management
			addRef("management", SchemaClass.PERSISTENT_PL_MANAGEMENT.getName(),
					SchemaClass.PERSISTENT_PL_MANAGEMENT.getNamespace(), false);
		}
		
		if(createClass(SchemaClass.PERSISTENT_DB_PIPELINE_MAP)) {
			// std::vector<int32_t> m_keys
			addVArrayOfBasic("m_keys", ooBaseType.ooINT32);
			// std::vector<int64_t> m_values
			addVArrayOfBasic("m_values", ooBaseType.ooINT64);
			// int32_t current_index
			addBasic("current_index", ooBaseType.ooINT32);
		}
		
		// mapList is a generic tree list, while idMap refers to the database pipeline map class by
		// its name and namespace.
		if(createClass(SchemaClass.PERSISTENT_PL_MANAGEMENT)) {
			// ooHandleList<PipelineMap> mapList
			addRef("mapList", "ooTreeListX", null, false);
			// opBase_Handle<PersistentDBPipelineMap> idMap
			addRef("idMap", SchemaClass.PERSISTENT_DB_PIPELINE_MAP.getName(),
					SchemaClass.PERSISTENT_DB_PIPELINE_MAP.getNamespace(), false);
		}

		if(createClass(SchemaClass.PIPELINE_TASK)) {
			// int64_t targetId
			addBasic("targetId", ooBaseType.ooINT64);
		}

		// Passes PIPELINE_TASK as a second descriptor; that class is proposed in the block just
		// above.
		if(createClass(SchemaClass.EDGE_ENDPOINT_TASK, SchemaClass.PIPELINE_TASK)) {
			// int64_t _peerConnectorId
			addBasic("_peerConnectorId", ooBaseType.ooINT64);
			// int64_t _edgeId
			addBasic("_edgeId", ooBaseType.ooINT64);
			// int8_t _kind
			addBasic("_kind", ooBaseType.ooINT8);
			// int16_t _weight
			addBasic("_weight", ooBaseType.ooINT16);
			// int16_t _encodedEdgeType
			addBasic("_encodedEdgeType", ooBaseType.ooINT16);
		}

		// Calling createClass with nothing to add still defines the lock class, with no members.
		if(createClass(SchemaClass.PIPELINE_CREATION_LOCK)) {
			// no contents
		}

		// Commit schema changes
		d_Module.top_level().activate_proposals(true, true);
	}
}
