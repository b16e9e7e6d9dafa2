// Stand-in for the host object-database API: a schema class being proposed, built up member by member.
package com.objy.as.app;

import java.util.ArrayList;
import java.util.List;

public class Proposed_Class
{
    // position -1 appends; arraySize is 1 for a single value. Access kinds, relationship options and
    // the position are recorded only as far as the stand-in needs them: the member list in order.

    final String className;
    final String namespace;
    final long typeNumber;
    /** Full schema names ("ns.Name", or "Name" without a namespace) of the base classes. */
    final List<String> baseNames = new ArrayList<String>();
    final List<Member> members = new ArrayList<Member>();

    Proposed_Class(String className, long typeNumber, String namespace)
    {
        this.className = className;
        this.typeNumber = typeNumber;
        this.namespace = (namespace == null || namespace.isEmpty()) ? null : namespace;
    }

    String fullName()
    {
        return d_Module.fullName(namespace, className);
    }

    public void add_base_class(int position, d_Access_Kind access, String className)
    {
        baseNames.add(className);
    }

    public void add_base_class(int position, d_Access_Kind access, String className, String namespace)
    {
        baseNames.add(d_Module.fullName(namespace, className));
    }

    public void add_basic_attribute(int position, d_Access_Kind access, String name, long arraySize, ooBaseType type)
    {
        members.add(new Member(Member.BASIC, name, arraySize, type, null));
    }

    public void add_embedded_class_attribute(int position, d_Access_Kind access, String name, long arraySize,
                                             String className)
    {
        members.add(new Member(Member.EMBEDDED, name, arraySize, null, className));
    }

    public void add_embedded_class_attribute(int position, d_Access_Kind access, String name, long arraySize,
                                             String className, String namespace)
    {
        members.add(new Member(Member.EMBEDDED, name, arraySize, null, d_Module.fullName(namespace, className)));
    }

    public void add_ref_attribute(int position, d_Access_Kind access, String name, long arraySize, String className,
                                  boolean optional)
    {
        members.add(new Member(Member.REF, name, arraySize, null, className));
    }

    public void add_ref_attribute(int position, d_Access_Kind access, String name, long arraySize, String className,
                                  String namespace, boolean optional)
    {
        members.add(new Member(Member.REF, name, arraySize, null, d_Module.fullName(namespace, className)));
    }

    public void add_varray_attribute(int position, d_Access_Kind access, String name, long arraySize, ooBaseType type)
    {
        members.add(new Member(Member.VARRAY_BASIC, name, arraySize, type, null));
    }

    public void add_varray_attribute(int position, d_Access_Kind access, String name, long arraySize, String className,
                                     String namespace)
    {
        members.add(new Member(Member.VARRAY_EMBEDDED, name, arraySize, null, d_Module.fullName(namespace, className)));
    }

    /** A variable-size array of references to className. */
    public void add_varray_attribute(int position, d_Access_Kind access, String name, long arraySize, boolean refOption,
                                     String className, String namespace)
    {
        members.add(new Member(Member.VARRAY_REF, name, arraySize, null, d_Module.fullName(namespace, className)));
    }

    public void add_unidirectional_relationship(int position, d_Access_Kind access, String name, String className,
                                                boolean backRef, boolean container, boolean optional, Rel_Copy copy,
                                                Rel_Versioning versioning, Rel_Propagation propagation, long order)
    {
        members.add(new Member(Member.RELATIONSHIP, name, 1, null, className));
    }

    public void add_unidirectional_relationship(int position, d_Access_Kind access, String name, String className,
                                                String namespace, boolean backRef, boolean container, boolean optional,
                                                Rel_Copy copy, Rel_Versioning versioning, Rel_Propagation propagation,
                                                long order)
    {
        members.add(new Member(Member.RELATIONSHIP, name, 1, null, d_Module.fullName(namespace, className)));
    }

    public void add_bidirectional_relationship(int position, d_Access_Kind access, String name, String className,
                                               String namespace, boolean backRef, boolean container, boolean optional,
                                               Rel_Copy copy, Rel_Versioning versioning, Rel_Propagation propagation,
                                               String inverseName, boolean managed, long order)
    {
        // The inverse name and the managed flag are dropped here, so the stub keeps no link
        // between the two ends of a bidirectional relationship and stores it just like a
        // unidirectional one, unlike Objectivity, whose proposed class records the inverse
        // relationship it names.
        members.add(new Member(Member.RELATIONSHIP, name, 1, null, d_Module.fullName(namespace, className)));
    }

    /** One proposed attribute or relationship; also the form in which the registry stores members. */
    static final class Member
    {
        static final String BASIC = "B";
        static final String EMBEDDED = "E";
        static final String REF = "R";
        static final String VARRAY_BASIC = "VB";
        static final String VARRAY_EMBEDDED = "VE";
        static final String VARRAY_REF = "VR";
        static final String RELATIONSHIP = "REL";

        final String kind;
        final String name;
        final long arraySize;
        /** For BASIC and VARRAY_BASIC. */
        final ooBaseType baseType;
        /** Full schema name of the member's class, for the other kinds. */
        final String className;

        Member(String kind, String name, long arraySize, ooBaseType baseType, String className)
        {
            this.kind = kind;
            this.name = name;
            this.arraySize = arraySize;
            this.baseType = baseType;
            this.className = className;
        }

        /** kind,name,arraySize,baseType|-,className|- (names hold none of the separators used). */
        String encode()
        {
            return kind + "," + name + "," + arraySize + "," + (baseType == null ? "-" : baseType.name()) + ","
                   + (className == null ? "-" : className);
        }

        static Member decode(String text)
        {
            String[] parts = text.split(",", -1);
            if (parts.length != 5)
                return null;
            long size;
            try
            {
                size = Long.parseLong(parts[2]);
            }
            catch (NumberFormatException e)
            {
                size = 1;
            }
            ooBaseType type = null;
            if (!parts[3].equals("-"))
            {
                try
                {
                    type = ooBaseType.valueOf(parts[3]);
                }
                catch (IllegalArgumentException e)
                {
                    type = ooBaseType.ooNONE;
                }
            }
            return new Member(parts[0], parts[1], size, type, parts[4].equals("-") ? null : parts[4]);
        }
    }
}
