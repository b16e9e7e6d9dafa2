// Stand-in for the host object-database API: reads and writes a persistent object's attributes by name or position.
package com.objy.as.app;

public class Class_Object
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public Class_Object(Object object) { throw new UnsupportedOperationException(ISSUE); }

    public d_Class type_of() { throw new UnsupportedOperationException(ISSUE); }

    public Class_Position position_in_class(String attributeName) { throw new UnsupportedOperationException(ISSUE); }

    public Numeric_Value nget_numeric(String attributeName) { throw new UnsupportedOperationException(ISSUE); }

    public void nset_numeric(String attributeName, Numeric_Value value)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public String_Value nget_string(String attributeName) { throw new UnsupportedOperationException(ISSUE); }

    public VArray_Object nget_varray(String attributeName) { throw new UnsupportedOperationException(ISSUE); }

    public Class_Object nget_class_obj(String attributeName) { throw new UnsupportedOperationException(ISSUE); }

    public Numeric_Value get_numeric(int index) { throw new UnsupportedOperationException(ISSUE); }

    public Numeric_Value get_numeric(Class_Position position) { throw new UnsupportedOperationException(ISSUE); }

    public String_Value get_string(Class_Position position) { throw new UnsupportedOperationException(ISSUE); }

    public Class_Object get_class_obj(Class_Position position) { throw new UnsupportedOperationException(ISSUE); }
}
