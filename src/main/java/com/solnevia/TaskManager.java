package com.solnevia;

import com.solnevia.impl.DataGroups;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.VertexRepresentation;

/**
 * Provides a access to the managed pools of threads (and their assigned dynamic thread queues ) for internal tasks and
 * user tasks (submitted for asynchronous execution).
 */
public interface TaskManager
{
    /**
     * Selects the current targets of the TaskManager.
     */
    public enum TargetGroup
    {
        /**
         * Each constant carries its group name from DataGroups. getGroupName returns that string,
         * which need not match the enum constant's own name.
         */
        VERTEX(DataGroups.VERTEX),
        EDGE(DataGroups.EDGE),
        CONNECTOR(DataGroups.CONNECTOR),
        ;

        private String _targetGroupName;
        private TargetGroup(String targetGroup)
        {
            _targetGroupName = targetGroup;
        }

        public String getGroupName()
        {
            return _targetGroupName;
        }
    }

    void represent(VertexRepresentation vertex);

    /**
     * The argument order is subject, edge, target. Swapping the vertices reverses which end each
     * vertex represents.
     */
    void represent(VertexRepresentation subject, EdgeRepresentation edge, VertexRepresentation target);

    void submitTask(CustomTask task);
}
