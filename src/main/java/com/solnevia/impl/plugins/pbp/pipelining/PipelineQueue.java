/*
 * Blocking FIFO queue of pipeline container handles tagged with the pipeline id it was built for.
 * Its put is overridden so callers never handle InterruptedException and a failed insert is only
 * logged.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineQueue extends LinkedBlockingQueue<PipelineContainerHandle>
{
    private long _pipelineId;
    private static final Logger logger = LoggerFactory.getLogger(PipelineQueue.class);

    
    public PipelineQueue(long pipelineId)
    {
        _pipelineId = pipelineId;
    }
    
    public long getPipelineId()
    {
        return _pipelineId;
    }
    
    /**
     * On interrupt the flag is restored and a non-blocking offer is tried, so the handle is
     * dropped only if the queue is full; other exceptions are logged and swallowed, so callers
     * cannot tell whether the handle was queued.
     */
    @Override
    public void put(PipelineContainerHandle handle)
    {
        // Overrides base-class put so that no checked exception is thrown.
        try
        {
            super.put(handle);
        }
        catch (InterruptedException ex)
        {
            // Keep the interrupt status; queue without waiting if there is room.
            Thread.currentThread().interrupt();
            if (!super.offer(handle))
            {
                logger.debug("Failed to add the container [{}] to the queue.", handle.toString(), ex);
            }
        }
        catch (Exception ex)
        {
            logger.debug("Failed to add the container [{}] to the queue.", handle.toString(), ex);
        }
    }
}
