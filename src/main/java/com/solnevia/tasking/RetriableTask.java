package com.solnevia.tasking;

/**
 * Any task that is able to be retried in the case of failure with a retry limit and failure strategy
 * should implement this interface.  Task implementers use this interface instead of the PipelineTask
 * abstract class if they wish to allow for failure and retry within the processing context.
 */
public interface RetriableTask {
	
	/**
	 * This applies once getMaxRetryCount retries have failed. Both retry limits are short values,
	 * so neither can exceed 32767. onTaskFailure runs on every failure before the task joins the
	 * failed queue, independently of this strategy.
	 */
	public static enum RetryFailureStrategy {
		MARK_DORMANT,
		DELETE,
	}
	
	/**
	 * This method is used to specify how many times this task should be retired if it fails to complete.
	 * 
	 * @return short - The number of times to retry this task.
	 */
	public short getMaxRetryCount();
	
	/**
	 * This method is used to specify what to do once the max retry limit is reached and the task has not
	 * completed successfully.
	 * 
	 * @return RetryFailureStrategy - The method to use if the retry limit has been exceeded.
	 */
	public RetryFailureStrategy getRetryFailureStrategy();
	
	/**
	 * If there is an exception during processing of the task, a new fail count will be created and this method
	 * will be invoked before adding to the failed queue.  
	 * 
	 * @param ex - The exception that occurred during processing of the task.
	 */
	public void onTaskFailure(Throwable ex);
	
	/**
	 * Similar to {@link RetriableTask#getMaxRetryCount} but for failure retries.  If a task fails then depending on the implementation
	 * the task may be moved to the reprocessing queue.  Once in this queue, failure limits are enforced and once the max failure limit
	 * is met then no further processing occurs.
	 * 
	 * @return short - The maximum number of times to retry this failed task.
	 */
	public short getMaxFailureRetryCount();
}
