// Stand-in for the host object-database API: the schema, where classes are looked up and new ones proposed.
package com.objy.as.app;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;
import com.objy.db.internal.Ref;
import com.objy.db.internal.VArray;
import com.objy.pm.NonSessionConnection;

/**
 * The schema of one federation. Classes come from Java reflection; what has to be shared is the class
 * registry (schema name -> type number, Java class name, base names, proposed members, and the shape a
 * class registered from Java had: its own attribute names and types), which is kept in
 * the federation as the named root object {@link SchemaRegistry} and re-read (fetch) whenever a lookup
 * misses or the registry changed, so classes registered by other processes are seen.
 *
 * Schema names: Java com.solnevia.X is solnevia.X, a.b.C is a_b.C, unless the connection maps the
 * class (Connection.setSchemaClassName) or a proposal for the class was activated under another name.
 * Type numbers: proposed classes keep their proposed numbers; other classes get the next number from
 * 1000000 up when {@link #typeNumberOf} first sees them; built-in host classes have fixed numbers.
 */
public class d_Module
{
    /** The name of the registry root object in the federation. */
    static final String REGISTRY_NAME = "com.objy.as.app.SchemaRegistry";

    static final long FIRST_USER_TYPE_NUMBER = 1000000L;

    static final Class<?> OO_OBJ = ooObj.class;

    private static final Map<String, d_Module> MODULES = new HashMap<String, d_Module>();
    private static d_Module lastModule;
    private static final Random STAMPS = new Random();

    /** Built-in (host) classes: name -> number, and their Java classes. */
    private static final Map<String, Long> BUILT_IN_NUMBERS = new LinkedHashMap<String, Long>();
    private static final Map<String, Class<?>> BUILT_IN_JAVA = new HashMap<String, Class<?>>();
    /** Host (com.objy) persistent classes seen so far: number -> Java class. */
    private static final Map<Long, Class<?>> HOST_CLASSES = new HashMap<Long, Class<?>>();

    static
    {
        builtIn("ooObj", 1, ooObj.class);
        builtIn("ooUtf8String", 2, String.class);
        builtIn("oojDate", 3, Date.class);
        builtIn("oojArrayOfObject", 4, Object[].class);
        builtIn("oojArrayOfBoolean", 5, Boolean[].class);
        builtIn("oojArrayOfCharacter", 6, Character[].class);
        builtIn("oojArrayOfInt8", 7, Byte[].class);
        builtIn("oojArrayOfInt16", 8, Short[].class);
        builtIn("oojArrayOfInt32", 9, Integer[].class);
        builtIn("oojArrayOfInt64", 10, Long[].class);
        builtIn("oojArrayOfFloat", 11, Float[].class);
        builtIn("oojArrayOfDouble", 12, Double[].class);
        builtIn("oojArrayOfString", 13, String[].class);
        builtIn("ooContObj", 20, com.objy.db.app.ooContObj.class);
        builtIn("ooDBObj", 21, com.objy.db.app.ooDBObj.class);
        builtIn("ooMap", 22, com.objy.db.util.ooMap.class);
        builtIn("ooTreeSetX", 23, com.objy.db.util.ooTreeSetX.class);
        builtIn("ooTreeListX", 24, com.objy.db.util.ooTreeListX.class);
        builtIn("ooCompare", 25, com.objy.db.util.ooCompare.class);
        builtIn("d_Module$SchemaRegistry", 26, SchemaRegistry.class);
    }

    private static void builtIn(String name, long number, Class<?> javaClass)
    {
        BUILT_IN_NUMBERS.put(name, number);
        BUILT_IN_JAVA.put(name, javaClass);
        HOST_CLASSES.put(number, javaClass);
    }

    /**
     * The registry root object. Each record is "fullName TAB typeNumber TAB javaName TAB bases TAB members
     * [TAB shape]" (bases comma-separated full names, members and shape ';'-separated Proposed_Class.Member
     * encodings; a record without a shape is a proposed class, or one registered before shapes were kept).
     * The stamp changes on every write so that a reader can tell whether its parsed copy is current.
     */
    public static class SchemaRegistry extends ooObj
    {
        private long stamp;
        private String[] records = new String[0];

        public SchemaRegistry()
        {
        }
    }

    /** A registry record. */
    private static final class Entry
    {
        final String fullName;
        final long number;
        final String javaName;
        final List<String> bases;
        final List<Proposed_Class.Member> members;
        /** The attributes of a class registered from Java, as registered; null when none was kept. */
        final List<Proposed_Class.Member> shape;

        Entry(String fullName, long number, String javaName, List<String> bases, List<Proposed_Class.Member> members,
              List<Proposed_Class.Member> shape)
        {
            this.fullName = fullName;
            this.number = number;
            this.javaName = (javaName == null || javaName.isEmpty()) ? null : javaName;
            this.bases = bases;
            this.members = members;
            this.shape = shape;
        }

        String encode()
        {
            StringBuilder text = new StringBuilder();
            text.append(fullName).append('\t').append(number).append('\t').append(javaName == null ? "" : javaName)
                .append('\t');
            for (int i = 0; i < bases.size(); i++)
                text.append(i == 0 ? "" : ",").append(bases.get(i));
            text.append('\t').append(encode(members));
            if (shape != null)
                text.append('\t').append(encode(shape));
            return text.toString();
        }

        static String encode(List<Proposed_Class.Member> members)
        {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < members.size(); i++)
                text.append(i == 0 ? "" : ";").append(members.get(i).encode());
            return text.toString();
        }

        static Entry decode(String record)
        {
            String[] parts = record.split("\t", -1);
            if (parts.length < 5)
                return null;
            long number;
            try
            {
                number = Long.parseLong(parts[1]);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            List<String> bases = new ArrayList<String>();
            if (!parts[3].isEmpty())
                bases.addAll(Arrays.asList(parts[3].split(",")));
            return new Entry(parts[0], number, parts[2], bases, decodeMembers(parts[4]),
                             parts.length > 5 ? decodeMembers(parts[5]) : null);
        }

        static List<Proposed_Class.Member> decodeMembers(String part)
        {
            List<Proposed_Class.Member> members = new ArrayList<Proposed_Class.Member>();
            if (!part.isEmpty())
            {
                for (String text : part.split(";"))
                {
                    Proposed_Class.Member member = Proposed_Class.Member.decode(text);
                    if (member != null)
                        members.add(member);
                }
            }
            return members;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Per-federation state (guarded by this)

    private final String key;
    // Volatile: read without the lock by typeNumberOf's fast path. Weak: a closed federation's store is
    // not kept alive by the module.
    private volatile WeakReference<ooFDObj> fdRef = new WeakReference<ooFDObj>(null);
    private volatile WeakReference<SchemaRegistry> registryRef = new WeakReference<SchemaRegistry>(null);
    private volatile long seenStamp;
    /** Type numbers of registered Java classes, valid while the registry is unchanged (see knownNumber). */
    private final Map<Class<?>, Long> knownNumbers = new ConcurrentHashMap<Class<?>, Long>();

    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final Map<Long, Entry> entriesByNumber = new HashMap<Long, Entry>();
    private final Map<String, Entry> entriesByJavaName = new HashMap<String, Entry>();
    /** d_Class objects for registry entries and built-ins, by full name. */
    private final Map<String, d_Class> classes = new HashMap<String, d_Class>();
    /** d_Class by Java class (registered or transient views). */
    private final Map<Class<?>, d_Class> javaClasses = new HashMap<Class<?>, d_Class>();
    private final List<Proposed_Class> proposals = new ArrayList<Proposed_Class>();

    private d_Module(String key)
    {
        this.key = key;
    }

    // ------------------------------------------------------------------------------------------------
    // Host API

    /** The schema of the current session's federation. */
    public static d_Module top_level()
    {
        d_Module module = current();
        synchronized (module)
        {
            module.sync();
        }
        return module;
    }

    /** The class with that schema name ("ns.Name", or "Name" without a namespace) or Java class name; null on a miss. */
    public synchronized d_Class resolve_class(String name)
    {
        if (name == null)
            return null;
        d_Class result = lookup(name);
        if (result == null && sync())
            result = lookup(name);
        return result;
    }

    /** The shape number is not checked: the stand-in has one shape per class. */
    public synchronized d_Class resolve_class(String name, long shapeNumber)
    {
        return resolve_class(name);
    }

    public synchronized d_Class resolve_class(String name, long shapeNumber, String namespace)
    {
        if (name == null)
            return null;
        if (namespace == null || namespace.isEmpty())
            return resolve_class(name);
        String fullName = fullName(namespace, name);
        d_Class result = lookupFullName(fullName);
        if (result == null && sync())
            result = lookupFullName(fullName);
        return result;
    }

    public synchronized d_Class resolve_class(long typeNumber)
    {
        d_Class result = lookupNumber(typeNumber);
        if (result == null && sync())
            result = lookupNumber(typeNumber);
        return result;
    }

    /** Starts a proposal; it becomes part of the schema at activate_proposals(). */
    public synchronized Proposed_Class propose_new_class(String name, long typeNumber, String namespace)
    {
        Proposed_Class proposal = new Proposed_Class(name, typeNumber, namespace);
        proposals.add(proposal);
        return proposal;
    }

    /**
     * Records the pending proposals in the registry (inside the caller's transaction, which commits them).
     * A proposal for a class that already exists is dropped.
     */
    public synchronized void activate_proposals()
    {
        sync();
        boolean changed = false;
        for (Proposed_Class proposal : proposals)
        {
            String fullName = proposal.fullName();
            if (entries.containsKey(fullName) || BUILT_IN_NUMBERS.containsKey(fullName))
                continue;
            String javaName = findJavaName(proposal.namespace, proposal.className);
            addEntry(new Entry(fullName, proposal.typeNumber, javaName, new ArrayList<String>(proposal.baseNames),
                               new ArrayList<Proposed_Class.Member>(proposal.members), null));
            changed = true;
        }
        proposals.clear();
        if (changed)
            write();
    }

    public void activate_proposals(boolean verbose, boolean upgrade)
    {
        activate_proposals();
    }

    // ------------------------------------------------------------------------------------------------
    // Stand-in extra: type numbers for the store

    /**
     * The schema type number of a persistent Java class in the current session's federation. A class the
     * registry does not know yet (and its unknown persistent superclasses) is recorded with the next
     * number from 1000000 up; call it inside an open transaction so that the record is committed.
     */
    public static long typeNumberOf(Class<?> javaClass)
    {
        if (javaClass == null)
            return 0;
        if (isHostClass(javaClass))
            return hostClassNumber(javaClass);
        d_Module module = current();
        // Without the module lock: the store calls this while holding its own lock.
        Long known = module.knownNumber(javaClass);
        if (known != null)
            return known;
        synchronized (module)
        {
            module.sync();
            d_Class result = module.classForJava(javaClass, true);
            return result == null ? 0 : result.type_number();
        }
    }

    /**
     * Stand-in extra (Connection.registerClass with class change allowed): when the Java class's shape (its
     * own attribute names and types) differs from the one its schema class was registered with, records the
     * new shape; ooFDObj.upgradeObjects then converts the stored objects. Call it inside an open transaction.
     */
    public static void changeClass(Class<?> javaClass)
    {
        d_Module module = current();
        synchronized (module)
        {
            module.sync();
            Entry entry = module.entries.get(module.classForJava(javaClass, true).fullName());
            List<Proposed_Class.Member> shape = module.shapeOf(javaClass);
            if (entry == null || (entry.shape != null && Entry.encode(entry.shape).equals(Entry.encode(shape))))
                return;
            module.addEntry(new Entry(entry.fullName, entry.number, entry.javaName, entry.bases, entry.members, shape));
            module.write();
        }
    }

    /** The number of an already registered class, when the parsed registry is still current; else null. */
    private Long knownNumber(Class<?> javaClass)
    {
        SchemaRegistry current = registryRef.get();
        if (current != null && (!current.isPersistent() || current.stamp != seenStamp))
            return null;
        Session session = openSession();
        if (session == null)
            return null;
        try
        {
            if (session.getFD() != fdRef.get())
                return null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
        return knownNumbers.get(javaClass);
    }

    // ------------------------------------------------------------------------------------------------
    // Module selection and registry synchronisation

    static d_Module current()
    {
        ooFDObj currentFD = null;
        String moduleKey = null;
        try
        {
            Session session = Session.getCurrent();
            if (session != null)
            {
                currentFD = session.getFD();
                if (currentFD != null)
                    moduleKey = currentFD.getName() + "#" + currentFD.getNumber();
            }
        }
        catch (RuntimeException e)
        {
            moduleKey = null;
        }
        synchronized (MODULES)
        {
            if (moduleKey == null)
            {
                if (lastModule == null)
                    lastModule = new d_Module("");
                return lastModule;
            }
            d_Module module = MODULES.get(moduleKey);
            if (module == null)
            {
                module = new d_Module(moduleKey);
                MODULES.put(moduleKey, module);
            }
            lastModule = module;
            return module;
        }
    }

    private static Session openSession()
    {
        try
        {
            Session session = Session.getCurrent();
            return (session != null && session.isOpen()) ? session : null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /**
     * Brings the parsed registry up to date with the registry object (fetched, so changes committed by
     * others are seen). Only inside an open transaction; returns whether the registry could be read.
     */
    private boolean sync()
    {
        Session session = openSession();
        if (session == null)
            return false;
        ooFDObj currentFD;
        try
        {
            currentFD = session.getFD();
        }
        catch (RuntimeException e)
        {
            return false;
        }
        if (currentFD == null)
            return false;
        boolean fdChanged = currentFD != fdRef.get();
        SchemaRegistry known = registryRef.get();
        SchemaRegistry current = fdChanged ? null : known;
        if (current != null)
        {
            try
            {
                current.fetch();
                if (!current.isPersistent())
                    current = null;
            }
            catch (RuntimeException e)
            {
                current = null;
            }
        }
        if (current == null)
            current = lookupRegistry(currentFD);
        if (fdChanged)
            fdRef = new WeakReference<ooFDObj>(currentFD);
        // Another federation (or the same one reopened), another registry object, or a changed one.
        if (fdChanged || current != known || (current != null && current.stamp != seenStamp))
            reparse(current);
        return true;
    }

    private static SchemaRegistry lookupRegistry(ooFDObj federation)
    {
        try
        {
            Object found = federation.lookupObj(REGISTRY_NAME);
            if (found instanceof SchemaRegistry)
            {
                SchemaRegistry result = (SchemaRegistry) found;
                result.fetch();
                return result;
            }
        }
        catch (RuntimeException e)
        {
            // absent
        }
        return null;
    }

    private void reparse(SchemaRegistry source)
    {
        registryRef = new WeakReference<SchemaRegistry>(source);
        seenStamp = source == null ? 0 : source.stamp;
        entries.clear();
        entriesByNumber.clear();
        entriesByJavaName.clear();
        forgetClasses();
        if (source != null && source.records != null)
        {
            for (String record : source.records)
            {
                Entry entry = record == null ? null : Entry.decode(record);
                if (entry != null)
                    index(entry);
            }
        }
    }

    private void forgetClasses()
    {
        classes.clear();
        javaClasses.clear();
        knownNumbers.clear();
    }

    private void index(Entry entry)
    {
        entries.put(entry.fullName, entry);
        Entry sameNumber = entriesByNumber.get(entry.number);
        if (sameNumber == null || sameNumber.fullName.equals(entry.fullName))
            entriesByNumber.put(entry.number, entry);
        if (entry.javaName != null)
            entriesByJavaName.put(entry.javaName, entry);
    }

    private void addEntry(Entry entry)
    {
        index(entry);
        forgetClasses();
    }

    /**
     * Writes the parsed registry to the registry object, creating and naming it in the federation the
     * first time. Without an open transaction the change stays in this process only.
     */
    private void write()
    {
        Session session = openSession();
        if (session == null)
            return;
        if (session.getOpenMode() == 1)
        {
            // a transaction open for read: the schema change is committed in one of its own
            Session.inOwnTransaction("schema", 2, new Runnable() {
                public void run()
                {
                    write();
                }
            });
            return;
        }
        ooFDObj federation = session.getFD();
        SchemaRegistry target = registryRef.get();
        if (target == null)
        {
            target = new SchemaRegistry();
            target.persist();
            federation.nameObj(target, REGISTRY_NAME);
            registryRef = new WeakReference<SchemaRegistry>(target);
            fdRef = new WeakReference<ooFDObj>(federation);
        }
        target.markModified();
        String[] records = new String[entries.size()];
        int i = 0;
        for (Entry entry : entries.values())
            records[i++] = entry.encode();
        target.records = records;
        long stamp;
        synchronized (STAMPS)
        {
            do
            {
                stamp = STAMPS.nextLong() ^ System.nanoTime();
            }
            while (stamp == 0 || stamp == target.stamp);
        }
        target.stamp = stamp;
        seenStamp = stamp;
    }

    // ------------------------------------------------------------------------------------------------
    // Lookups (caller holds the lock)

    private d_Class lookup(String name)
    {
        d_Class result = lookupFullName(name);
        if (result != null || name.indexOf('.') < 0)
            return result;
        // A Java class name.
        Entry entry = entriesByJavaName.get(name);
        if (entry != null)
            return classFor(entry, null);
        String mapped = mappedSchemaName(name);
        if (mapped != null && (result = lookupFullName(mapped)) != null)
            return result;
        return lookupFullName(ruleSchemaName(name));
    }

    private d_Class lookupFullName(String fullName)
    {
        Long builtIn = BUILT_IN_NUMBERS.get(fullName);
        if (builtIn != null)
            return builtInClass(fullName);
        Entry entry = entries.get(fullName);
        return entry == null ? null : classFor(entry, null);
    }

    private d_Class lookupNumber(long number)
    {
        Entry entry = entriesByNumber.get(number);
        if (entry != null)
            return classFor(entry, null);
        Class<?> host;
        synchronized (HOST_CLASSES)
        {
            host = HOST_CLASSES.get(number);
        }
        return host == null ? null : classForJava(host, false);
    }

    private d_Class builtInClass(String name)
    {
        d_Class result = classes.get(name);
        if (result == null)
        {
            Class<?> javaClass = BUILT_IN_JAVA.get(name);
            List<Proposed_Class.Member> members = null;
            if (javaClass == Date.class)
            {
                members = new ArrayList<Proposed_Class.Member>();
                members.add(new Proposed_Class.Member(Proposed_Class.Member.BASIC, "version", 1, ooBaseType.ooINT32,
                                                      null));
                members.add(new Proposed_Class.Member(Proposed_Class.Member.BASIC, "millis", 1, ooBaseType.ooINT64,
                                                      null));
            }
            List<String> bases = null;
            if (javaClass != null && OO_OBJ.isAssignableFrom(javaClass) && javaClass != OO_OBJ)
                bases = Collections.singletonList("ooObj");
            result = new d_Class(this, name, null, BUILT_IN_NUMBERS.get(name), javaClass, true, bases, members,
                                 javaClass == String.class);
            classes.put(name, result);
        }
        return result;
    }

    private d_Class classFor(Entry entry, Class<?> knownJavaClass)
    {
        d_Class result = classes.get(entry.fullName);
        if (result != null && (knownJavaClass == null || result.javaClass == knownJavaClass))
            return result;
        Class<?> javaClass = knownJavaClass;
        if (javaClass == null)
        {
            String javaName = entry.javaName;
            if (javaName == null)
                javaName = findJavaName(namespaceOf(entry.fullName), simpleNameOf(entry.fullName));
            javaClass = load(javaName);
        }
        result = new d_Class(this, simpleNameOf(entry.fullName), namespaceOf(entry.fullName), entry.number, javaClass,
                             true, entry.bases, entry.members, false);
        result.shape = entry.shape;
        classes.put(entry.fullName, result);
        if (javaClass != null)
        {
            javaClasses.put(javaClass, result);
            knownNumbers.put(javaClass, entry.number);
        }
        return result;
    }

    /**
     * The d_Class of a Java class: a built-in for host classes, Date, String and the object arrays; the
     * registered class when the registry knows it; otherwise, when register is set, a newly registered
     * class (superclasses first), else a transient view numbered 0.
     */
    d_Class classForJava(Class<?> javaClass, boolean register)
    {
        synchronized (this)
        {
            d_Class result = javaClasses.get(javaClass);
            if (result != null && (result.registered || !register))
                return result;
            String builtIn = builtInName(javaClass);
            if (builtIn != null)
            {
                result = builtInClass(builtIn);
                javaClasses.put(javaClass, result);
                return result;
            }
            if (isHostClass(javaClass))
            {
                long number = hostClassNumber(javaClass);
                String name = simpleNameOf(javaClass.getName());
                result = new d_Class(this, name, null, number, javaClass, true,
                                     Collections.singletonList("ooObj"), null, false);
                javaClasses.put(javaClass, result);
                return result;
            }
            String fullName = schemaNameOf(javaClass);
            Entry entry = entries.get(fullName);
            if (entry != null)
                return classFor(entry, javaClass);
            if (register)
                return register(javaClass, fullName);
            result = new d_Class(this, simpleNameOf(fullName), namespaceOf(fullName), 0, javaClass, false, null, null,
                                 false);
            javaClasses.put(javaClass, result);
            return result;
        }
    }

    private d_Class register(Class<?> javaClass, String fullName)
    {
        List<String> bases = new ArrayList<String>();
        Class<?> superclass = javaClass.getSuperclass();
        if (superclass != null && superclass != Object.class)
        {
            boolean persistent = OO_OBJ.isAssignableFrom(superclass) && !isHostClass(superclass);
            d_Class base = classForJava(superclass, persistent);
            bases.add(base.fullName());
        }
        long number = FIRST_USER_TYPE_NUMBER;
        for (Entry entry : entries.values())
        {
            if (entry.number >= number)
                number = entry.number + 1;
        }
        Entry entry = new Entry(fullName, number, javaClass.getName(), bases,
                                Collections.<Proposed_Class.Member>emptyList(), shapeOf(javaClass));
        addEntry(entry);
        write();
        return classFor(entry, javaClass);
    }

    /** Direct subclasses among the registered classes, in registration order. */
    synchronized List<d_Class> subClassesOf(d_Class base)
    {
        List<d_Class> result = new ArrayList<d_Class>();
        for (Entry entry : new ArrayList<Entry>(entries.values()))
        {
            d_Class candidate = classFor(entry, null);
            if (candidate.equals(base))
                continue;
            for (d_Class direct : candidate.directBases())
            {
                if (direct.equals(base))
                {
                    result.add(candidate);
                    break;
                }
            }
        }
        return result;
    }

    /** A placeholder for a class name that the schema does not know. */
    d_Class unresolvedClass(String fullName)
    {
        return new d_Class(this, simpleNameOf(fullName), namespaceOf(fullName), 0, null, false, null, null, false);
    }

    // ------------------------------------------------------------------------------------------------
    // Attribute types

    d_Type typeOfField(Field field)
    {
        Class<?> type = field.getType();
        ooBaseType baseType = baseTypeOf(type);
        if (baseType != null)
            return new Basic_Type(baseType);
        if (type == String.class)
            return classForJava(String.class, false);
        if (Date.class.isAssignableFrom(type))
            return new d_Ref_Type(this, "oojDate", Date.class);
        if (type.isArray())
        {
            Class<?> component = type.getComponentType();
            if (component.isPrimitive())
                return new VArray_Basic_Type(baseTypeOf(component));
            return new d_Ref_Type(this, arrayClassName(component), null);
        }
        if (type == Ref.class)
        {
            Class<?> target = typeArgument(field);
            return new d_Ref_Type(this, target.getName(), target);
        }
        if (type == VArray.class)
            return new d_Type("ooVArray(ooRef(" + typeArgument(field).getName() + "))", 0);
        if (ToOneRelationship.class.isAssignableFrom(type) || ToManyRelationship.class.isAssignableFrom(type))
            return new d_Type("ooRelationship(" + typeArgument(field).getName() + ")", 0);
        if (OO_OBJ.isAssignableFrom(type))
            return new d_Ref_Type(this, type.getName(), type);
        if (type.isInterface() || type.isEnum() || type == Object.class || type.getName().startsWith("java."))
            return new d_Type(type.getName(), 0);
        // An embedded object of a plain class.
        return classForJava(type, false);
    }

    /** The shape of a Java class: its own stored fields as registry members, in declaration order. */
    List<Proposed_Class.Member> shapeOf(Class<?> javaClass)
    {
        List<Proposed_Class.Member> shape = new ArrayList<Proposed_Class.Member>();
        for (Field field : javaClass.getDeclaredFields())
        {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic())
                shape.add(memberOf(field));
        }
        return shape;
    }

    /** A Java field as a registry member: its name and its schema type (see typeOfField and typeOfMember). */
    Proposed_Class.Member memberOf(Field field)
    {
        String name = field.getName();
        Class<?> javaType = field.getType();
        d_Type type = typeOfField(field);
        if (type instanceof Basic_Type)
            return new Proposed_Class.Member(Proposed_Class.Member.BASIC, name, 1, ((Basic_Type) type).base_type(),
                                             null);
        if (type instanceof VArray_Basic_Type)
            return new Proposed_Class.Member(Proposed_Class.Member.VARRAY_BASIC, name, 1,
                                             ((VArray_Basic_Type) type).element_base_type(), null);
        if (type instanceof d_Ref_Type)
            return new Proposed_Class.Member(Proposed_Class.Member.REF, name, 1, null,
                                             ((d_Ref_Type) type).referencedName);
        if (javaType == VArray.class)
            return new Proposed_Class.Member(Proposed_Class.Member.VARRAY_REF, name, 1, null,
                                             typeArgument(field).getName());
        if (ToOneRelationship.class.isAssignableFrom(javaType) || ToManyRelationship.class.isAssignableFrom(javaType))
            return new Proposed_Class.Member(Proposed_Class.Member.RELATIONSHIP, name, 1, null,
                                             typeArgument(field).getName());
        return new Proposed_Class.Member(Proposed_Class.Member.EMBEDDED, name, 1, null,
                                         type instanceof d_Class ? ((d_Class) type).fullName() : type.name());
    }

    d_Type typeOfMember(Proposed_Class.Member member)
    {
        String kind = member.kind;
        if (kind.equals(Proposed_Class.Member.BASIC))
        {
            ooBaseType type = member.baseType == null ? ooBaseType.ooNONE : member.baseType;
            return member.arraySize > 1 ? new VArray_Basic_Type(type) : new Basic_Type(type);
        }
        if (kind.equals(Proposed_Class.Member.VARRAY_BASIC))
            return new VArray_Basic_Type(member.baseType == null ? ooBaseType.ooNONE : member.baseType);
        if (kind.equals(Proposed_Class.Member.EMBEDDED))
        {
            d_Class embedded = resolve_class(member.className);
            return embedded != null ? embedded : unresolvedClass(member.className);
        }
        if (kind.equals(Proposed_Class.Member.REF) && member.arraySize <= 1)
            return new d_Ref_Type(this, member.className, null);
        if (kind.equals(Proposed_Class.Member.REF))
            return new d_Type("ooRef(" + member.className + ")[" + member.arraySize + "]", 0);
        if (kind.equals(Proposed_Class.Member.VARRAY_REF))
            return new d_Type("ooVArray(ooRef(" + member.className + "))", 0);
        if (kind.equals(Proposed_Class.Member.VARRAY_EMBEDDED))
            return new d_Type("ooVArray(" + member.className + ")", 0);
        return new d_Type("ooRelationship(" + member.className + ")", 0);
    }

    /** The basic type of a primitive or boxed primitive Java type, or null. */
    static ooBaseType baseTypeOf(Class<?> type)
    {
        if (type == boolean.class || type == Boolean.class)
            return ooBaseType.ooBOOLEAN;
        if (type == byte.class || type == Byte.class)
            return ooBaseType.ooINT8;
        if (type == short.class || type == Short.class)
            return ooBaseType.ooINT16;
        if (type == char.class || type == Character.class)
            return ooBaseType.ooCHAR16;
        if (type == int.class || type == Integer.class)
            return ooBaseType.ooINT32;
        if (type == long.class || type == Long.class)
            return ooBaseType.ooINT64;
        if (type == float.class || type == Float.class)
            return ooBaseType.ooFLOAT32;
        if (type == double.class || type == Double.class)
            return ooBaseType.ooFLOAT64;
        return null;
    }

    private static String arrayClassName(Class<?> component)
    {
        if (component == Boolean.class)
            return "oojArrayOfBoolean";
        if (component == Character.class)
            return "oojArrayOfCharacter";
        if (component == Byte.class)
            return "oojArrayOfInt8";
        if (component == Short.class)
            return "oojArrayOfInt16";
        if (component == Integer.class)
            return "oojArrayOfInt32";
        if (component == Long.class)
            return "oojArrayOfInt64";
        if (component == Float.class)
            return "oojArrayOfFloat";
        if (component == Double.class)
            return "oojArrayOfDouble";
        if (component == String.class)
            return "oojArrayOfString";
        return "oojArrayOfObject";
    }

    private static Class<?> typeArgument(Field field)
    {
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType)
        {
            Type[] arguments = ((ParameterizedType) generic).getActualTypeArguments();
            if (arguments.length > 0)
            {
                Type argument = arguments[0];
                if (argument instanceof ParameterizedType)
                    argument = ((ParameterizedType) argument).getRawType();
                if (argument instanceof Class)
                    return (Class<?>) argument;
            }
        }
        return OO_OBJ;
    }

    // ------------------------------------------------------------------------------------------------
    // Names

    static String fullName(String namespace, String name)
    {
        return (namespace == null || namespace.isEmpty()) ? name : namespace + "." + name;
    }

    static String namespaceOf(String fullName)
    {
        int dot = fullName.lastIndexOf('.');
        return dot < 0 ? null : fullName.substring(0, dot);
    }

    static String simpleNameOf(String fullName)
    {
        return fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    static boolean isHostClass(Class<?> javaClass)
    {
        return javaClass.getName().startsWith("com.objy.");
    }

    /** Classes whose d_Class shows no Java fields: host classes and the built-in Java types. */
    static boolean isBuiltInJavaClass(Class<?> javaClass)
    {
        return isHostClass(javaClass) || javaClass.isArray() || javaClass.getName().startsWith("java.");
    }

    private static String builtInName(Class<?> javaClass)
    {
        for (Map.Entry<String, Class<?>> entry : BUILT_IN_JAVA.entrySet())
        {
            if (entry.getValue() == javaClass)
                return entry.getKey();
        }
        if (Date.class.isAssignableFrom(javaClass))
            return "oojDate";
        if (javaClass.isArray() && !javaClass.getComponentType().isPrimitive())
            return arrayClassName(javaClass.getComponentType());
        return null;
    }

    /** A fixed number for the known host classes, otherwise a stable number from the class name (1000-9999). */
    private static long hostClassNumber(Class<?> javaClass)
    {
        String builtIn = builtInName(javaClass);
        if (builtIn != null)
            return BUILT_IN_NUMBERS.get(builtIn);
        long number = 1000 + ((javaClass.getName().hashCode() & 0x7fffffff) % 9000);
        synchronized (HOST_CLASSES)
        {
            while (HOST_CLASSES.containsKey(number) && HOST_CLASSES.get(number) != javaClass)
                number = number == 9999 ? 1000 : number + 1;
            HOST_CLASSES.put(number, javaClass);
        }
        return number;
    }

    /** The connection's Java name -> schema name map (Connection.setSchemaClassName). */
    private static Map<String, String> schemaClassNames()
    {
        try
        {
            Connection connection = Connection.current();
            Map<String, String> names = connection == null ? null : connection.getSchemaClassNames();
            return names == null ? Collections.<String, String>emptyMap() : names;
        }
        catch (RuntimeException e)
        {
            return Collections.emptyMap();
        }
    }

    private static String mappedSchemaName(String javaName)
    {
        return schemaClassNames().get(javaName);
    }

    /** com.solnevia.X -> solnevia.X; a.b.C -> a_b.C; a class without a package keeps its name. */
    static String ruleSchemaName(String javaName)
    {
        int dot = javaName.lastIndexOf('.');
        if (dot < 0)
            return javaName;
        String javaPackage = javaName.substring(0, dot);
        String namespace = javaPackage.equals("com.solnevia") ? "solnevia" : javaPackage.replace('.', '_');
        return namespace + "." + javaName.substring(dot + 1);
    }

    /** The schema name of a Java class: the connection's mapping, the registry's record, or the naming rule. */
    private String schemaNameOf(Class<?> javaClass)
    {
        String javaName = javaClass.getName();
        String mapped = mappedSchemaName(javaName);
        if (mapped != null)
            return mapped;
        Entry entry = entriesByJavaName.get(javaName);
        if (entry != null)
            return entry.fullName;
        return ruleSchemaName(javaName);
    }

    /** The Java class name for a schema class, tried in turn: the connection's mapping, then the naming rules. */
    private static String findJavaName(String namespace, String name)
    {
        String fullName = fullName(namespace, name);
        List<String> candidates = new ArrayList<String>();
        for (Map.Entry<String, String> mapping : schemaClassNames().entrySet())
        {
            if (fullName.equals(mapping.getValue()))
                candidates.add(mapping.getKey());
        }
        if (namespace != null)
        {
            String javaPackage = namespace.replace('_', '.');
            if (namespace.equals("solnevia") || namespace.startsWith("solnevia_"))
                candidates.add("com." + javaPackage + "." + name);
            candidates.add(javaPackage + "." + name);
        }
        for (String candidate : candidates)
        {
            if (load(candidate) != null)
                return candidate;
        }
        return null;
    }

    private static Class<?> load(String javaName)
    {
        if (javaName == null)
            return null;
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
        catch (RuntimeException e)
        {
            return null;
        }
    }

    @Override
    public String toString()
    {
        return "d_Module(" + key + ")";
    }
}
