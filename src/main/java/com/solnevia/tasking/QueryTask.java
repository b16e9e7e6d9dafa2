package com.solnevia.tasking;

import com.google.common.base.Strings;
import com.solnevia.TaskManager;

/**
 * This abstract class provides the capability to create a target based on a field that must exist within a
 * specific type.  This allows an upstream system to publish based on field values without knowledge of object
 * identifiers.  An example may be naming or looking up external keys that have already been persisted.  The task
 * will cause a fetch on all objects (vertices or edges) that are of said interface with the given field and value.
 * If the field value matches the provided value within the task then that target becomes the target of said task.
 */
public abstract class QueryTask extends CustomTask {

	private String _key = null;
	
	/**
	 * This constructor creates a task using the provided field value which matches a target's field value.
	 * 
	 * @param key A non-null, non-empty, field value string used to match targets.
	 * @throws IllegalArgumentException This exception is thrown if the provided key is null or empty.
	 */
	public QueryTask(String key) {
		
		// Rejects both null and "", so the key stored by this constructor is never empty.
		if(Strings.isNullOrEmpty(key)) {
			throw new IllegalArgumentException("Unable to create a task with a primary field value that"
					+ " is null or empty.");
		}
		
		_key = key;
	}

	/**
	 * Get the primary field value for this task.
	 * 
	 * @return A non-empty, non-null field value which is used to match target objects.
	 */
	public String getPrimaryFieldValue() {
		// fetch() runs before the key is read, as in TargetTask's getters.
		fetch();
		return _key;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * This returns a non-mutable value, this value never needs to change.
	 */
	@Override
	public final TaskManager.TargetGroup getTargetGroup() {
		return TaskManager.TargetGroup.VERTEX;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This returns a non-mutable value, this value never needs to change.
	 */
	@Override
	public final long getTargetId() {
		// A query task has no object id up front because its target is found by matching the field
		// value. The id is therefore always 0.
		return 0;
	}
	
	/**
	 * Hashing goes through getPrimaryFieldValue, so it also triggers fetch(). Tasks with equal
	 * keys hash equally.
	 */
	@Override
	public int hashCode() {
		String key = getPrimaryFieldValue();
		return (key != null) ? key.hashCode() : 0;
	}
}
