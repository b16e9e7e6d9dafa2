package com.solnevia.tasking;

import com.solnevia.TaskManager;

/**
 * This abstract class provides the base of a task used by SolneVia tasking machinery.  The need
 * to depict this class is to improve performance by allowing the user to decide when and where a database
 * access should occur within the context of processing.  The task framework processes the tasks {@link #process(TaskContext)}
 * method.  Within this method the target is accessible.  The only item the user must do is to specify the target group and
 * identifier at construction time.  Once this is done, the target will be populated with the object of choice and can be
 * exercised accordingly.
 */
public abstract class TargetTask extends CustomTask {

	private long _targetId = 0;

	/**
	 * The group is stored as its ordinal in a single byte. TargetGroup's constant order must
	 * therefore stay fixed, and its size must stay below 128; ordinal 128 casts to -128, which
	 * fails the lookup in getTargetGroup.
	 */
	private byte _targetGroup;

	/**
	 * This constructor creates a target task and specifies the target group and identifier which will be the object to be fetched
	 * and processed.
	 * 
	 * @param targetId A valid targetId which should be found using the vertex or edge target group iterators depending on the targetGroup
	 *            parameter.
	 * @param targetGroup The group that organizes the vertices or edges within SolneVia.
	 */
	public TargetTask(long targetId, TaskManager.TargetGroup targetGroup) {
		_targetId = targetId;
		// A null targetGroup throws NullPointerException here. The id is stored as given, with no
		// range check.
		_targetGroup = (byte) targetGroup.ordinal();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This method ensures that a fetch operation has occurred on behalf of this task.  A fetch will only occur if the task has already
	 * been submitted and remains unprocessed.
	 */
	@Override
	public final long getTargetId() {
		fetch();
		return _targetId;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This method ensures that a fetch operation has occurred on behalf of this task.  A fetch will only occur if the task has already
	 * been submitted and remains unprocessed.
	 */
	@Override
	public final TaskManager.TargetGroup getTargetGroup() {
		fetch();
		// Reverses the constructor's cast by indexing values() with the stored ordinal.
		return TaskManager.TargetGroup.values()[_targetGroup];
	}
}
