package com.solnevia.tasking;

/**
 * This invalid target exception is thrown if a target (vertex or edge) cannot be resolved during processing.
 */
public class InvalidTargetException extends InvalidTaskException {

	private static final long serialVersionUID = 1802895043640529231L;

	/**
	 * The id is embedded in the message; for example, 42 gives "Unable to resolve object with id
	 * [42]."
	 */
	public InvalidTargetException(long id) {
		super("Unable to resolve object with id [" + id + "].");
	}
}
