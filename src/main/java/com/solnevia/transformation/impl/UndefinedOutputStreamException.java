/*
 * Unchecked exception for formatting without an output stream; GraphMLFormatter throws it through
 * the STREAM_NOT_SET factory with a fixed message.
 */
package com.solnevia.transformation.impl;

import com.solnevia.GraphRuntimeException;

public class UndefinedOutputStreamException extends GraphRuntimeException
{
  public static UndefinedOutputStreamException STREAM_NOT_SET()
  {
    return new UndefinedOutputStreamException("Output stream is not defined. You must set the output stream on the format handler to complete the formatted output.");
  }

  public UndefinedOutputStreamException(String msg)
  {
    super(msg);
  }

  /**
   * Wraps an underlying cause as well as the message.
   */
  public UndefinedOutputStreamException(String msg, Exception e)
  {
    super(msg, e);
  }
}
