/*
 * Wraps a GraphMLFormatter, built from the given output stream and graph id, in the
 * FormatterBridge base so it can act as a result handler.
 */
package com.solnevia.navigation.handlers;

import com.solnevia.transformation.FormatterBridge;
import com.solnevia.transformation.impl.graphml.GraphMLFormatter;

import java.io.OutputStream;

public class GraphMLOutputResultHandler extends FormatterBridge {

		public GraphMLOutputResultHandler(OutputStream output, String graphId) {
		
			super(new GraphMLFormatter(output, graphId));
		}
}
