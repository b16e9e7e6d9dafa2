/*
 * Reads a process's error and standard output streams on one background thread each, so both pipes
 * are consumed at the same time. Error output is always kept; standard output is kept only when
 * captureStandard is set, otherwise it is read and discarded. Each stream keeps at most maxLines
 * lines, each ending in CRLF. The getters return whatever has been read so far, as the threads are
 * never joined.
 */
package com.solnevia.impl.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessOutputHandler
{
    InputStream _stdErr;
    InputStream _stdOut;
    StringBuilder  _errorString = new StringBuilder();
    StringBuilder  _standardString = null;
    
    public ProcessOutputHandler(Process process)
    {
        // Keeps every error line and no standard output.
        initialize(process, false, Integer.MAX_VALUE);
    }
    
    public ProcessOutputHandler(Process process, boolean captureStandard, int maxLinesReturned)
    {
        initialize(process, captureStandard, maxLinesReturned);
    }
    
    public String getErrorString()
    {
        return _errorString.toString();
    }
    
    public String getStandardString()
    {
        return (_standardString != null) ? _standardString.toString() : "";
    }
    
    private void initialize(Process process, boolean captureStandard, final int maxLines)
    {
        if (captureStandard)
            _standardString = new StringBuilder();
        
        _stdErr = process.getErrorStream();
        _stdOut = process.getInputStream();
        
        if (_stdErr != null)
        {
            new Thread(){ public void run() { processStream(_stdErr, _errorString, maxLines); } }.start();
        }

        if (_stdOut != null)
        {
            // Runs even with a null builder so the standard stream is still drained to its end.
            new Thread(){ public void run() { processStream(_stdOut, _standardString, maxLines); } }.start();
        }
    }
  
    private void processStream(InputStream stream, StringBuilder streamString, int maxLinesReturned)
    {
        String line = null;
        BufferedReader br = null;
        InputStreamReader isr = null;
        int linesRemaining = maxLinesReturned;
        
        isr = new InputStreamReader(stream);
        br = new BufferedReader(isr);
        
        // reads the whole stream, keeping at most maxLinesReturned lines
        do
        {
            try
            {
                line = br.readLine();
            } 
            catch (IOException e)
            {
                // A read failure ends the loop the same way end of stream does.
                line = null;
            }

            if ((streamString != null) && (line != null))
            {
                if (linesRemaining-- > 0)
                    streamString.append(line + "\r\n");
            }
        }
        while (line != null);
        
        try
        {
            br.close();
        }
        catch (IOException e)
        {
            // nothing more to read
        }
        
    }
}
