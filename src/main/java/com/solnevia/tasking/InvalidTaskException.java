package com.solnevia.tasking;

/**
 * This invalid task exception is thrown if a task cannot be resolved, is unable to be processed or if the task is
 * referencing a class that isn't found.
 * 
 * @see {@link IllegalArgumentException}
 */
public class InvalidTaskException extends RuntimeException {

	/**
	 * This is unchecked, so task methods can throw it without declaring it. InvalidTargetException
	 * extends it for targets that cannot be resolved.
	 */
	private static final long serialVersionUID = -5103048725847820648L;

	/**
	 * {@inheritDoc}
	 * @see {@link RuntimeException#RuntimeException()}
	 */
	public InvalidTaskException() {
		super();
	}

	/**
	 * {@inheritDoc}
	 * @see {@link RuntimeException#RuntimeException(String, Throwable)}
	 */
	public InvalidTaskException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * {@inheritDoc}
	 * @see {@link RuntimeException#RuntimeException(String)}
	 */
	public InvalidTaskException(String message) {
		super(message);
	}

	/**
	 * {@inheritDoc}
	 * @see {@link RuntimeException#RuntimeException(Throwable)}
	 */
	public InvalidTaskException(Throwable cause) {
		super(cause);
	}
}
