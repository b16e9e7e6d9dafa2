/*
 * Four named states a pipeline can hold, with no attached behavior.
 */
package com.solnevia.impl.plugins.adp.pipelining;

public enum PipelineState {
	AVAILABLE,
	USED,
	READY,
	PROCESSING
}
