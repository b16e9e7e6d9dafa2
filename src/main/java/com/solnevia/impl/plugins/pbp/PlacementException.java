/*
 * Reports placement and pipelining failures through one exception type. Static factory methods
 * build the message from the details that failed: storage group or location, container id, task
 * type and thread id, or pipeline name and size. Some of them carry the underlying cause. The
 * factories only return the exception, so callers must throw it themselves. The four constructors
 * pass their arguments straight to GraphRuntimeException.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.GraphRuntimeException;
import com.objy.db.app.ooId;

public class PlacementException extends GraphRuntimeException
{
    /**
     * Returns a new exception instead of throwing it; the caller writes throw
     * PlacementException.UNKNOWN_STORAGE_GROUP(group).
     */
    public static PlacementException UNKNOWN_STORAGE_GROUP(String group)
    {
        return new PlacementException("Request failed for unkown storage group : " + group);
    }

    /**
     * For a location that names a host with no data path, which a GroupStorage setting cannot use.
     */
    public static PlacementException STORAGE_IN_HOST_ONLY_LOCATION(String location)
    {
        return new PlacementException("The storage location " + location +
                " specifies a host only with no data path, it cannot be used in a GroupStorage specification");
    }

    public static PlacementException FAILED_CONTAINER_ALLOCATION(Throwable cause)
    {
        return new PlacementException("Container allocation request failed", cause);
    }

    /**
     * The message names the IG.Placement.Distributed.GroupStorage database property as the usual
     * remedy when no container is free.
     */
    public static PlacementException NO_AVAILABLE_CONTAINER_IN_GROUP(String group)
    {
        return new PlacementException(new StringBuilder().append("The group [").
                append(group).
                append("] has no available containers.").
                append(" Either all configured storage is full or all remaining containers are being used by").
                append(" other applications. This can generally be solved by configuring more storage using the ").
                append("IG.Placement.Distributed.GroupStorage parameter in the database properties.").toString());
    }

    public static PlacementException FAILED_READING_PLACEMENT(Throwable cause)
    {
        return new PlacementException("Failed reading placement model", cause);
    }

    public static PlacementException FAILED_OPENING_STORAGE_CONTAINER(Throwable cause, ooId id)
    {
        // A null id does not throw here; the message says "null id" in place of the id string.
        return new PlacementException("Unable to open storage container with id " +
            (id != null ? id.getString() : "null id"), cause);
    }

    public static PlacementException FAILED_UPDATING_PLACEMENT(Throwable cause)
    {
        return new PlacementException("Failed updating placement model", cause);
    }

    /**
     * The thread id is put in the message so a timed-out task can be matched to its thread;
     * TASK_INTERRUPTED and TASK_UNEXPECTED work the same way.
     */
    public static PlacementException TASK_TIMEOUT(String taskTypeStr, long threadId)
    {
        return new PlacementException("Timeout while processing placement task of type " + taskTypeStr + " on thread " + threadId);
    }

    public static PlacementException TASK_INTERRUPTED(String taskTypeStr, long threadId)
    {
        return new PlacementException("Interrupted while processing placement task of type " + taskTypeStr + " on thread " + threadId);
    }

    public static PlacementException TASK_UNEXPECTED(String taskTypeStr, long threadId, Throwable cause)
    {
        return new PlacementException("Unexpected error processing placement task of type " + taskTypeStr + " on thread " + threadId, cause);
    }
    
    /**
     * The database id is printed as given, next to the group name that has pipelining turned off.
     */
    public static PlacementException PIPELINING_NOT_ENABLED(int dbId, String name)
    {
        return new PlacementException("A pipeline cannot be found for database " + dbId 
                + ". Make sure that pipeline is enabled for this group [" + name + "].");
    }

    public static PlacementException PIPELINE_GROUP_NOT_ENABLED(String name)
    {
        return new PlacementException("Make sure that pipeline is enabled for this group [" + name 
                + "].  Currently, pipelining is only supported for Vertex and Edge types.");
    }

    public static PlacementException PIPELINE_INITIALIZATION_ERROR_FOR_GROUP(String name)
    {
        return new PlacementException("Error while initializing pipelining for the target group [" + name + "].");
    }
    
    /**
     * The size is the pipeline's limit counted in containers, shown in brackets.
     */
    public static PlacementException PIPELINE_FULL(String pipelineName, int size)
    {
        return new PlacementException("The pipeline with the name " + pipelineName + " reached maximum size ["+size+" containers]");
    }
    
    /**
     * No arguments; used when pipelines must be empty or idle before their configuration can
     * change.
     */
    public static PlacementException PIPELINE_IN_USE()
    {
        return new PlacementException("The pipeline system is currently in use. Please ensure pipelines are empty/idle before configuration changes");
    }

    /**
     * Names both the pipeline and the container that failed, and keeps the cause.
     */
    public static PlacementException CANNOT_INSERT_IN_PIPELINE(String pipeline, String cName, Throwable cause)
    {
        return new PlacementException("Cannot write to pipeline [ "+ pipeline + "] via pipeline container ["+ cName + "]", cause);
    }
    
    public PlacementException()
    {
        super();
    }

    public PlacementException(String msg, Throwable t)
    {
        super(msg, t);
    }

    public PlacementException(String msg)
    {
        super(msg);
    }

    public PlacementException(Throwable t)
    {
        super(t);
    }
}
