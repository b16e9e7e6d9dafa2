// Stand-in for the host object-database API: a predicate query over the stored objects of a class.
package com.objy.db.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.objy.db.ObjectIsDeadException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Connection;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.pm.NonSessionConnection;
import com.objy.pm.ooId;

/**
 * The extent of a class (the class and its subclasses, as the current session's federation lists
 * them) filtered by a predicate. The predicate is parsed on first use, so a malformed predicate
 * fails in the execute and count calls with an ObjyRuntimeException. Variables ($name:type) are
 * bound with the set*VarValue calls; the bindings in force when a query runs are used.
 */
public class Query
{
    private final String className;
    private final String predicateText;
    private final Map<String, Object> variables = new HashMap<String, Object>();
    private Predicate predicate;

    public Query(String className)
    {
        this(className, null);
    }

    public Query(String className, String predicate)
    {
        this.className = className;
        this.predicateText = (predicate == null || predicate.trim().isEmpty()) ? null : predicate;
    }

    /** All matches; a host Iterator over the matching objects. */
    public Iterator execute()
    {
        return execute(0);
    }

    /** At most maxResults matches (0 or less: no limit). */
    public Iterator execute(int maxResults)
    {
        final List<ooObj> found = new ArrayList<ooObj>();
        snapshot().scan(maxResults, new Visitor()
        {
            public boolean visit(ooObj object)
            {
                found.add(object);
                return true;
            }
        });
        return new Iterator(found.iterator());
    }

    /** Reports each match as (0, class name, object id) until the handler returns false. */
    public void execute(final QueryResultHandler handler)
    {
        snapshot().scan(0, new Visitor()
        {
            public boolean visit(ooObj object)
            {
                return handler.onQueryResult(0, object.getClass().getName(), pmOid(object.getOid()));
            }
        });
    }

    /**
     * Reports each distinct container holding a match, once, as (0, query class name, container
     * id), in the order the containers are first met; at most limit containers (0 or less: no
     * limit). The flag is accepted and has no effect here.
     */
    public void getContainers(final QueryResultHandler handler, boolean flag, final int limit)
    {
        final Bound bound = snapshot();
        final Set<ooId> seen = new LinkedHashSet<ooId>();
        bound.scan(0, new Visitor()
        {
            public boolean visit(ooObj object)
            {
                com.objy.db.app.ooContObj container = object.getContainer();
                if (container == null)
                    return true;
                ooId id = pmOid(container.getOid());
                if (id == null || !seen.add(id))
                    return true;
                if (!handler.onQueryResult(0, bound.className, id))
                    return false;
                return limit <= 0 || seen.size() < limit;
            }
        });
    }

    public int getCount()
    {
        return getCount(0);
    }

    /** The number of matches, counting no further than maxResults (0 or less: no limit). */
    public int getCount(int maxResults)
    {
        final int[] count = new int[1];
        snapshot().scan(maxResults, new Visitor()
        {
            public boolean visit(ooObj object)
            {
                count[0]++;
                return true;
            }
        });
        return count[0];
    }

    public void setStringVarValue(String name, String value)
    {
        bind(name, value);
    }

    public void setIntVarValue(String name, long value)
    {
        bind(name, Long.valueOf(value));
    }

    public void setFloatVarValue(String name, double value)
    {
        bind(name, Double.valueOf(value));
    }

    public void setBoolVarValue(String name, boolean value)
    {
        bind(name, Boolean.valueOf(value));
    }

    public void setDateVarValue(String name, Date value)
    {
        bind(name, value == null ? null : new Date(value.getTime()));
    }

    /** Binds an object reference given in the one-long id form (slot, page, container, database). */
    public void setRefVarValue(String name, long oid)
    {
        bind(name, new Oid(oid));
    }

    private void bind(String name, Object value)
    {
        if (name == null || name.isEmpty())
            throw new ObjyRuntimeException("A query variable needs a name.");
        variables.put(name.startsWith("$") ? name.substring(1) : name, value);
    }

    /** The class, the parsed predicate and a copy of the current bindings (MultipleQuery keeps these). */
    Bound snapshot()
    {
        if (predicate == null && predicateText != null)
            predicate = Predicate.parse(predicateText);
        return new Bound(className, predicateText, predicate, new HashMap<String, Object>(variables));
    }

    /** The host form of an object id: the store's pm.ooId itself, or a copy of another ooId. */
    static ooId pmOid(com.objy.db.app.ooId id)
    {
        if (id == null || id instanceof ooId)
            return (ooId) id;
        return new ooId(id.getDB(), id.getOC(), id.getPage(), id.getSlot(), id.getTypeN());
    }

    /**
     * Loads a class by Java name through the connection's loaders, or by the schema name a Java
     * class was mapped to. Null for an unknown name; null or empty names every persistent class.
     */
    static Class<?> resolveClass(String name)
    {
        if (name == null || name.trim().isEmpty())
            return ooObj.class;
        name = name.trim();
        try
        {
            return NonSessionConnection.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // try the schema names below
        }
        catch (LinkageError e)
        {
            // try the schema names below
        }
        try
        {
            Connection connection = Connection.current();
            Map<String, String> schemaNames = connection == null ? null : connection.getSchemaClassNames();
            if (schemaNames != null)
            {
                for (Map.Entry<String, String> entry : schemaNames.entrySet())
                {
                    if (name.equals(entry.getValue()))
                        return NonSessionConnection.forName(entry.getKey());
                }
            }
        }
        catch (Exception e)
        {
            // unknown
        }
        catch (LinkageError e)
        {
            // unknown
        }
        return null;
    }

    /** Receives the matches of one scan; returning false stops the scan. */
    interface Visitor
    {
        boolean visit(ooObj object);
    }

    /** One runnable query: the class, the parsed predicate and fixed variable bindings. */
    static final class Bound
    {
        final String className;
        final String predicateText;
        final Predicate predicate;
        final Map<String, Object> variables;

        Bound(String className, String predicateText, Predicate predicate, Map<String, Object> variables)
        {
            this.className = className;
            this.predicateText = predicateText;
            this.predicate = predicate;
            this.variables = variables;
        }

        /** The extent class, checked against the predicate's field names; null when unknown. */
        Class<?> extentClass()
        {
            Class<?> type = resolveClass(className);
            if (type != null && predicate != null)
                predicate.checkFields(type);
            return type;
        }

        /** The live objects of the extent, in id order; empty for an unknown class. */
        List<ooObj> extent()
        {
            Session session = Session.getCurrent();
            if (session == null)
                throw new ObjyRuntimeException("A query needs a current session with an open transaction.");
            Class<?> type = extentClass();
            if (type == null)
                return Collections.emptyList();
            List<ooObj> objects = session.getFD().instancesOf(type);
            return objects == null ? Collections.<ooObj>emptyList() : new ArrayList<ooObj>(objects);
        }

        boolean matches(ooObj object)
        {
            if (predicate == null)
                return true;
            return Predicate.refresh(object) && predicate.test(object, object, null, null, variables);
        }

        void scan(int max, Visitor visitor)
        {
            int found = 0;
            for (ooObj object : extent())
            {
                if (!matches(object))
                    continue;
                found++;
                if (!visitor.visit(object))
                    return;
                if (max > 0 && found >= max)
                    return;
            }
        }
    }

    /** An object id as one long (slot, page, container, database from the top); compares by value. */
    static final class Oid
    {
        final long value;

        Oid(long value)
        {
            this.value = value;
        }

        static Oid of(com.objy.db.app.ooId id)
        {
            if (id == null)
                return null;
            long value = id.getSlot() & 0xFFFFL;
            value = (value << 16) | (id.getPage() & 0xFFFFL);
            value = (value << 16) | (id.getOC() & 0xFFFFL);
            value = (value << 16) | (id.getDB() & 0xFFFFL);
            return new Oid(value);
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof Oid && ((Oid) other).value == value;
        }

        @Override
        public int hashCode()
        {
            return (int) (value ^ (value >>> 32));
        }

        @Override
        public String toString()
        {
            return "#" + (value & 0xFFFF) + "-" + ((value >>> 16) & 0xFFFF) + "-" + ((value >>> 32) & 0xFFFF) + "-"
                   + ((value >>> 48) & 0xFFFF);
        }
    }

    /**
     * A parsed predicate; the same language serves queries, object qualifiers and navigation.
     * <pre>
     *   or      := and ('||' and)*
     *   and     := cmp ('&amp;&amp;' cmp)*
     *   cmp     := add (('==' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=' | '=~') add)?
     *   add     := mul (('+' | '-') mul)*
     *   mul     := unary (('*' | '/' | '%') unary)*
     *   unary   := '!' unary | '-' unary | postfix
     *   postfix := primary ('[' or ']' | '.' name)*
     *   primary := number | string | #db-oc-page-slot | $name[:type] | true | false | null
     *            | '(' or ')' | name | FUNCTION '(' args ')'
     * </pre>
     * Functions: THIS(), VERTICES(), EDGES(), PATH_LENGTH(), NOT(p), IS_TYPE(x, CLASS:a.b.C),
     * QUALIFY(x, CLASS:a.b.C, p). A bare name is a non-static, non-transient field (inherited ones
     * included, the store's own ooObj fields excluded) of the object being tested, or of QUALIFY's
     * subject inside QUALIFY. A field holding a persistent object, a to-one relationship or a Ref
     * compares as the referenced object's id. A comparison with a field the object does not have
     * is false. =~ is a full-string regular-expression match.
     */
    public static final class Predicate
    {
        private final String text;
        private final Node root;

        private Predicate(String text, Node root)
        {
            this.text = text;
            this.root = root;
        }

        /** Parses a predicate; a malformed one gives an ObjyRuntimeException naming the position. */
        public static Predicate parse(String text)
        {
            if (text == null)
                throw new ObjyRuntimeException("A predicate must not be null.");
            return new Predicate(text, new Parser(text).parseAll());
        }

        /**
         * Evaluates the predicate for target: fields are read from target, THIS() is target,
         * VERTICES()/EDGES() are the path's vertex objects (origin first) and edge objects, and
         * PATH_LENGTH() is the number of edges. Null lists count as empty.
         */
        public boolean evaluate(Object target, List<?> vertices, List<?> edges)
        {
            if (!refresh(target))
                return false;
            return test(target, target, vertices, edges, Collections.<String, Object>emptyMap());
        }

        @Override
        public String toString()
        {
            return text;
        }

        boolean test(Object current, Object target, List<?> vertices, List<?> edges, Map<String, Object> variables)
        {
            Context context = new Context(target,
                                          vertices == null ? Collections.emptyList() : vertices,
                                          edges == null ? Collections.emptyList() : edges,
                                          variables);
            return truth(root.eval(context, current), root);
        }

        /** Rejects field names the type (and its superclasses) does not declare, QUALIFY bodies aside. */
        void checkFields(Class<?> type)
        {
            if (type == ooObj.class || type == Object.class || type.isInterface())
                return;
            List<String> names = new ArrayList<String>();
            root.fieldNames(names);
            for (String name : names)
            {
                if (findField(type, name) == null)
                    throw new ObjyRuntimeException("Predicate [" + text + "]: class " + type.getName()
                                                   + " has no attribute named '" + name + "'.");
            }
        }

        /** For the batched form: the field of a "field == $var" predicate, else null. */
        String equalityField()
        {
            Compare compare = equality();
            if (compare == null)
                return null;
            return ((FieldRef) (compare.left instanceof FieldRef ? compare.left : compare.right)).name;
        }

        /** For the batched form: the bound value of the variable of a "field == $var" predicate. */
        Object equalityValue(Map<String, Object> variables)
        {
            Compare compare = equality();
            Var var = (Var) (compare.left instanceof Var ? compare.left : compare.right);
            return var.eval(new Context(null, Collections.emptyList(), Collections.emptyList(), variables), null);
        }

        private Compare equality()
        {
            if (!(root instanceof Compare))
                return null;
            Compare compare = (Compare) root;
            if (compare.op != Op.EQ)
                return null;
            if ((compare.left instanceof FieldRef && compare.right instanceof Var)
                || (compare.left instanceof Var && compare.right instanceof FieldRef))
                return compare;
            return null;
        }

        // ---------------------------------------------------------------------------------------
        // Values

        /** The value of a field the object does not have. */
        static final Object MISSING = new Object()
        {
            @Override
            public String toString()
            {
                return "<missing>";
            }
        };

        private static final Object NO_FIELD = new Object();
        private static final Map<Class<?>, Map<String, Object>> FIELDS =
            new ConcurrentHashMap<Class<?>, Map<String, Object>>();
        private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<String, Pattern>();

        /** Makes a persistent object's fields current; false when it has been deleted. */
        static boolean refresh(Object object)
        {
            if (object instanceof ooObj)
            {
                try
                {
                    ((ooObj) object).fetch();
                }
                catch (ObjectIsDeadException e)
                {
                    return false;
                }
            }
            return true;
        }

        static Field findField(Class<?> type, String name)
        {
            Map<String, Object> fields = FIELDS.get(type);
            if (fields == null)
            {
                fields = new ConcurrentHashMap<String, Object>();
                FIELDS.put(type, fields);
            }
            Object found = fields.get(name);
            if (found == null)
            {
                found = NO_FIELD;
                // Persistent attributes: instance fields that are not transient, declared below ooObj
                // (whose own fields are the store's bookkeeping).
                for (Class<?> c = type; c != null && c != Object.class && c != ooObj.class; c = c.getSuperclass())
                {
                    try
                    {
                        Field field = c.getDeclaredField(name);
                        if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
                            continue;
                        field.setAccessible(true);
                        found = field;
                        break;
                    }
                    catch (NoSuchFieldException e)
                    {
                        // look in the superclass
                    }
                }
                fields.put(name, found);
            }
            return found == NO_FIELD ? null : (Field) found;
        }

        /** What a reference-like value points at: the related object, or null. */
        static Object deref(Object value)
        {
            if (value instanceof ToOneRelationship)
            {
                ToOneRelationship relationship = (ToOneRelationship) value;
                return relationship.exists() ? relationship.get() : null;
            }
            if (value instanceof Ref)
                return ((Ref<?>) value).getObject();
            return value;
        }

        static Object readField(Object object, String name)
        {
            object = deref(object);
            if (object == null || object == MISSING)
                return object == null ? null : MISSING;
            Field field = findField(object.getClass(), name);
            if (field == null)
                return MISSING;
            try
            {
                return field.get(object);
            }
            catch (IllegalAccessException e)
            {
                throw new ObjyRuntimeException("Cannot read attribute '" + name + "' of " + object.getClass().getName()
                                               + ": " + e.getMessage());
            }
        }

        /** Brings a value to the form comparisons use. */
        static Object normal(Object value)
        {
            if (value == null || value == MISSING || value instanceof String || value instanceof Boolean
                || value instanceof Oid)
                return value;
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
                return Long.valueOf(((Number) value).longValue());
            if (value instanceof Double || value instanceof Float)
                return Double.valueOf(((Number) value).doubleValue());
            if (value instanceof BigInteger)
                return ((BigInteger) value).bitLength() < 64 ? (Object) Long.valueOf(((BigInteger) value).longValue())
                                                             : (Object) Double.valueOf(((BigInteger) value).doubleValue());
            if (value instanceof BigDecimal)
                return Double.valueOf(((BigDecimal) value).doubleValue());
            if (value instanceof Number)
                return Double.valueOf(((Number) value).doubleValue());
            if (value instanceof Character)
                return String.valueOf(((Character) value).charValue());
            if (value instanceof Enum)
                return ((Enum<?>) value).name();
            if (value instanceof com.objy.db.app.ooId)
                return Oid.of((com.objy.db.app.ooId) value);
            if (value instanceof Ref)
            {
                Ref<?> ref = (Ref<?>) value;
                Oid oid = Oid.of(ref.getOid());
                return oid == null || oid.value == 0 ? null : oid;
            }
            if (value instanceof ToOneRelationship)
                value = deref(value);
            if (value instanceof ooObj)
            {
                try
                {
                    return Oid.of(((ooObj) value).getOid());
                }
                catch (RuntimeException e)
                {
                    return value;
                }
            }
            return value;
        }

        /** The key a value hashes under in the batched form; equal keys exactly when EQ holds. */
        static Object hashKey(Object value)
        {
            value = normal(value);
            if (value instanceof Oid)
                return Long.valueOf(((Oid) value).value);
            if (value instanceof Date)
                return Long.valueOf(((Date) value).getTime());
            if (value instanceof Double)
            {
                double d = ((Double) value).doubleValue();
                if (d == Math.rint(d) && Math.abs(d) < 9.0e15)
                    return Long.valueOf((long) d);
            }
            return value;
        }

        /** Whether the batched form can stand in for EQ with this variable value. */
        static boolean hashable(Object key)
        {
            if (key == null || key == MISSING)
                return false;
            if (key instanceof Long)
                return ((Long) key).longValue() != 0;
            if (key instanceof Double)
                return !((Double) key).isNaN();
            return key instanceof String || key instanceof Boolean;
        }

        static boolean compare(Op op, Object a, Object b)
        {
            a = normal(a);
            b = normal(b);
            if (a == MISSING || b == MISSING)
                return false;
            if (a == null && b instanceof Oid)
                a = new Oid(0);
            if (b == null && a instanceof Oid)
                b = new Oid(0);
            if (a == null || b == null)
            {
                if (op == Op.EQ)
                    return a == b;
                if (op == Op.NE)
                    return a != b;
                return false;
            }
            Integer order = order(a, b, op);
            if (order == null)
                return op == Op.NE;
            int c = order.intValue();
            switch (op)
            {
                case EQ: return c == 0;
                case NE: return c != 0;
                case LT: return c < 0;
                case LE: return c <= 0;
                case GT: return c > 0;
                case GE: return c >= 0;
                default: return false;
            }
        }

        /** The order of two normal values; null when they cannot be compared (never equal). */
        private static Integer order(Object a, Object b, Op op)
        {
            if (a instanceof Oid)
                a = Long.valueOf(((Oid) a).value);
            if (b instanceof Oid)
                b = Long.valueOf(((Oid) b).value);
            if (a instanceof Date)
                a = Long.valueOf(((Date) a).getTime());
            if (b instanceof Date)
                b = Long.valueOf(((Date) b).getTime());
            if (a instanceof Long && b instanceof Long)
                return Integer.valueOf(Long.compare(((Long) a).longValue(), ((Long) b).longValue()));
            if (a instanceof Number && b instanceof Number)
            {
                double x = ((Number) a).doubleValue();
                double y = ((Number) b).doubleValue();
                if (Double.isNaN(x) || Double.isNaN(y))
                    return null;
                return Integer.valueOf(x < y ? -1 : (x > y ? 1 : 0));
            }
            if (a instanceof String && b instanceof String)
                return Integer.valueOf(((String) a).compareTo((String) b));
            if (a instanceof Boolean && b instanceof Boolean)
                return Integer.valueOf(Boolean.compare(((Boolean) a).booleanValue(), ((Boolean) b).booleanValue()));
            if (a.getClass() == b.getClass() && a instanceof Comparable)
            {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                int c = ((Comparable) a).compareTo(b);
                return Integer.valueOf(c);
            }
            if (op == Op.EQ || op == Op.NE)
                return a.equals(b) ? Integer.valueOf(0) : null;
            return null;
        }

        static boolean truth(Object value, Node where)
        {
            if (value instanceof Boolean)
                return ((Boolean) value).booleanValue();
            if (value == null || value == MISSING)
                return false;
            throw new ObjyRuntimeException("Predicate: " + where + " is not a condition (its value is " + value + ").");
        }

        static Pattern pattern(String regex)
        {
            Pattern pattern = PATTERNS.get(regex);
            if (pattern == null)
            {
                try
                {
                    pattern = Pattern.compile(regex);
                }
                catch (PatternSyntaxException e)
                {
                    throw new ObjyRuntimeException("Invalid regular expression [" + regex + "]: " + e.getDescription());
                }
                if (PATTERNS.size() < 1000)
                    PATTERNS.put(regex, pattern);
            }
            return pattern;
        }

        static Object element(Object container, Object index)
        {
            container = normalList(container);
            index = normal(index);
            if (container == null || container == MISSING)
                return container;
            if (!(index instanceof Long))
                throw new ObjyRuntimeException("Predicate: an index must be an integer, not " + index + ".");
            List<?> list = (List<?>) container;
            long i = ((Long) index).longValue();
            // A path's vertices count back from the current vertex (the last one): -1 is the one before it.
            if (i < 0)
                i += list.size() - (list instanceof Vertices ? 1 : 0);
            if (i < 0 || i >= list.size())
                return null;
            return list.get((int) i);
        }

        private static Object normalList(Object value)
        {
            if (value == null || value == MISSING || value instanceof List)
                return value;
            if (value.getClass().isArray())
            {
                int length = java.lang.reflect.Array.getLength(value);
                List<Object> list = new ArrayList<Object>(length);
                for (int i = 0; i < length; i++)
                    list.add(java.lang.reflect.Array.get(value, i));
                return list;
            }
            throw new ObjyRuntimeException("Predicate: " + value + " cannot be indexed.");
        }

        // ---------------------------------------------------------------------------------------
        // Tree

        enum Op
        {
            EQ("=="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">="), MATCH("=~"),
            ADD("+"), SUB("-"), MUL("*"), DIV("/"), MOD("%");

            final String symbol;

            Op(String symbol)
            {
                this.symbol = symbol;
            }
        }

        static final class Context
        {
            final Object target;
            final List<?> vertices;
            final List<?> edges;
            final Map<String, Object> variables;

            Context(Object target, List<?> vertices, List<?> edges, Map<String, Object> variables)
            {
                this.target = target;
                this.vertices = vertices;
                this.edges = edges;
                this.variables = variables;
            }
        }

        abstract static class Node
        {
            /** The value of this node for the object current (whose fields bare names read). */
            abstract Object eval(Context context, Object current);

            /** Bare field names read from the object under test (not from QUALIFY subjects). */
            void fieldNames(List<String> names)
            {
            }
        }

        static final class Literal extends Node
        {
            final Object value;
            final String source;

            Literal(Object value, String source)
            {
                this.value = value;
                this.source = source;
            }

            Object eval(Context context, Object current)
            {
                return value;
            }

            public String toString()
            {
                return source;
            }
        }

        static final class Var extends Node
        {
            final String name;
            final String type;

            Var(String name, String type)
            {
                this.name = name;
                this.type = type;
            }

            Object eval(Context context, Object current)
            {
                if (!context.variables.containsKey(name))
                    throw new ObjyRuntimeException("Query variable $" + name + " has no value.");
                return coerce(context.variables.get(name));
            }

            private Object coerce(Object value)
            {
                if (value == null || type == null)
                    return value;
                try
                {
                    if (type.equals("string"))
                        return value instanceof String ? value : String.valueOf(normal(value));
                    if (type.equals("int"))
                    {
                        if (value instanceof String)
                            return Long.valueOf(Long.parseLong(((String) value).trim()));
                        Object n = normal(value);
                        if (n instanceof Double)
                            return Long.valueOf(((Double) n).longValue());
                        if (n instanceof Oid)
                            return Long.valueOf(((Oid) n).value);
                        return n;
                    }
                    if (type.equals("float"))
                    {
                        if (value instanceof String)
                            return Double.valueOf(Double.parseDouble(((String) value).trim()));
                        Object n = normal(value);
                        return n instanceof Long ? Double.valueOf(((Long) n).doubleValue()) : n;
                    }
                    if (type.equals("bool"))
                        return value instanceof String ? Boolean.valueOf(((String) value).trim()) : value;
                    if (type.equals("oid"))
                    {
                        if (value instanceof Long || value instanceof Integer)
                            return new Oid(((Number) value).longValue());
                        if (value instanceof String)
                            return Parser.parseOid(((String) value).trim());
                        return normal(value);
                    }
                    return value;
                }
                catch (NumberFormatException e)
                {
                    throw new ObjyRuntimeException("Query variable $" + name + ":" + type + " cannot take the value ["
                                                   + value + "].");
                }
            }

            public String toString()
            {
                return "$" + name + (type == null ? "" : ":" + type);
            }
        }

        static final class FieldRef extends Node
        {
            final String name;

            FieldRef(String name)
            {
                this.name = name;
            }

            Object eval(Context context, Object current)
            {
                return readField(current, name);
            }

            void fieldNames(List<String> names)
            {
                names.add(name);
            }

            public String toString()
            {
                return name;
            }
        }

        static final class Member extends Node
        {
            final Node base;
            final String name;

            Member(Node base, String name)
            {
                this.base = base;
                this.name = name;
            }

            Object eval(Context context, Object current)
            {
                Object owner = deref(base.eval(context, current));
                if (owner == MISSING)
                    return MISSING;
                if (owner != null && !refresh(owner))
                    return null;
                return readField(owner, name);
            }

            void fieldNames(List<String> names)
            {
                base.fieldNames(names);
            }

            public String toString()
            {
                return base + "." + name;
            }
        }

        static final class Index extends Node
        {
            final Node base;
            final Node index;

            Index(Node base, Node index)
            {
                this.base = base;
                this.index = index;
            }

            Object eval(Context context, Object current)
            {
                return element(base.eval(context, current), index.eval(context, current));
            }

            void fieldNames(List<String> names)
            {
                base.fieldNames(names);
                index.fieldNames(names);
            }

            public String toString()
            {
                return base + "[" + index + "]";
            }
        }

        /** A path's vertices, origin first. */
        static final class Vertices extends java.util.ArrayList<Object>
        {
            private static final long serialVersionUID = 1L;

            Vertices(List<?> vertices)
            {
                super(vertices);
            }
        }

        /** THIS(), VERTICES(), EDGES(), PATH_LENGTH(). */
        static final class PathFunction extends Node
        {
            final String name;

            PathFunction(String name)
            {
                this.name = name;
            }

            Object eval(Context context, Object current)
            {
                if (name.equals("THIS"))
                    return context.target;
                if (name.equals("VERTICES"))
                    return new Vertices(context.vertices);
                if (name.equals("EDGES"))
                    return context.edges;
                return Long.valueOf(context.edges.size());
            }

            public String toString()
            {
                return name + "()";
            }
        }

        /** IS_TYPE(x, CLASS:C), and QUALIFY(x, CLASS:C, p) when body is set. */
        static final class TypeTest extends Node
        {
            final Node subject;
            final String className;
            final Node body;
            private volatile Class<?> type;

            TypeTest(Node subject, String className, Node body)
            {
                this.subject = subject;
                this.className = className;
                this.body = body;
            }

            Object eval(Context context, Object current)
            {
                Object object = deref(subject.eval(context, current));
                if (object == null || object == MISSING)
                    return Boolean.FALSE;
                Class<?> c = type;
                if (c == null)
                {
                    c = resolveClass(className);
                    if (c == null)
                        throw new ObjyRuntimeException("Predicate: unknown class " + className + ".");
                    type = c;
                }
                if (!c.isInstance(object))
                    return Boolean.FALSE;
                if (body == null)
                    return Boolean.TRUE;
                if (!refresh(object))
                    return Boolean.FALSE;
                return Boolean.valueOf(truth(body.eval(context, object), body));
            }

            void fieldNames(List<String> names)
            {
                subject.fieldNames(names);
            }

            public String toString()
            {
                return (body == null ? "IS_TYPE(" : "QUALIFY(") + subject + ", CLASS:" + className
                       + (body == null ? ")" : ", " + body + ")");
            }
        }

        static final class Not extends Node
        {
            final Node operand;

            Not(Node operand)
            {
                this.operand = operand;
            }

            Object eval(Context context, Object current)
            {
                return Boolean.valueOf(!truth(operand.eval(context, current), operand));
            }

            void fieldNames(List<String> names)
            {
                operand.fieldNames(names);
            }

            public String toString()
            {
                return "!(" + operand + ")";
            }
        }

        static final class Logic extends Node
        {
            final boolean and;
            final Node left;
            final Node right;

            Logic(boolean and, Node left, Node right)
            {
                this.and = and;
                this.left = left;
                this.right = right;
            }

            Object eval(Context context, Object current)
            {
                boolean l = truth(left.eval(context, current), left);
                if (and ? !l : l)
                    return Boolean.valueOf(l);
                return Boolean.valueOf(truth(right.eval(context, current), right));
            }

            void fieldNames(List<String> names)
            {
                left.fieldNames(names);
                right.fieldNames(names);
            }

            public String toString()
            {
                return "(" + left + (and ? " && " : " || ") + right + ")";
            }
        }

        static final class Compare extends Node
        {
            final Op op;
            final Node left;
            final Node right;

            Compare(Op op, Node left, Node right)
            {
                this.op = op;
                this.left = left;
                this.right = right;
            }

            Object eval(Context context, Object current)
            {
                Object l = left.eval(context, current);
                Object r = right.eval(context, current);
                if (op == Op.MATCH)
                {
                    l = normal(l);
                    r = normal(r);
                    if (l == null || l == MISSING || r == null || r == MISSING)
                        return Boolean.FALSE;
                    return Boolean.valueOf(pattern(String.valueOf(r)).matcher(String.valueOf(l)).matches());
                }
                return Boolean.valueOf(compare(op, l, r));
            }

            void fieldNames(List<String> names)
            {
                left.fieldNames(names);
                right.fieldNames(names);
            }

            public String toString()
            {
                return left + " " + op.symbol + " " + right;
            }
        }

        static final class Arithmetic extends Node
        {
            final Op op;
            final Node left;
            final Node right;

            Arithmetic(Op op, Node left, Node right)
            {
                this.op = op;
                this.left = left;
                this.right = right;
            }

            Object eval(Context context, Object current)
            {
                Object a = normal(left.eval(context, current));
                Object b = normal(right.eval(context, current));
                if (a == MISSING || b == MISSING)
                    return MISSING;
                if (a == null || b == null)
                    return null;
                if (op == Op.ADD && (a instanceof String || b instanceof String))
                    return String.valueOf(a) + b;
                if (!(a instanceof Number) || !(b instanceof Number))
                    throw new ObjyRuntimeException("Predicate: " + this + " needs numbers.");
                if (a instanceof Long && b instanceof Long)
                {
                    long x = ((Long) a).longValue();
                    long y = ((Long) b).longValue();
                    if ((op == Op.DIV || op == Op.MOD) && y == 0)
                        throw new ObjyRuntimeException("Predicate: division by zero in " + this + ".");
                    switch (op)
                    {
                        case ADD: return Long.valueOf(x + y);
                        case SUB: return Long.valueOf(x - y);
                        case MUL: return Long.valueOf(x * y);
                        case DIV: return Long.valueOf(x / y);
                        default: return Long.valueOf(x % y);
                    }
                }
                double x = ((Number) a).doubleValue();
                double y = ((Number) b).doubleValue();
                switch (op)
                {
                    case ADD: return Double.valueOf(x + y);
                    case SUB: return Double.valueOf(x - y);
                    case MUL: return Double.valueOf(x * y);
                    case DIV: return Double.valueOf(x / y);
                    default: return Double.valueOf(x % y);
                }
            }

            void fieldNames(List<String> names)
            {
                left.fieldNames(names);
                right.fieldNames(names);
            }

            public String toString()
            {
                return "(" + left + " " + op.symbol + " " + right + ")";
            }
        }

        static final class Negate extends Node
        {
            final Node operand;

            Negate(Node operand)
            {
                this.operand = operand;
            }

            Object eval(Context context, Object current)
            {
                Object value = normal(operand.eval(context, current));
                if (value == null || value == MISSING)
                    return value;
                if (value instanceof Long)
                    return Long.valueOf(-((Long) value).longValue());
                if (value instanceof Double)
                    return Double.valueOf(-((Double) value).doubleValue());
                throw new ObjyRuntimeException("Predicate: -" + operand + " needs a number.");
            }

            void fieldNames(List<String> names)
            {
                operand.fieldNames(names);
            }

            public String toString()
            {
                return "-" + operand;
            }
        }

        // ---------------------------------------------------------------------------------------
        // Parser

        static final class Parser
        {
            private enum Kind { NAME, NUMBER, STRING, OID, VAR, SYMBOL, END }

            private final String text;
            private int pos;
            private Kind kind;
            private String token;
            private Object value;
            private int start;

            Parser(String text)
            {
                this.text = text;
                advance();
            }

            Node parseAll()
            {
                if (kind == Kind.END)
                    throw error("the predicate is empty");
                Node node = parseOr();
                if (kind != Kind.END)
                    throw error("unexpected '" + token + "'");
                return node;
            }

            static Oid parseOid(String text)
            {
                String body = text.startsWith("#") ? text.substring(1) : text;
                String[] parts = body.split("-");
                if (parts.length != 4)
                    throw new ObjyRuntimeException("Invalid object id [" + text + "].");
                long[] n = new long[4];
                try
                {
                    for (int i = 0; i < 4; i++)
                    {
                        n[i] = Long.parseLong(parts[i]);
                        if (n[i] < 0 || n[i] > 0xFFFF)
                            throw new NumberFormatException();
                    }
                }
                catch (NumberFormatException e)
                {
                    throw new ObjyRuntimeException("Invalid object id [" + text + "].");
                }
                return new Oid((n[3] << 48) | (n[2] << 32) | (n[1] << 16) | n[0]);
            }

            private ObjyRuntimeException error(String message)
            {
                return new ObjyRuntimeException("Invalid predicate [" + text + "]: " + message + " at position "
                                                + start + ".");
            }

            private boolean at(String symbol)
            {
                return kind == Kind.SYMBOL && token.equals(symbol);
            }

            private void expect(String symbol)
            {
                if (!at(symbol))
                    throw error("expected '" + symbol + "' but found " + describe());
                advance();
            }

            private String describe()
            {
                return kind == Kind.END ? "the end" : "'" + token + "'";
            }

            private String expectName()
            {
                if (kind != Kind.NAME)
                    throw error("expected a name but found " + describe());
                String name = token;
                advance();
                return name;
            }

            private Node parseOr()
            {
                Node node = parseAnd();
                while (at("||"))
                {
                    advance();
                    node = new Logic(false, node, parseAnd());
                }
                return node;
            }

            private Node parseAnd()
            {
                Node node = parseComparison();
                while (at("&&"))
                {
                    advance();
                    node = new Logic(true, node, parseComparison());
                }
                return node;
            }

            private Node parseComparison()
            {
                Node node = parseAdditive();
                Op op = null;
                if (kind == Kind.SYMBOL)
                {
                    if (token.equals("=="))
                        op = Op.EQ;
                    else if (token.equals("!="))
                        op = Op.NE;
                    else if (token.equals("<"))
                        op = Op.LT;
                    else if (token.equals("<="))
                        op = Op.LE;
                    else if (token.equals(">"))
                        op = Op.GT;
                    else if (token.equals(">="))
                        op = Op.GE;
                    else if (token.equals("=~"))
                        op = Op.MATCH;
                }
                if (op == null)
                    return node;
                advance();
                Node right = parseAdditive();
                if (op == Op.MATCH && right instanceof Literal)
                {
                    Object regex = ((Literal) right).value;
                    if (!(regex instanceof String))
                        throw error("=~ needs a string pattern");
                    pattern((String) regex);
                }
                return new Compare(op, node, right);
            }

            private Node parseAdditive()
            {
                Node node = parseMultiplicative();
                while (at("+") || at("-"))
                {
                    Op op = token.equals("+") ? Op.ADD : Op.SUB;
                    advance();
                    node = new Arithmetic(op, node, parseMultiplicative());
                }
                return node;
            }

            private Node parseMultiplicative()
            {
                Node node = parseUnary();
                while (at("*") || at("/") || at("%"))
                {
                    Op op = token.equals("*") ? Op.MUL : (token.equals("/") ? Op.DIV : Op.MOD);
                    advance();
                    node = new Arithmetic(op, node, parseUnary());
                }
                return node;
            }

            private Node parseUnary()
            {
                if (at("!"))
                {
                    advance();
                    return new Not(parseUnary());
                }
                if (at("-"))
                {
                    advance();
                    Node operand = parseUnary();
                    if (operand instanceof Literal && ((Literal) operand).value instanceof Long)
                        return new Literal(Long.valueOf(-((Long) ((Literal) operand).value).longValue()), "-" + operand);
                    if (operand instanceof Literal && ((Literal) operand).value instanceof Double)
                        return new Literal(Double.valueOf(-((Double) ((Literal) operand).value).doubleValue()),
                                           "-" + operand);
                    return new Negate(operand);
                }
                return parsePostfix();
            }

            private Node parsePostfix()
            {
                Node node = parsePrimary();
                while (true)
                {
                    if (at("["))
                    {
                        advance();
                        Node index = parseOr();
                        expect("]");
                        node = new Index(node, index);
                    }
                    else if (at("."))
                    {
                        advance();
                        node = new Member(node, expectName());
                    }
                    else
                    {
                        return node;
                    }
                }
            }

            private Node parsePrimary()
            {
                Node node;
                switch (kind)
                {
                    case NUMBER:
                    case STRING:
                    case OID:
                        node = new Literal(value, kind == Kind.STRING ? quote((String) value) : token);
                        advance();
                        return node;
                    case VAR:
                        node = (Node) value;
                        advance();
                        return node;
                    case NAME:
                        return parseName();
                    case SYMBOL:
                        if (at("("))
                        {
                            advance();
                            node = parseOr();
                            expect(")");
                            return node;
                        }
                        throw error("unexpected '" + token + "'");
                    default:
                        throw error("the predicate ends too early");
                }
            }

            private Node parseName()
            {
                String name = token;
                int nameStart = start;
                advance();
                if (!at("("))
                {
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (lower.equals("true"))
                        return new Literal(Boolean.TRUE, "true");
                    if (lower.equals("false"))
                        return new Literal(Boolean.FALSE, "false");
                    if (lower.equals("null"))
                        return new Literal(null, "null");
                    return new FieldRef(name);
                }
                String function = name.toUpperCase(Locale.ROOT);
                advance();
                if (function.equals("THIS") || function.equals("VERTICES") || function.equals("EDGES")
                    || function.equals("PATH_LENGTH"))
                {
                    expect(")");
                    return new PathFunction(function);
                }
                if (function.equals("NOT"))
                {
                    Node operand = parseOr();
                    expect(")");
                    return new Not(operand);
                }
                if (function.equals("IS_TYPE") || function.equals("QUALIFY"))
                {
                    Node subject = parseOr();
                    expect(",");
                    String className = parseClassName();
                    Node body = null;
                    if (function.equals("QUALIFY"))
                    {
                        expect(",");
                        body = parseOr();
                    }
                    expect(")");
                    return new TypeTest(subject, className, body);
                }
                start = nameStart;
                throw error("unknown function " + name + "()");
            }

            /** CLASS:a.b.C (or a string literal holding the class name). */
            private String parseClassName()
            {
                if (kind == Kind.STRING)
                {
                    String name = (String) value;
                    advance();
                    return name;
                }
                if (kind != Kind.NAME || !token.equalsIgnoreCase("CLASS"))
                    throw error("expected CLASS:<class name> but found " + describe());
                advance();
                expect(":");
                StringBuilder name = new StringBuilder(expectName());
                while (at("."))
                {
                    advance();
                    name.append('.').append(expectName());
                }
                return name.toString();
            }

            private static String quote(String s)
            {
                return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }

            // -- tokens

            private void advance()
            {
                while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
                    pos++;
                start = pos;
                value = null;
                if (pos >= text.length())
                {
                    kind = Kind.END;
                    token = "";
                    return;
                }
                char c = text.charAt(pos);
                if (Character.isJavaIdentifierStart(c) && c != '$')
                {
                    pos++;
                    while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos)))
                        pos++;
                    kind = Kind.NAME;
                    token = text.substring(start, pos);
                }
                else if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length()
                                                   && Character.isDigit(text.charAt(pos + 1))))
                {
                    readNumber();
                }
                else if (c == '"' || c == '\'')
                {
                    readString(c);
                }
                else if (c == '#')
                {
                    pos++;
                    while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '-'))
                        pos++;
                    token = text.substring(start, pos);
                    kind = Kind.OID;
                    try
                    {
                        value = parseOid(token);
                    }
                    catch (ObjyRuntimeException e)
                    {
                        throw error("invalid object id '" + token + "' (expected #db-oc-page-slot)");
                    }
                }
                else if (c == '$')
                {
                    readVariable();
                }
                else
                {
                    readSymbol(c);
                }
            }

            private void readNumber()
            {
                boolean real = false;
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    pos++;
                if (pos < text.length() && text.charAt(pos) == '.' && pos + 1 < text.length()
                    && Character.isDigit(text.charAt(pos + 1)))
                {
                    real = true;
                    pos++;
                    while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                        pos++;
                }
                if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
                {
                    int mark = pos;
                    pos++;
                    if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                        pos++;
                    if (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    {
                        real = true;
                        while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                            pos++;
                    }
                    else
                    {
                        pos = mark;
                    }
                }
                token = text.substring(start, pos);
                if (pos < text.length() && Character.isJavaIdentifierStart(text.charAt(pos)))
                    throw error("malformed number '" + token + text.charAt(pos) + "'");
                kind = Kind.NUMBER;
                if (real)
                {
                    value = Double.valueOf(token);
                }
                else
                {
                    try
                    {
                        value = Long.valueOf(token);
                    }
                    catch (NumberFormatException e)
                    {
                        value = Double.valueOf(token);
                    }
                }
            }

            private void readString(char quote)
            {
                StringBuilder s = new StringBuilder();
                pos++;
                while (true)
                {
                    if (pos >= text.length())
                        throw error("unterminated string");
                    char c = text.charAt(pos++);
                    if (c == quote)
                        break;
                    if (c == '\\')
                    {
                        if (pos >= text.length())
                            throw error("unterminated string");
                        char e = text.charAt(pos++);
                        switch (e)
                        {
                            case 'n': s.append('\n'); break;
                            case 't': s.append('\t'); break;
                            case 'r': s.append('\r'); break;
                            case '0': s.append('\0'); break;
                            default: s.append(e); break;
                        }
                    }
                    else
                    {
                        s.append(c);
                    }
                }
                kind = Kind.STRING;
                token = text.substring(start, pos);
                value = s.toString();
            }

            private void readVariable()
            {
                pos++;
                int nameStart = pos;
                while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos)) && text.charAt(pos) != '$')
                    pos++;
                if (pos == nameStart)
                    throw error("a variable needs a name after '$'");
                String name = text.substring(nameStart, pos);
                String type = null;
                if (pos < text.length() && text.charAt(pos) == ':')
                {
                    int typeStart = ++pos;
                    while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos)))
                        pos++;
                    type = variableType(text.substring(typeStart, pos));
                }
                kind = Kind.VAR;
                token = text.substring(start, pos);
                value = new Var(name, type);
            }

            private String variableType(String type)
            {
                String t = type.toLowerCase(Locale.ROOT);
                if (t.equals("string"))
                    return "string";
                if (t.equals("int") || t.equals("integer") || t.equals("long"))
                    return "int";
                if (t.equals("float") || t.equals("double"))
                    return "float";
                if (t.equals("bool") || t.equals("boolean"))
                    return "bool";
                if (t.equals("date"))
                    return "date";
                if (t.equals("oid") || t.equals("ref"))
                    return "oid";
                throw error("unknown variable type '" + type + "'");
            }

            private void readSymbol(char c)
            {
                String two = pos + 1 < text.length() ? text.substring(pos, pos + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("=~")
                    || two.equals("&&") || two.equals("||"))
                {
                    token = two;
                    pos += 2;
                }
                else if ("<>!()[],.:+-*/%".indexOf(c) >= 0)
                {
                    token = String.valueOf(c);
                    pos++;
                }
                else
                {
                    throw error("unexpected character '" + c + "'");
                }
                kind = Kind.SYMBOL;
            }
        }
    }
}
