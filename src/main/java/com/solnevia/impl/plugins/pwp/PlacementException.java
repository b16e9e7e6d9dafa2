package com.solnevia.impl.plugins.pwp;

import com.solnevia.GraphRuntimeException;
import com.objy.db.app.ooId;

/**
 * PlacementException
 */
public class PlacementException extends GraphRuntimeException
{
    /**
     * Unknown storage group.
     *
     * @param groupName of the missing group
     * @return exception
     */
    public static PlacementException UNKNOWN_STORAGE_GROUP(String groupName)
    {
        // Unchecked placement failure. Each factory below builds the message for one case, and
        // those taking a cause keep it as the chained cause.
        return new PlacementException("Request failed for unkown storage group : " + groupName);
    }

    /**
     * Storage location specified without a path
     *
     * @param maybeHostName which might be a local host
     * @return exception
     */
    public static PlacementException STORAGE_IN_HOST_ONLY_LOCATION(String maybeHostName)
    {
        return new PlacementException("The storage location " + maybeHostName + " specifies a host only with no data path, it cannot be used in a GroupStorage specification");
    }

    /**
     * Storage container could not be allocated for a group
     *
     * @param cause
     * @return exception
     */
    public static PlacementException FAILED_CONTAINER_ALLOCATION(Throwable cause)
    {
        return new PlacementException("Container allocation request failed", cause);
    }

    /**
     * No container is available in a group
     *
     * @param groupName of the exhausted group
     * @return exception
     */
    public static PlacementException NO_AVAILABLE_CONTAINER_IN_GROUP(String groupName)
    {
        return new PlacementException("The group ["+ groupName +"] has no available containers."
                                    + " Either all configured storage is full or all remaining containers are being used by"
                                    + " other applications. This can generally be solved by configuring more storage using the "
                                    + "IG.Placement.Distributed.GroupStorage parameter in the database properties.");
    }

    /**
     * Failure in reading or managing the existing placement model resulted in failure of a request.
     *
     * @param cause of the failure
     * @return exception
     */
    public static PlacementException FAILED_READING_PLACEMENT(Throwable cause)
    {
        return new PlacementException("Failed reading placement model", cause);
    }

    /**
     * Storage container could not be opened for a group
     *
     * @param cause
     * @param containerId of the container, may be null
     * @return exception
     */
    public static PlacementException FAILED_OPENING_STORAGE_CONTAINER(Throwable cause, ooId containerId)
    {
        // A null container id is reported as "null id" in the message, so building this exception
        // never throws.
        return new PlacementException("Unable to open storage container with id " + (containerId != null?containerId.getString():"null id"), cause);
    }

    /**
     * Internal failure updating placement metadata
     *
     * @param cause of the failure
     * @return exception
     */
    public static PlacementException FAILED_UPDATING_PLACEMENT(Throwable cause)
    {
        return new PlacementException("Failed updating placement model", cause);
    }

    /**
     * Placement task timed out.
     *
     * @param taskType
     * @param threadNum
     * @return exception
     */
    public static PlacementException TASK_TIMEOUT(String taskType, long threadNum)
    {
        // The task type and thread number are included so that a timeout can be traced to the
        // worker thread that raised it.
        return new PlacementException("Timeout while processing placement task of type " + taskType + " on thread " + threadNum);
    }

    /**
    * Placement task was interrupted.
    *
    * @param taskType
    * @param threadNum
    * @return exception
    */
   public static PlacementException TASK_INTERRUPTED(String taskType, long threadNum)
   {
       return new PlacementException("Interrupted while processing placement task of type " + taskType + " on thread " + threadNum);
   }

    /**
     * Placement task failed unexpectedly.
     *
     * @param taskType
     * @param threadNum
     * @return exception
     */
    public static PlacementException TASK_UNEXPECTED(String taskType, long threadNum, Throwable cause)
    {
        return new PlacementException("Unexpected error processing placement task of type " + taskType + " on thread " + threadNum, cause);
    }

    public static PlacementException PIPELINING_NOT_ENABLED(int containerId)
    {
        // The int parameter is printed as the database number in the message.
        return new PlacementException("A pipeline cannot be found for database " + containerId + ". Make sure that pipeline is enabled for this group.");
    }

    public static PlacementException PIPELINING_GROUP_NOT_INITIALIZED(String connectionString)
    {
        return new PlacementException("Currently, pipelining is only supported for Vertex types and is not supported for " + connectionString + ".");
    }

    public static PlacementException PIPELINE_FULL(String pipelineId, int maxContainers)
    {
        // The message reports the configured limit, for example "reached maximum size [10
        // containers]" when maxContainers is 10.
        return new PlacementException("The pipeline with the name " + pipelineId + " reached maximum size [" + maxContainers + " containers]");
    }

    public static PlacementException PIPELINE_IN_USE()
    {
        return new PlacementException("The pipeline with the name is currently in use. Please ensure pipelines are empty/idle before configuration changes");
    }

    public static PlacementException CANNOT_INSERT_IN_PIPELINE(String pipelineName, String containerName, Throwable t)
    {
        return new PlacementException("Cannot write to pipeline [ " + pipelineName + "] via pipeline container [" + containerName + "]", t);
    }

    /**
     * Leaves both the message and the cause unset.
     */
    public PlacementException()
    {
    }

    public PlacementException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PlacementException(String message)
    {
        super(message);
    }

    public PlacementException(Throwable cause)
    {
        super(cause);
    }
}
