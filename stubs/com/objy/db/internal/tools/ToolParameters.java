// Stand-in for the host object-database API: the named parameters and switches given to a tool.
package com.objy.db.internal.tools;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToolParameters
{
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void add(String name, String value)
    {
        values.put(name.toLowerCase(), value);
    }

    public void add(String name)
    {
        values.put(name.toLowerCase(), null);
    }

    boolean has(String name)
    {
        return values.containsKey(name);
    }

    String get(String name)
    {
        return values.get(name);
    }
}
