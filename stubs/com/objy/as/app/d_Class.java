// Stand-in for the host object-database API: a class in the schema.
package com.objy.as.app;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A schema class. It is backed by its Java class when that can be loaded (attributes are then the
 * Java fields and the bases the Java superclasses), otherwise by the proposal recorded in the
 * registry (members and base names as proposed). A class registered from Java has the attributes of
 * the shape it was registered with, whatever the Java class loaded now declares.
 */
public class d_Class extends d_Type
{
    final d_Module module;
    private final String namespace;
    final Class<?> javaClass;
    /** True for classes in the registry and for the built-in host classes; false for a transient view. */
    final boolean registered;
    /** Base names from the registry, used when there is no Java class. */
    private final List<String> baseNames;
    /** Members from the registry, used when there is no Java class, and for built-in classes. */
    private final List<Proposed_Class.Member> members;
    private final boolean stringType;
    /** The registered shape (own attributes), or null: then the Java fields or the proposed members. */
    List<Proposed_Class.Member> shape;

    private volatile List<d_Class> allBases;
    private volatile List<d_Attribute> ownAttributes;
    private volatile List<d_Attribute> allAttributes;

    d_Class(d_Module module, String name, String namespace, long typeNumber, Class<?> javaClass, boolean registered,
            List<String> baseNames, List<Proposed_Class.Member> members, boolean stringType)
    {
        super(name, typeNumber);
        this.module = module;
        this.namespace = (namespace == null || namespace.isEmpty()) ? null : namespace;
        this.javaClass = javaClass;
        this.registered = registered;
        this.baseNames = baseNames == null ? Collections.<String>emptyList() : baseNames;
        this.members = members == null ? Collections.<Proposed_Class.Member>emptyList() : members;
        this.stringType = stringType;
    }

    public String namespace_name()
    {
        return namespace;
    }

    /** The stand-in's shape number is the type number. */
    public long shape_number()
    {
        return type_number();
    }

    @Override
    public boolean is_string_type()
    {
        return stringType;
    }

    /**
     * True when className names a direct or indirect base class of this class (not the class itself).
     * className may be a schema name ("solnevia.BaseVertex", "ooObj"), a Java class name
     * ("com.solnevia.impl.ObjectivityVertex") or a simple class name ("BaseVertex").
     */
    public boolean has_base_class(String className)
    {
        if (className == null)
            return false;
        for (d_Class base : allBases())
        {
            if (base.matches(className))
                return true;
        }
        return false;
    }

    /** Iterates over d_Class: the direct bases first, then their bases, ending with ooObj. */
    public Iterator base_classes_plus_inherited()
    {
        return new ArrayList<d_Class>(allBases()).iterator();
    }

    /** Iterates over d_Inheritance, one per direct subclass known to the schema. */
    public Iterator sub_class_list()
    {
        List<d_Inheritance> result = new ArrayList<d_Inheritance>();
        for (d_Class sub : module.subClassesOf(this))
            result.add(new d_Inheritance(this, sub));
        return result.iterator();
    }

    /** Iterates over d_Attribute: the inherited attributes first (base-most class first), then this class's own. */
    public Iterator attributes_plus_inherited()
    {
        return allAttributes().iterator();
    }

    /** The attribute declared by this class itself with that name, or null. */
    public d_Attribute resolve_attribute(String attributeName)
    {
        d_Attribute result = null;
        for (d_Attribute attribute : ownAttributes())
        {
            if (attribute.name().equals(attributeName))
                result = attribute;
        }
        return result;
    }

    /** The position of the attribute in this class (its own or an inherited one), or null. */
    public Class_Position position_in_class(d_Attribute attribute)
    {
        if (attribute == null)
            return null;
        List<d_Attribute> all = allAttributes();
        for (int i = all.size() - 1; i >= 0; i--)
        {
            if (all.get(i).equals(attribute))
                return new Class_Position(i, all.get(i));
        }
        return position_in_class(attribute.name());
    }

    /** The position of the attribute with that name (a redeclared name gives the most derived one), or null. */
    public Class_Position position_in_class(String attributeName)
    {
        List<d_Attribute> all = allAttributes();
        for (int i = all.size() - 1; i >= 0; i--)
        {
            if (all.get(i).name().equals(attributeName))
                return new Class_Position(i, all.get(i));
        }
        return null;
    }

    public d_Attribute attribute_at_position(Class_Position position)
    {
        if (position == null)
            return null;
        List<d_Attribute> all = allAttributes();
        if (position.index >= 0 && position.index < all.size() && all.get(position.index).equals(position.attribute))
            return all.get(position.index);
        Class_Position byName = position_in_class(position.attribute);
        return byName == null ? position.attribute : byName.attribute;
    }

    /** "ns.Name", or "Name" when the class has no namespace. */
    String fullName()
    {
        return d_Module.fullName(namespace, name());
    }

    /** The attribute with that name, own or inherited (the most derived one wins), or null. */
    d_Attribute attributeNamed(String attributeName)
    {
        Class_Position position = position_in_class(attributeName);
        return position == null ? null : position.attribute;
    }

    boolean matches(String className)
    {
        if (className.equals(fullName()))
            return true;
        if (javaClass != null && className.equals(javaClass.getName()))
            return true;
        return className.indexOf('.') < 0 && className.equals(name());
    }

    List<d_Class> directBases()
    {
        synchronized (module)
        {
            List<d_Class> result = new ArrayList<d_Class>();
            if (javaClass != null && !javaClass.isArray() && !javaClass.isPrimitive())
            {
                Class<?> superclass = javaClass.getSuperclass();
                if (superclass != null && superclass != Object.class && javaClass != d_Module.OO_OBJ)
                    result.add(module.classForJava(superclass, false));
                return result;
            }
            for (String baseName : baseNames)
            {
                d_Class base = module.resolve_class(baseName);
                result.add(base != null ? base : module.unresolvedClass(baseName));
            }
            return result;
        }
    }

    /** All direct and indirect bases, nearest first. */
    private List<d_Class> allBases()
    {
        List<d_Class> known = allBases;
        if (known != null)
            return known;
        Set<d_Class> result = new LinkedHashSet<d_Class>();
        List<d_Class> level = directBases();
        // Nearest first: each level of bases before the next one up.
        while (!level.isEmpty())
        {
            List<d_Class> next = new ArrayList<d_Class>();
            for (d_Class base : level)
            {
                if (!base.equals(this) && result.add(base))
                    next.addAll(base.directBases());
            }
            level = next;
        }
        known = Collections.unmodifiableList(new ArrayList<d_Class>(result));
        allBases = known;
        return known;
    }

    List<d_Attribute> ownAttributes()
    {
        List<d_Attribute> known = ownAttributes;
        if (known != null)
            return known;
        synchronized (module)
        {
            if (ownAttributes == null)
            {
                List<d_Attribute> result = new ArrayList<d_Attribute>();
                if (shape != null)
                {
                    // An attribute whose Java field still has its registered type reads and writes that field.
                    for (Proposed_Class.Member member : shape)
                    {
                        Field field = declaredField(member.name);
                        boolean same = field != null && module.memberOf(field).encode().equals(member.encode());
                        result.add(same ? new d_Attribute(this, field) : new d_Attribute(this, member));
                    }
                }
                else if (javaClass != null && !d_Module.isBuiltInJavaClass(javaClass))
                {
                    for (Field field : javaClass.getDeclaredFields())
                    {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                            continue;
                        result.add(new d_Attribute(this, field));
                    }
                }
                else
                {
                    for (Proposed_Class.Member member : members)
                        result.add(new d_Attribute(this, member));
                }
                ownAttributes = Collections.unmodifiableList(result);
            }
            return ownAttributes;
        }
    }

    private Field declaredField(String fieldName)
    {
        try
        {
            return javaClass == null ? null : javaClass.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException e)
        {
            return null;
        }
    }

    List<d_Attribute> allAttributes()
    {
        List<d_Attribute> known = allAttributes;
        if (known != null)
            return known;
        synchronized (module)
        {
            if (allAttributes == null)
            {
                List<d_Attribute> result = new ArrayList<d_Attribute>();
                List<d_Class> bases = new ArrayList<d_Class>(allBases());
                Collections.reverse(bases);
                // Base-most first; with single inheritance each base's own attributes appear once.
                for (d_Class base : bases)
                    result.addAll(base.ownAttributes());
                result.addAll(ownAttributes());
                allAttributes = Collections.unmodifiableList(result);
            }
            return allAttributes;
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof d_Class))
            return false;
        d_Class that = (d_Class) other;
        return module == that.module && fullName().equals(that.fullName());
    }

    @Override
    public int hashCode()
    {
        return fullName().hashCode();
    }

    @Override
    public String toString()
    {
        return fullName() + "(" + type_number() + ")";
    }
}
