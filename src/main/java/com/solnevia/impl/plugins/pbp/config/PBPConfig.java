package com.solnevia.impl.plugins.pbp.config;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.plugins.pbp.Definitions;
import com.solnevia.impl.plugins.pbp.Utilities;
import com.solnevia.impl.plugins.pbp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPipelineSpecification;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPlacement;
import com.objy.db.util.ooMap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the Pipelining properties into one pipeline specification per listed group. validate only
 * checks the values; configure and update also write the groups into a placement.
 */
public class PBPConfig {
	private static final Logger logger = LoggerFactory.getLogger(PBPConfig.class);

	private List<String> _pipelinedGroupKeys = null;

	private GraphProperties _pipelineSpecificationProps = null;

	private boolean isValidated = false;

	/**
	 * Construct a Configuration object
	 * 
	 * @param props The GraphProperties for a PBP plug-in
	 */
	public PBPConfig(GraphProperties props) {
		// A top-level Pipelining scope with any property in it wins.
		// Placement.Distributed.Pipelining is read only when that scope is completely empty, so a
		// partial top-level section hides the distributed one.
		this._pipelineSpecificationProps = props.getScopedProperties("Pipelining");
		if (this._pipelineSpecificationProps.isEmpty()) {
			this._pipelineSpecificationProps = props.getScopedProperties("Placement.Distributed").getScopedProperties("Pipelining");
		}

		// When Groups is absent, Definitions.PIPELINE_DEFAULT_GROUPS is used. The comma-separated
		// value is split and passed through getCleanedTokensAsList to give the group keys.
		String _groupsCsv = this._pipelineSpecificationProps.getProperty("Groups", Definitions.PIPELINE_DEFAULT_GROUPS);
		// Split and clean the Groups property value so we have the key
		this._pipelinedGroupKeys = Utilities.getCleanedTokensAsList(_groupsCsv.split(","));
	}

	/**
	 * Validates and loads the configuration string into "in memory" object model
	 * 
	 * @throws ConfigurationException
	 */
	public void validate() throws ConfigurationException {
		// Validate the values from the Distributed.Pipelining section and any keys
		// expressed within Distributed.Pipelining.${groups}
		validatePipelineSpecs();

		// Set only after every group passed fromConfig. A ConfigurationException leaves it false,
		// so the next configure or update validates again.
		isValidated = true;
	}

	/**
	 * Validates and loads the configuration string into "in memory" object model,
	 * and builds a new Placement spec into the database
	 * 
	 * @param placement PersistentPlacement to load objects into
	 */
	public void configure(PersistentPlacement placement) throws ConfigurationException {
		// Validation runs at most once per instance, but validateAndLoadGroupNames still rebuilds
		// every spec through fromConfig.
		if (!isValidated) {
			// Validates the Configuration by building "in memory" object models
			validate();
		}
		// Take the derived definitions and generate PersistentPipelineSpecification's
		validateAndLoadGroupNames(placement);
	}

	/**
	 * Validates and loads the configuration string into "in memory" object model,
	 * loads changed PipelineSpecs into database, and updates the PersistentPlacement
	 * 
	 * @param placement PersistentPlacement to load objects into
	 */
	public void update(PersistentPlacement placement) throws ConfigurationException {
		// Same as configure plus a revision bump. If loading the groups throws, the revision is
		// not bumped.
		if (!isValidated) {
			// Validates the Configuration by building "in memory" object models
			validate();
		}
		// Take the derived definitions and generate PersistentPipelineSpecification's
		validateAndLoadGroupNames(placement);

		// Bump The Placement Spec revision number
		placement.bumpRevision();
	}

	/**
	 * Each setting comes from the group's own scope, then from the Pipelining level, then the
	 * empty string. For example, a PipelineSizeRange set only at Pipelining level applies to every
	 * group that has none of its own.
	 */
	private void validatePipelineSpecs() throws ConfigurationException {
		/**
		 * Loop through the deferred validation section (validates dependent keyword
		 * sections)
		 */
		String global_Pipelining = "";
		// A missing global key becomes the empty string, which is then the fallback for every
		// group.
		if (this._pipelineSpecificationProps.containsKey("EnablePipelining")) {
			global_Pipelining = this._pipelineSpecificationProps.getProperty("EnablePipelining");
		}
		String global_PipelinesPerStorageLocation = "";
		if (this._pipelineSpecificationProps.containsKey("PipelinesPerStorageLocation")) {
			global_PipelinesPerStorageLocation =
					this._pipelineSpecificationProps.getProperty("PipelinesPerStorageLocation");
		}
		String global_PipelineSizeRange = "";
		if (this._pipelineSpecificationProps.containsKey("PipelineSizeRange")) {
			global_PipelineSizeRange =
					this._pipelineSpecificationProps.getProperty("PipelineSizeRange");
		}
		String global_InitialPipelineContainerCount = "";
		if (this._pipelineSpecificationProps.containsKey("InitialPipelineContainerCount")) {
			global_InitialPipelineContainerCount =
					this._pipelineSpecificationProps.getProperty("InitialPipelineContainerCount");
		}
		String global_MaxTimeInPipeline = "";
		if (this._pipelineSpecificationProps.containsKey("MaxTimeInPipeline")) {
			global_MaxTimeInPipeline =
					this._pipelineSpecificationProps.getProperty("MaxTimeInPipeline");
		}

		// The specification built here is discarded; only a ConfigurationException from fromConfig
		// matters.
		for (String pbpGroupKey : _pipelinedGroupKeys) {
			// Get the current pipeline scope
			GraphProperties scopedProps = this._pipelineSpecificationProps.getScopedProperties(pbpGroupKey);

			// Validate EnablePipelining
			String EnablePipelining =
					scopedProps.getProperty("EnablePipelining",
							global_Pipelining);
			String PipelinesPerStorageLocation =
					scopedProps.getProperty("PipelinesPerStorageLocation",
							global_PipelinesPerStorageLocation);
			String PipelineSizeRange =
					scopedProps.getProperty("PipelineSizeRange",
							global_PipelineSizeRange);
			String InitialPipelineContainerCount =
					scopedProps.getProperty("InitialPipelineContainerCount",
							global_InitialPipelineContainerCount);
			String MaxTimeInPipeline =
					scopedProps.getProperty("MaxTimeInPipeline",
							global_MaxTimeInPipeline);

			// Verify the parameters are good
			PersistentPipelineSpecification.fromConfig("", EnablePipelining,
					PipelinesPerStorageLocation, PipelineSizeRange, MaxTimeInPipeline,
					InitialPipelineContainerCount, pbpGroupKey);
			
		} // For each containing subproperties group...	
	}

	/**
	 * Validate the PBP groups and add them to, or update them in, the placement.
	 * 
	 * @param placement - beginning of the new placement
	 * @throws ConfigurationException
	 */
	private void validateAndLoadGroupNames(PersistentPlacement placement) throws ConfigurationException {
		PersistentPipelineSpecification pipelineSpec;
		ooMap placementGroups = null;
		/**
		 * Loop through the deferred validation section (validates dependent keyword
		 * sections)
		 */
		// Get Global EnablePipelining
		String global_Pipelining = "";
		if (this._pipelineSpecificationProps.containsKey("EnablePipelining")) {
			global_Pipelining = this._pipelineSpecificationProps.getProperty("EnablePipelining");
		}
		String global_PipelinesPerStorageLocation = "";
		if (this._pipelineSpecificationProps.containsKey("PipelinesPerStorageLocation")) {
			global_PipelinesPerStorageLocation =
					this._pipelineSpecificationProps.getProperty("PipelinesPerStorageLocation");
		}
		String global_PipelineSizeRange = "";
		if (this._pipelineSpecificationProps.containsKey("PipelineSizeRange")) {
			global_PipelineSizeRange =
					this._pipelineSpecificationProps.getProperty("PipelineSizeRange");
		}
		String global_InitialPipelineContainerCount = "";
		if (this._pipelineSpecificationProps.containsKey("InitialPipelineContainerCount")) {
			global_InitialPipelineContainerCount =
					this._pipelineSpecificationProps.getProperty("InitialPipelineContainerCount");
		}
		String global_MaxTimeInPipeline = "";
		if (this._pipelineSpecificationProps.containsKey("MaxTimeInPipeline")) {
			global_MaxTimeInPipeline =
					this._pipelineSpecificationProps.getProperty("MaxTimeInPipeline");
		}

		/**
		 * If we are asked to create groups for PBP, loop through all the strings in the
		 * list to check to the referenced keywords
		 */
		for (String pbpGroupKey : _pipelinedGroupKeys) {
			// With a null placement the loop only builds specs and writes nothing.
			pipelineSpec = null;

			// Get the current pipeline scope
			GraphProperties scopedProps = this._pipelineSpecificationProps.getScopedProperties(pbpGroupKey);

			// Validate EnablePipelining
			String EnablePipelining =
					scopedProps.getProperty("EnablePipelining",
							global_Pipelining);
			// TargetClass has no Pipelining-level fallback; it comes only from the group scope,
			// else the empty string.
			String TargetClass = scopedProps.getProperty("TargetClass", "");
			String PipelinesPerStorageLocation =
					scopedProps.getProperty("PipelinesPerStorageLocation",
							global_PipelinesPerStorageLocation);
			String PipelineSizeRange =
					scopedProps.getProperty("PipelineSizeRange",
							global_PipelineSizeRange);
			String InitialPipelineContainerCount =
					scopedProps.getProperty("InitialPipelineContainerCount",
							global_InitialPipelineContainerCount);
			String MaxTimeInPipeline =
					scopedProps.getProperty("MaxTimeInPipeline",
							global_MaxTimeInPipeline);

			// Verify the parameters are good
			pipelineSpec =
					PersistentPipelineSpecification.fromConfig(pbpGroupKey, EnablePipelining,
							PipelinesPerStorageLocation, PipelineSizeRange, MaxTimeInPipeline,
							InitialPipelineContainerCount, TargetClass);

			// If requested to load data -
			if (placement != null) {
				// Add it to the Placement
				placementGroups = placement.getGroups();
				// A group already in the placement is reused and updated with the new spec. An
				// unknown key gets a new PersistentGroup that is added together with the spec.
				if (placementGroups.isMember(pbpGroupKey)) {
					PersistentGroup existingGroup = (PersistentGroup) placementGroups.lookup(pbpGroupKey, 11);
					existingGroup.update(pipelineSpec);
				} else {
					PersistentGroup newGroup = new PersistentGroup(pbpGroupKey, placement);
					placement.addGroup(pbpGroupKey, newGroup, pipelineSpec);
				}
			} 
			
		} // For each containing subproperties group...
	}
}
