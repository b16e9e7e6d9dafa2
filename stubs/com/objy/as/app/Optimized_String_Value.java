// Stand-in for the host object-database API: reads a string value stored in the optimized string form.
package com.objy.as.app;

public class Optimized_String_Value
{
    private final String_Value value;

    public Optimized_String_Value(String_Value value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value.toString();
    }
}
