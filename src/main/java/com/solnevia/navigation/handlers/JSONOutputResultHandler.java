/*
 * Wraps a JSONFormatter, built from the given output stream, in the FormatterBridge base so it can
 * act as a result handler.
 */
package com.solnevia.navigation.handlers;

import com.solnevia.transformation.FormatterBridge;
import com.solnevia.transformation.impl.json.JSONFormatter;

import java.io.OutputStream;

public class JSONOutputResultHandler extends FormatterBridge {

		public JSONOutputResultHandler(OutputStream output) {
		
			super(new JSONFormatter(output));
		}
}
