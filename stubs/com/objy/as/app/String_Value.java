// Stand-in for the host object-database API: a string attribute value of a persistent object.
package com.objy.as.app;

public class String_Value
{
    /** The object and attribute the value is read from and written to. */
    private final Class_Object owner;
    private final d_Attribute attribute;

    String_Value(Class_Object owner, d_Attribute attribute)
    {
        this.owner = owner;
        this.attribute = attribute;
    }

    /** Strings are stored as Java strings, which the stand-in reports as UTF-8 strings. */
    public boolean is_utf8string()
    {
        return true;
    }

    public boolean is_vstring()
    {
        return false;
    }

    public boolean is_optimized_string()
    {
        return false;
    }

    public boolean is_ststring()
    {
        return false;
    }

    public void set(String value)
    {
        owner.write(attribute, value);
    }

    /** The current value; null when the attribute holds no string. */
    @Override
    public String toString()
    {
        Object value = owner.read(attribute);
        return value == null ? null : value.toString();
    }
}
