// Stand-in for the host object-database API: collects a tool's standard output and error as text.
package com.objy.db.internal.tools;

public class StringToolOutputSink
{
    private final StringBuilder output = new StringBuilder();
    private final StringBuilder error = new StringBuilder();

    public String getStandardOutput()
    {
        return output.toString();
    }

    public String getStandardError()
    {
        return error.toString();
    }

    void out(String text)
    {
        output.append(text).append('\n');
    }

    void err(String text)
    {
        error.append(text).append('\n');
    }
}
