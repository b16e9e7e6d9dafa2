package com.solnevia.tasking;

import com.solnevia.TaskManager;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineTask;

/**
 * This is the base task that can be used to implement custom tasks in SolneVia.
 */
public abstract class CustomTask extends PipelineTask {
	
	/**
	 * Defaults to vertex targets. QueryTask and TargetTask replace this with final versions of
	 * their own.
	 */
	@Override
	public TaskManager.TargetGroup getTargetGroup() {
		return TaskManager.TargetGroup.VERTEX;
	}

	@Override
	public abstract long getTargetId();
	
	@Override
	public abstract void preProcess(TargetFinder finder, TaskContext context);
	
	@Override
	public abstract void process(TaskContext ctx);

}
