// Stand-in for the host object-database API: a class in the schema.
package com.objy.as.app;

import java.util.Iterator;

public class d_Class extends d_Type
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public String namespace_name() { throw new UnsupportedOperationException(ISSUE); }

    public long shape_number() { throw new UnsupportedOperationException(ISSUE); }

    public boolean has_base_class(String className) { throw new UnsupportedOperationException(ISSUE); }

    /** Iterates over d_Class. */
    public Iterator base_classes_plus_inherited() { throw new UnsupportedOperationException(ISSUE); }

    /** Iterates over d_Inheritance, one per direct subclass. */
    public Iterator sub_class_list() { throw new UnsupportedOperationException(ISSUE); }

    /** Iterates over d_Attribute. */
    public Iterator attributes_plus_inherited() { throw new UnsupportedOperationException(ISSUE); }

    public d_Attribute resolve_attribute(String attributeName) { throw new UnsupportedOperationException(ISSUE); }

    public Class_Position position_in_class(d_Attribute attribute) { throw new UnsupportedOperationException(ISSUE); }

    public d_Attribute attribute_at_position(Class_Position position)
    {
        throw new UnsupportedOperationException(ISSUE);
    }
}
