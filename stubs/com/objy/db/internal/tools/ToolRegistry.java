// Stand-in for the host object-database API: looks up administration tools by name.
package com.objy.db.internal.tools;

public class ToolRegistry
{
    private static final ToolRegistry INSTANCE = new ToolRegistry();

    public static ToolRegistry getInstance()
    {
        return INSTANCE;
    }

    public Tool getTool(String name)
    {
        if (!Tool.NAMES.contains(name.toLowerCase()))
            throw new ToolException("No tool named " + name);
        return new Tool(name.toLowerCase());
    }
}
