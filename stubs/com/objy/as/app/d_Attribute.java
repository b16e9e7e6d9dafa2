// Stand-in for the host object-database API: an attribute of a schema class.
package com.objy.as.app;

import java.lang.reflect.Field;

public class d_Attribute
{
    private final String attributeName;
    private final d_Class definedIn;
    /** The Java field behind the attribute; null for an attribute known only from a proposal. */
    final Field field;
    /** The proposed member; null for an attribute read from a Java field. */
    final Proposed_Class.Member member;
    private d_Type type;

    d_Attribute(d_Class definedIn, Field field)
    {
        this.attributeName = field.getName();
        this.definedIn = definedIn;
        this.field = field;
        this.member = null;
        field.setAccessible(true);
    }

    d_Attribute(d_Class definedIn, Proposed_Class.Member member)
    {
        this.attributeName = member.name;
        this.definedIn = definedIn;
        this.field = null;
        this.member = member;
    }

    public String name()
    {
        return attributeName;
    }

    public d_Type type_of()
    {
        d_Type result = type;
        if (result == null)
        {
            result = field != null ? definedIn.module.typeOfField(field) : definedIn.module.typeOfMember(member);
            type = result;
        }
        return result;
    }

    public d_Class defined_in_class()
    {
        return definedIn;
    }

    /** The Java type of the stored value, or null when the attribute has no Java field. */
    Class<?> javaType()
    {
        return field != null ? field.getType() : null;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof d_Attribute))
            return false;
        d_Attribute that = (d_Attribute) other;
        return attributeName.equals(that.attributeName) && definedIn.equals(that.definedIn);
    }

    @Override
    public int hashCode()
    {
        return attributeName.hashCode() * 31 + definedIn.hashCode();
    }

    @Override
    public String toString()
    {
        return definedIn.fullName() + "." + attributeName;
    }
}
