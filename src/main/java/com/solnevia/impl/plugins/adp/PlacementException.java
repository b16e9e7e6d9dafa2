/*
 * Defines the placement-specific GraphException and a set of static factories that build it with a
 * fixed message for each failure case. The factories only return the exception and never throw it,
 * so callers throw it themselves. Factories that take a Throwable pass it to the two-argument
 * constructor, which keeps the underlying storage or task error in the cause chain. The four
 * constructors only forward to GraphException.
 */
package com.solnevia.impl.plugins.adp;

import com.solnevia.GraphException;
import com.objy.db.app.ooId;

/**
 * Exception thrown when an error occurs relating to Graph placement
 *
 */
public class PlacementException extends GraphException 
{
    /**
     * The group name is joined into the message as it is, so a null group shows as the text null.
     */
    public static PlacementException UNKNOWN_STORAGE_GROUP(String group)
    {
        return new PlacementException("Request failed for unkown storage group : " + group);
    }
    
    /**
     * This is for a location that names a host but gives no data path, which GroupStorage entries
     * cannot use.
     */
    public static PlacementException STORAGE_IN_HOST_ONLY_LOCATION(String location)
    {
        return new PlacementException("The storage location " + location + " specifies a host only with no data path, it cannot be used in a GroupStorage specification");
    }
    
    public static PlacementException FAILED_CONTAINER_ALLOCATION(Throwable t)
    {
        return new PlacementException("Container allocation request failed", t);
    }
    
    /**
     * The message names the GroupStorage property as the usual remedy when every container in the
     * group is full or held by other applications.
     */
    public static PlacementException NO_AVAILABLE_CONTAINER_IN_GROUP(String group)
    {
        return new PlacementException("The group [" + group + "] has no available containers."
                + " Either all configured storage is full or all remaining containers are being used by"
                + " other applications. This can generally be solved by configuring more storage using the "
                + "IG.Placement.Distributed.GroupStorage parameter in the database properties.");       
    }

    public static PlacementException FAILED_READING_PLACEMENT(Throwable t)
    {
        return new PlacementException("Failed reading placement model", t);
    }

    /**
     * A null containerId is allowed, and the message then reads null id instead of calling
     * getString().
     */
    public static PlacementException FAILED_OPENING_STORAGE_CONTAINER(Throwable t, ooId containerId)
    {
        return new PlacementException("Unable to open storage container with id " + (containerId != null?containerId.getString():"null id"), t);
    }

    public static PlacementException FAILED_UPDATING_PLACEMENT(Throwable t)
    {
        return new PlacementException("Failed updating placement model", t);
    }
    
    /**
     * The three task factories share one message shape built from the task type and the thread id,
     * and only TASK_UNEXPECTED keeps a cause.
     */
    public static PlacementException TASK_TIMEOUT(String method, long threadId)
    {
        return new PlacementException("Timeout while processing placement task of type " + method + " on thread " + threadId);
    }

    public static PlacementException TASK_INTERRUPTED(String method, long threadId)
    {
        return new PlacementException("Interrupted while processing placement task of type " + method + " on thread " + threadId);
    }

    public static PlacementException TASK_UNEXPECTED(String method, long threadId, Throwable t)
    {
        return new PlacementException("Unexpected error processing placement task of type " + method + " on thread " + threadId, t);
    }
    
    /**
     * Thrown when a Pipeline is not available for the target database
     */
    public static PlacementException PIPELINING_NOT_ENABLED(int databaseId)
    {
        return new PlacementException("A pipeline cannot be found for database " + databaseId + ". Ensure pipelining is enabled for this group");
    }
    
    /**
     * Thrown when a Pipelined Container or Pipeline has reached it's maximum size
     * based on the current configuration
     */
    public static PlacementException PIPELINE_FULL(String containerName, int limit)
    {
        return new PlacementException("The pipeline with the name " + containerName + " reached maximum size [" + limit + " containers]");
    }

    /**
     * Thrown when a change in configuration is determined but the Pipeline is
     * currently in use and cannot be stopped
     */
    public static PlacementException PIPELINE_IN_USE(String containerName)
    {
        return new PlacementException("The pipeline with the name " + containerName + " is currently in use. Please ensure pipelines are empty/idle before configuration changes");
    }
    
    /**
     * Thrown when an error occurs while trying to insert into a Pipeline
     */
    public static PlacementException CANNOT_INSERT_IN_PIPELINE(long pipelineOid, String listOrQueue, Throwable cause)
    {
        // The insert failure is kept as the cause, and listOrQueue names the pipeline container
        // that the write went through.
        return new PlacementException("Cannot write to pipeline [ " + pipelineOid + "] via pipeline container [" + listOrQueue + "]", cause);
    }
    
    /**
     * This form carries neither a message nor a cause.
     */
    public PlacementException()
    {
        super();
    }
    
    /**
     * Every factory that wraps a Throwable uses this constructor.
     */
    public PlacementException(String message, Throwable t)
    {
        super(message, t);
    }
    
    /**
     * Every factory without a cause uses this constructor.
     */
    public PlacementException(String message)
    {
        super(message);
    }
    
    public PlacementException(Throwable t)
    {
        super(t);
    }
}
