// Stand-in for the host object-database API: a schema class being proposed, built up member by member.
package com.objy.as.app;

public class Proposed_Class
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    // position -1 appends; arraySize is 1 for a single value.

    public void add_base_class(int position, d_Access_Kind access, String className)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_base_class(int position, d_Access_Kind access, String className, String namespace)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_basic_attribute(int position, d_Access_Kind access, String name, long arraySize, ooBaseType type)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_embedded_class_attribute(int position, d_Access_Kind access, String name, long arraySize,
                                             String className)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_embedded_class_attribute(int position, d_Access_Kind access, String name, long arraySize,
                                             String className, String namespace)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_ref_attribute(int position, d_Access_Kind access, String name, long arraySize, String className,
                                  boolean optional)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_ref_attribute(int position, d_Access_Kind access, String name, long arraySize, String className,
                                  String namespace, boolean optional)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_varray_attribute(int position, d_Access_Kind access, String name, long arraySize, ooBaseType type)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_varray_attribute(int position, d_Access_Kind access, String name, long arraySize, String className,
                                     String namespace)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    /** A variable-size array of references to className. */
    public void add_varray_attribute(int position, d_Access_Kind access, String name, long arraySize, boolean refOption,
                                     String className, String namespace)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_unidirectional_relationship(int position, d_Access_Kind access, String name, String className,
                                                boolean backRef, boolean container, boolean optional, Rel_Copy copy,
                                                Rel_Versioning versioning, Rel_Propagation propagation, long order)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_unidirectional_relationship(int position, d_Access_Kind access, String name, String className,
                                                String namespace, boolean backRef, boolean container, boolean optional,
                                                Rel_Copy copy, Rel_Versioning versioning, Rel_Propagation propagation,
                                                long order)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void add_bidirectional_relationship(int position, d_Access_Kind access, String name, String className,
                                               String namespace, boolean backRef, boolean container, boolean optional,
                                               Rel_Copy copy, Rel_Versioning versioning, Rel_Propagation propagation,
                                               String inverseName, boolean managed, long order)
    {
        throw new UnsupportedOperationException(ISSUE);
    }
}
