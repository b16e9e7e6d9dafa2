// Stand-in for the host object-database API: the position of an attribute within a schema class.
package com.objy.as.app;

public class Class_Position
{
    /** Index into the class's attributes_plus_inherited() order. */
    final int index;
    final d_Attribute attribute;

    Class_Position(int index, d_Attribute attribute)
    {
        this.index = index;
        this.attribute = attribute;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Class_Position))
            return false;
        Class_Position that = (Class_Position) other;
        return index == that.index && attribute.equals(that.attribute);
    }

    @Override
    public int hashCode()
    {
        return index * 31 + attribute.hashCode();
    }

    @Override
    public String toString()
    {
        return index + ":" + attribute.name();
    }
}
