package com.solnevia.impl.plugins.pwp.pipelining;

/***
 * States of a pipeline object.
 */
public enum PipelineState {

	/**
	 * Constant order fixes ordinal(), so reordering changes those values.
	 */
	AVAILABLE,
	USED,
	READY,
	PROCESSING
}
