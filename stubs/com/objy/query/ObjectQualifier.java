// Stand-in for the host object-database API: tests single objects against a class and a predicate.
package com.objy.query;

import java.util.List;
import java.util.Map;

import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.db.app.Connection;
import com.objy.db.app.ooObj;
import com.objy.db.internal.Query;
import com.objy.pm.NonSessionConnection;

/**
 * An object qualifies when it is an instance of the schema class with the given type number (or
 * of a subclass) and the predicate holds for it. A type number of 0 or less accepts any class; a
 * null or blank predicate accepts any object of the class. The predicate language is the query
 * one (com.objy.db.internal.Query.Predicate), path functions included. A malformed predicate fails
 * here, with an ObjyRuntimeException.
 */
public class ObjectQualifier
{
    private final long typeNumber;
    private final Query.Predicate predicate;
    private volatile Class<?> javaType;
    /** Set when the schema knows the type number but no Java class can be loaded for it. */
    private volatile boolean byTypeNumber;

    public ObjectQualifier(long typeNumber, String predicate)
    {
        this.typeNumber = typeNumber;
        this.predicate = (predicate == null || predicate.trim().isEmpty()) ? null : Query.Predicate.parse(predicate);
    }

    public boolean doesQualify(Object object)
    {
        return doesQualify(object, null, null);
    }

    /**
     * Tests target as the end of a path: THIS() is target, VERTICES()[i] and EDGES()[i] are the
     * path's vertex objects (origin first) and edge objects, negative indexes counting from the end,
     * and PATH_LENGTH() is the number of edges. Null lists count as empty.
     */
    public boolean doesQualify(Object target, List<?> vertices, List<?> edges)
    {
        if (target == null || !isOfType(target))
            return false;
        return predicate == null || predicate.evaluate(target, vertices, edges);
    }

    private boolean isOfType(Object object)
    {
        if (typeNumber <= 0)
            return true;
        Class<?> type = javaType;
        if (type == null && !byTypeNumber)
        {
            type = resolveJavaType();
            if (type != null)
                javaType = type;
        }
        if (type != null)
            return type.isInstance(object);
        // The schema class has no loadable Java class: compare the type numbers of the object's
        // persistent classes instead.
        for (Class<?> c = object.getClass(); c != null && c != ooObj.class && c != Object.class; c = c.getSuperclass())
        {
            if (d_Module.typeNumberOf(c) == typeNumber)
                return true;
        }
        return false;
    }

    /** The Java class of the schema class with this type number, or null. */
    private Class<?> resolveJavaType()
    {
        d_Class schemaClass;
        try
        {
            schemaClass = d_Module.top_level().resolve_class(typeNumber);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        if (schemaClass == null)
            return null;
        String name = schemaClass.name();
        String namespace = schemaClass.namespace_name();
        if (name == null)
        {
            byTypeNumber = true;
            return null;
        }
        String schemaName = (namespace == null || namespace.isEmpty()) ? name : namespace + "." + name;

        // A Java class mapped to this schema name.
        try
        {
            Connection connection = Connection.current();
            Map<String, String> schemaNames = connection == null ? null : connection.getSchemaClassNames();
            if (schemaNames != null)
            {
                for (Map.Entry<String, String> entry : schemaNames.entrySet())
                {
                    if (schemaName.equals(entry.getValue()))
                    {
                        Class<?> type = load(entry.getKey());
                        if (type != null)
                            return type;
                    }
                }
            }
        }
        catch (RuntimeException e)
        {
            // no connection: try the default naming below
        }

        // The default naming: package a.b.c is namespace a_b_c.
        if (namespace != null && !namespace.isEmpty())
        {
            Class<?> type = load(namespace.replace('_', '.') + "." + name);
            if (type != null)
                return type;
        }
        Class<?> type = load(schemaName);
        if (type == null)
            byTypeNumber = true;
        return type;
    }

    private static Class<?> load(String javaName)
    {
        try
        {
            return NonSessionConnection.forName(javaName);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        catch (LinkageError e)
        {
            return null;
        }
    }
}
