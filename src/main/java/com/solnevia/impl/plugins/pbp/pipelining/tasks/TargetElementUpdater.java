/*
 * Updates the properties of one existing vertex or edge, chosen by a target id and a target group.
 * The constructor keeps only the representation's formatted JSON properties. preProcess resolves
 * the element through the PBP context's session, via a VertexHandleImpl for the VERTEX group and
 * by looking the id up as an object reference otherwise. process then applies the update and
 * add-to maps and reports the element as updated. preProcess must run first, since process throws
 * InvalidTargetException when no element was resolved.
 */
package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.solnevia.Edge;
import com.solnevia.Element;
import com.solnevia.TaskManager;
import com.solnevia.Vertex;
import com.solnevia.impl.ObjectivityElement;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.VertexHandleImpl;
import com.solnevia.impl.plugins.pbp.tasking.PBPTaskContext;
import com.solnevia.tasking.InvalidTargetException;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TargetTask;
import com.solnevia.tasking.TaskContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic target task used when the target vertex or edge can be found using the target identifier and the target type.
 */
public class TargetElementUpdater extends TargetTask {
    private static final Logger logger           = LoggerFactory.getLogger(TargetElementUpdater.class);

    /**
     * Property entries joined with "__IG_SEPARATOR__"; getTargetPropertyValuesJson splits them
     * apart again.
     */
    private String              _targetPropertyValuesJson;

    // Transient members
    private transient Element _elementRef = null;

    /**
     * Constructs a {@link TargetElementUpdater} with the given {@link RepresentClass representation} of properties
     * and the provided {@link TaskManager.TargetGroup target group}.
     *
     * @param representation the properties
     * @param targetGroup the target group
     */
    public TargetElementUpdater(RepresentClass representation, TaskManager.TargetGroup targetGroup) {
        // The representation's primary id becomes the target id used for the lookup in preProcess.
        super(representation.getPrimaryId(),targetGroup);
        _targetPropertyValuesJson = representation.getFormattedJsonProperties();
    }

    @Override
    public void preProcess(TargetFinder finder, TaskContext context) {
        this.fetch();
        // Get a reference to the target
        if(this.getTargetGroup().equals(TaskManager.TargetGroup.VERTEX)) {
            VertexHandleImpl vertexHandle = new VertexHandleImpl(this.getTargetId());
            _elementRef = vertexHandle.getVertex(((PBPTaskContext)context).getSession());
        }
        else {
            // Any group other than VERTEX is treated as an element reachable from the id as a
            // long.
            _elementRef = (Element)ObjectivityUtilities.getObjectFromLong(((PBPTaskContext)context).getSession(), getTargetId());
        }
    }

    @Override
    public void process(TaskContext context) {
        this.fetch();

        // A target that could not be resolved in preProcess fails the task here, before any
        // property is touched.
        if( _elementRef == null ) {
            throw new InvalidTargetException(this.getTargetId());
        }
        ObjectivityElement target = (ObjectivityElement)_elementRef;
        target.fetch();

        // Despite their names, these entries and maps serve vertex targets as well as edges.
        String [] edgeUpdateProps = getTargetPropertyValuesJson();
        Map<String, Object> eUpdatePropMap = TaskUtils.getUpdatePropertyMapFromJsonArray(edgeUpdateProps);
        Map<String, Object> eAddToPropMap = TaskUtils.getAddPropertyMapFromJsonArray(edgeUpdateProps);

        TaskUtils.setPropertiesOnUpdate(target, eUpdatePropMap,eAddToPropMap);
        // The report is cast according to the target group, matching how the element was resolved.
        if(this.getTargetGroup().equals(TaskManager.TargetGroup.VERTEX)) {
            context.report(TaskContext.ProcessState.UPDATED,(Vertex)target);
        }
        else {
            context.report(TaskContext.ProcessState.UPDATED,(Edge)target);
        }
    }

    public String [] getTargetPropertyValuesJson() {
        this.fetch();
        return _targetPropertyValuesJson.split("__IG_SEPARATOR__");
    }

    @Override
    public void onTaskFailure(Throwable anException) {
        // Logs the target id and group at debug level.
        logger.debug("TargetElementUpdater task targeting "+this.getTargetId()+" for target group "+this.getTargetGroup());
    }
}
