/*
 * Reads the settings under the "Placement.Distributed" scope and its "Pipelining" sub-scope, and
 * turns the four pipelining properties into a PersistentPipelineSpecification attached to the
 * group named DataGroups.CONNECTOR in the placement database. validate parses the settings and
 * sets a flag. configure and update run validate first if it has not yet succeeded, so a bad
 * setting raises ConfigurationException before the placement is touched. update does the same
 * group work as configure and then bumps the placement revision.
 */
package com.solnevia.impl.plugins.pwp.config;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.DataGroups;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.plugins.pwp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineSpecification;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPlacement;
import com.objy.db.util.ooMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PWPConfig
{
	private static final Logger logger = LoggerFactory.getLogger(PWPConfig.class);
	
	private GraphProperties _rootProperties = null;
	private GraphProperties _pipelineSpecificationProps = null;
	
	/**
	 * Set only after validatePipelineSpecs returns; a failed parse throws before this is set, so
	 * the next configure or update validates again.
	 */
	private boolean isValidated = false;
	
	/**
	 * Both scopes are resolved once here, and every later property read in this class goes through
	 * _pipelineSpecificationProps.
	 */
	public PWPConfig(GraphProperties properties)
	{
		_rootProperties = properties.getScopedProperties("Placement.Distributed");
		_pipelineSpecificationProps = _rootProperties.getScopedProperties("Pipelining");
	}
	
	public void validate() throws ConfigurationException
	{
		validatePipelineSpecs();
		isValidated = true;
	}
	
	public void configure(PersistentPlacement placement) throws ConfigurationException
	{
		if ( !isValidated ) {
			validate();
		}
		validateAndLoadGroupNames(placement);
	}
	
	public void update(PersistentPlacement placement) throws ConfigurationException
	{
		if ( !isValidated ) {
			validate();
		}
        validateAndLoadGroupNames(placement);
        
		// Reached only if the group work succeeded, because any exception above skips the revision
		// bump.
		placement.bumpRevision();
	}
	
	/**
	 * Parses with an empty group name only to surface a ConfigurationException, and discards the
	 * resulting specification. Missing properties are passed as empty strings, so fromConfig
	 * decides how they are handled.
	 */
	private void validatePipelineSpecs() throws ConfigurationException
	{
		PersistentPipelineSpecification.fromConfig("", 
												   _pipelineSpecificationProps.getProperty("EnablePipelining", ""), 
												   _pipelineSpecificationProps.getProperty("PipelinesPerStorageLocation", ""), 
												   _pipelineSpecificationProps.getProperty("PipelineSizeRange", ""), 
												   _pipelineSpecificationProps.getProperty("MaxTimeInPipeline",""));
	}
	
	private void validateAndLoadGroupNames(PersistentPlacement placement) throws ConfigurationException
	{
		String name = DataGroups.CONNECTOR;
		PersistentPipelineSpecification pip = null;
		
		//parse the pipelining settings from the configuration
		pip = PersistentPipelineSpecification.fromConfig(name, 
				   									  	 _pipelineSpecificationProps.getProperty("EnablePipelining", ""), 
				   									  	 _pipelineSpecificationProps.getProperty("PipelinesPerStorageLocation", ""), 
				   									  	 _pipelineSpecificationProps.getProperty("PipelineSizeRange", ""), 
				   									  	 _pipelineSpecificationProps.getProperty("MaxTimeInPipeline",""));
		
        // A null placement still has its settings parsed above, so errors surface, but nothing is
        // stored.
        if ( placement != null ) {
			//these are the groups that are already in the placement database
        	ooMap groupMap = placement.getGroups();
        	// An existing group has its specification updated in place; otherwise a new group is
        	// created and registered together with the parsed specification.
        	if ( groupMap.isMember(name) ) {
        		PersistentGroup group = (PersistentGroup)groupMap.lookup(name, 11);
        		group.update(pip);
        	} else {
        		PersistentGroup group = new PersistentGroup(name, placement);
        		placement.addGroup(name, group, pip);
            }
        }
	}
}
