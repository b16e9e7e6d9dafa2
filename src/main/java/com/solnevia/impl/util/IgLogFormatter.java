/*
 * Formats java.util.logging records as one line each: a two-character level code, the id of the
 * thread running format, the record time and the message, then any stack trace. One shared
 * MessageFormat builds the text, so calls to it are serialized.
 */
package com.solnevia.impl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A Logging Formatter for Logging on Infinite Graph
 * 
 *
 */
public class IgLogFormatter extends Formatter
{
	/**
	 * Argument 0 is always empty and {3} uses hh, a 12-hour clock; an INFO record with message
	 * Started on thread 1 gives [+I|tid:1|03:15:07], a tab, ": Started" and the line separator.
	 */
	private static final MessageFormat messageFormat = new MessageFormat(
		"{0}[{1}|{2}|{3,date,hh:mm:ss}]\t: {4}{5}" + FileUtils.lineSeparator());
	
    @Override
    public String format(LogRecord record)
    {	
		Object[] arguments = new Object[6];
		arguments[0] = "";
		arguments[1] = getLevelChar(record.getLevel());	
		arguments[2] = "tid:" + Thread.currentThread().getId();
		arguments[3] = new Date(record.getMillis());
		arguments[4] = record.getMessage();
	    arguments[5] = getStackTrace(record.getThrown());	    
		
		// MessageFormat is not synchronized, so concurrent format calls share the single instance
		// under this lock.
		synchronized (messageFormat)
		{
			return messageFormat.format(arguments);
		}
    }
    
    private static String getStackTrace(Throwable throwable)
    {
        // A null throwable or any failure while printing gives an empty suffix; otherwise the
        // leading separator puts the trace on its own lines after the message.
        if (throwable != null)
        {
        	try
    		{
		        StringWriter buffer = new StringWriter();
		        
		        PrintWriter writer = new PrintWriter(buffer);
		        throwable.printStackTrace(writer);
		        writer.close();
		
		        final String lineSeparator = FileUtils.lineSeparator();
		        return lineSeparator + buffer.toString();
    		}
        	catch(Exception e)
        	{
        		return "";
        	}
        }
        else
        {
        	return "";
        }
    }

    private static String getLevelChar(Level level)
    {
        if (level.equals(Level.FINEST))
        {
        	return "++";
        }
        else if (level.equals(Level.FINER))
        {
        	return "+T";
        }
        else if (level.equals(Level.FINE))
        {
        	return "+D";
        }
        else if (level.equals(Level.INFO))
        {
        	return "+I";        	
        }
        else if (level.equals(Level.WARNING))
        {
        	return "-W";         	
        }
        else if (level.equals(Level.SEVERE))
        {
        	return "-X";        	
        }
        else
        {
        	// Levels not matched above, such as CONFIG, map to ??.
        	return "??";        	
        }
    }
}
