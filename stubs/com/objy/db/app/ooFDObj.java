// Stand-in for the host object-database API: a federation. It also holds the stand-in's store: every
// persistent object of the federation lives in this JVM as one Java instance per id, and commits write
// them, as serialized field maps, to "<name>.fdb" next to the boot file under a file lock, so that what one
// process commits another process reads at its next begin.
package com.objy.db.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.ObjectNotFoundException;
import com.objy.db.ObjectNotPersistentException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.internal.Ref;
import com.objy.db.internal.VArray;

/**
 * Acts as the whole object store for a federation: each persistent object is one Java instance
 * keyed by a packed id, and begin re-reads the shared file under a file lock, updating instances
 * in place. Each session's transaction collects its created, touched and deleted objects and its
 * catalog operations. Commit serializes those objects, along with every object no other open
 * transaction holds, into field maps; persistent references become id tokens. It then writes a new
 * generation of the file, while abort restores objects from the records last read. Update locks
 * are rows in a text lock table shared by all processes, which lock polls about every 100 ms until
 * the wait option runs out.
 */
public class ooFDObj
{
    static final String DEFAULT_DB = "default";
    private static final int SLOTS_PER_PAGE = 32767;

    private final Connection connection;
    private final File bootFile;
    private final String name;
    private final long number;
    private final long pageSize;
    private final File dataFile;
    private final File lockFile;

    /** Live objects by packed id, committed or new. */
    private final TreeMap<Long, ooObj> objects = new TreeMap<Long, ooObj>();
    /** The records as last read from or written to disk. */
    private HashMap<Long, Rec> disk = new HashMap<Long, Rec>();
    private Catalog baseCatalog = new Catalog();
    private Catalog catalog = new Catalog();
    private long generation = -1;
    private final Map<Session, Tx> txs = new IdentityHashMap<Session, Tx>();
    private final Map<Long, long[]> pages = new HashMap<Long, long[]>();
    private final Map<Integer, com.objy.db.app.storage.ooDBObj> dbObjects = new HashMap<Integer, com.objy.db.app.storage.ooDBObj>();
    /** The lock table of every process's update locks: "container process host transaction" lines. */
    private final File lockTable;

    ooFDObj(Connection connection, File bootFile)
    {
        this.connection = connection;
        this.bootFile = bootFile;
        Properties boot = readBoot(bootFile);
        name = boot.getProperty("fdName");
        number = Long.parseLong(boot.getProperty("fdNumber"));
        pageSize = Long.parseLong(boot.getProperty("pageSize"));
        dataFile = new File(bootFile.getParentFile(), name + ".fdb");
        lockFile = new File(bootFile.getParentFile(), name + ".lck");
        lockTable = new File(bootFile.getParentFile(), name + ".lkt");
        Runtime.getRuntime().addShutdownHook(releaseAtExit(lockFile, lockTable));
    }

    /** A process that ends ends its transactions; one that is killed leaves their locks to cleanupfd. */
    private static Thread releaseAtExit(final File lockFile, final File lockTable)
    {
        return new Thread() {
            @Override
            public void run()
            {
                if (lockTable.exists())
                    releaseLocks(lockFile, lockTable, 1, PROCESS[0]);
            }
        };
    }

    public String getName()
    {
        return name;
    }

    public long getNumber()
    {
        return number;
    }

    public long getPageSize()
    {
        return pageSize;
    }

    public synchronized boolean hasDB(String dbName)
    {
        return catalog.dbNumber(dbName) != null;
    }

    public com.objy.db.app.storage.ooDBObj newDB(String dbName)
    {
        return newDB(dbName, 0, 0, null, null, 0);
    }

    public synchronized com.objy.db.app.storage.ooDBObj newDB(String dbName, long initialPages, long growthPercent,
                                                 String hostName, String pathName, long dbNumber)
    {
        if (catalog.dbNumber(dbName) != null)
            throw new ObjyRuntimeException("Database " + dbName + " already exists");
        // The sizing, host, path and number arguments are not read here, so every database gets
        // its number from the federation's counter and has no file of its own; the library uses
        // these arguments to create and place the new database's file, and a dbNumber of 0 lets it
        // choose the number.
        int db = (int) allocateNumber();
        op(new Op(Op.NEW_DB, db, 0, dbName, 0));
        return db(db);
    }

    public synchronized com.objy.db.app.storage.ooDBObj lookupDB(String dbName)
    {
        Integer db = catalog.dbNumber(dbName);
        return db == null ? null : db(db);
    }

    public synchronized com.objy.db.app.storage.ooDBObj getDefaultDB()
    {
        return lookupDB(DEFAULT_DB);
    }

    public synchronized Object objectFrom(ooId oid)
    {
        return objectFrom(packed(oid));
    }

    /** The id as its two halves: the database and container (low word) and the page and slot (high word). */
    public Object objectFrom(long oid0, long oid1)
    {
        return objectFrom(toOid((oid1 << 32) | (oid0 & 0xFFFFFFFFL), 0));
    }

    public Object objectFrom(String storeString)
    {
        return objectFrom(com.objy.pm.ooId.oidFrom(storeString));
    }

    public synchronized void nameObj(Object object, String objName)
    {
        op(new Op(Op.NAME, -1, 0, objName, nameable(object)));
    }

    public synchronized Object lookupObj(String objName)
    {
        return named(catalog.names, objName);
    }

    public void lock(int lockMode)
    {
        lock(null, lockMode);
    }

    /**
     * Converts the stored objects to their classes' current shapes (see d_Module.changeClass): each is read
     * into its class, which drops the values of removed fields and gives new fields their defaults, and is
     * written back at commit.
     */
    public synchronized void upgradeObjects(boolean upgrade)
    {
        Tx tx = tx(Session.getCurrent());
        loadPending();
        for (ooObj object : objects.values())
            if (disk.containsKey(object.oid))
                tx.touched.add(object);
    }

    /** Stand-in extra (for importplacement): database 1 and its container 4, which hold a placement's configuration. */
    public synchronized void addPlacementContainer()
    {
        if (catalog.dbs.containsKey(1))
            return;
        op(new Op(Op.NEW_DB, 1, 0, "placement", 0));
        op(new Op(Op.NEW_CONTAINER, 1, 4, "configuration", 0));
        ooObj container = new com.objy.db.app.storage.ooContObj();
        container.oid = (1L << 48) | (1L << 32) | containerId(1, 4);
        container.fd = this;
        objects.put(container.oid, container);
        tx(Session.getCurrent()).created.add(container);
    }

    /** Stand-in extra: every live object whose class is type or a subclass, in id order, with records of classes loadable since. */
    public synchronized List<ooObj> instancesOf(Class<?> type)
    {
        loadPending();
        List<ooObj> found = new ArrayList<ooObj>();
        for (ooObj object : objects.values())
            if (type.isInstance(object))
                found.add(object);
        return found;
    }

    // ---- ids and views, shared with the other host types ----

    public static com.objy.pm.ooId toOid(long packed, long typeNumber)
    {
        return new com.objy.pm.ooId((int) packed & 0xFFFF, (int) (packed >> 16) & 0xFFFF,
                (int) (packed >> 32) & 0xFFFF, (int) (packed >> 48) & 0xFFFF, typeNumber);
    }

    public static long packed(ooId oid)
    {
        return ((long) (oid.getSlot() & 0xFFFF) << 48) | ((long) (oid.getPage() & 0xFFFF) << 32)
                | ((long) (oid.getOC() & 0xFFFF) << 16) | (oid.getDB() & 0xFFFF);
    }

    /** The packed id of a persistent object (0 for null). */
    public static long idOf(Object object)
    {
        if (object == null)
            return 0;
        ooObj obj = (ooObj) object;
        if (obj.oid == 0)
            throw new ObjectNotPersistentException("The object is not persistent: " + obj.getClass().getName());
        return obj.oid;
    }

    /** The stored slot map behind an object's Ref, VArray and relationship fields. */
    public static Map<String, Object> slotsOf(ooObj owner)
    {
        return owner.slots();
    }

    /** The object, or null when it has been deleted or its class cannot be loaded. */
    @SuppressWarnings("unchecked")
    public static <T> T live(T object)
    {
        if (object instanceof Token)
        {
            Session session = Session.getCurrent();
            Object found = session == null ? null : session.getFD().resolve((Token) object);
            object = found instanceof ooObj ? (T) found : null;
        }
        return object != null && ((ooObj) object).dead ? null : object;
    }

    /** Notes a change made through a view onto the owner's slots. */
    public static void modified(ooObj owner)
    {
        if (owner.fd != null)
            owner.fd.touched(owner);
    }

    static long typeNumberOf(ooObj object)
    {
        return com.objy.as.app.d_Module.typeNumberOf(object.getClass());
    }

    static ooFDObj current()
    {
        Session session = Session.getCurrent();
        if (session == null || !session.isOpen())
            throw new ObjyRuntimeException("No transaction is in progress on this thread");
        return session.getFD();
    }

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();
    private static final Map<Class<?>, List<Field>> VIEWS = new ConcurrentHashMap<Class<?>, List<Field>>();

    /** The stored fields of a persistent class: its and its persistent superclasses' instance fields. */
    static List<Field> fieldsOf(Class<?> type)
    {
        List<Field> fields = FIELDS.get(type);
        if (fields == null)
        {
            fields = new ArrayList<Field>();
            List<Field> views = new ArrayList<Field>();
            for (Class<?> c = type; c != null && c != ooObj.class && c != Object.class; c = c.getSuperclass())
            {
                for (Field f : c.getDeclaredFields())
                {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic())
                        continue;
                    f.setAccessible(true);
                    if (isView(f.getType()))
                        views.add(f);
                    else
                        fields.add(f);
                }
            }
            FIELDS.put(type, fields);
            VIEWS.put(type, views);
        }
        return fields;
    }

    private static boolean isView(Class<?> type)
    {
        return type == Ref.class || type == VArray.class || type == ToOneRelationship.class
                || type == ToManyRelationship.class;
    }

    /** Makes the Ref, VArray and relationship fields live views onto the object's slots. */
    static void initViews(ooObj object)
    {
        fieldsOf(object.getClass());
        try
        {
            for (Field f : VIEWS.get(object.getClass()))
            {
                Class<?> t = f.getType();
                Object view = t == Ref.class ? new Ref<Object>(object, f.getName())
                        : t == VArray.class ? new VArray<Object>(object, f.getName())
                        : t == ToOneRelationship.class ? new ToOneRelationship(object, f.getName())
                        : new ToManyRelationship(object, f.getName());
                f.set(object, view);
            }
        }
        catch (IllegalAccessException e)
        {
            throw new ObjyRuntimeException(e.toString());
        }
    }

    // ---- the store: placement, transactions and disk ----

    synchronized void persist(ooObj object, PlacementConditions conditions, ooObj near)
    {
        if (object.oid != 0 && !object.dead)
            throw new ObjectAlreadyPersistentException("The object is already persistent: " + toOid(object.oid, 0).getString());
        long container;
        ooObj related = conditions == null ? null : conditions.relatedObject();
        if (near != null)
            container = containerIdOf(near.oid);
        else if (related != null && related.oid != 0)
            container = containerIdOf(related.oid);
        else if (conditions != null && conditions.relatedOid() != null)
            container = containerNear(object, conditions.relatedOid(), conditions.relatedTypeNumber());
        else
            container = defaultContainer(object);
        place(object, container);
    }

    private void place(ooObj object, long container)
    {
        Tx tx = writeTx(Session.getCurrent());
        long[] page = pages.get(container);
        if (page == null || page[1] >= SLOTS_PER_PAGE)
        {
            page = new long[] { allocateNumber(), 0 };
            pages.put(container, page);
        }
        long slot = ++page[1];
        object.oid = (slot << 48) | (page[0] << 32) | container;
        object.fd = this;
        object.dead = false;
        objects.put(object.oid, object);
        tx.created.add(object);
    }

    /**
     * Related by id and type, to an object its to-one relationships can point at: the new object goes into a
     * container of its own for that object, and those unformed relationships are formed. Otherwise (an id that
     * is no such object, or one it has no relationship with) it starts a database of its own.
     */
    private long containerNear(ooObj object, ooId relatedOid, long relatedType)
    {
        ooObj related = objects.get(packed(relatedOid));
        List<String> relationships = related == null || typeNumberOf(related) != relatedType ? new ArrayList<String>()
                : relationshipsTo(object, related);
        if (relationships.isEmpty())
        {
            int db = ((com.objy.db.app.ooDBObj) newDB("near-" + relatedOid.getString() + "-" + System.nanoTime())).number;
            return containerId(db, addContainer(db, null, DEFAULT_DB));
        }
        String containerName = "near-" + toOid(related.oid, 0).getString();
        int db = (int) (related.oid & 0xFFFF);
        Integer oc = catalog.dbs.get(db).containerNumber(containerName);
        if (oc == null)
            oc = addContainer(db, null, containerName);
        // Formed on the new object's side only: the related object is not changed by placing next to it, so
        // its inverse (a pipeline's "tasks") is left alone.
        for (String relationship : relationships)
            if (live(object.slots().get(relationship)) == null)
                object.slots().put(relationship, related);
        return containerId(db, oc);
    }

    /** The names of the object's to-one relationship fields whose declared target class related is an instance of. */
    private List<String> relationshipsTo(ooObj object, ooObj related)
    {
        List<String> found = new ArrayList<String>();
        for (Field f : VIEWS.get(object.getClass()))
        {
            String targetClass = f.getType() == ToOneRelationship.class ? definitionOf(f, "className") : null;
            try
            {
                if (targetClass != null && connection.loadClass(targetClass).isInstance(related))
                    found.add(f.getName());
            }
            catch (ClassNotFoundException e)
            {
                // an unknown target class: not related by type
            }
        }
        return found;
    }

    /** A member (className, inverseName) of the definition a relationship field's <field>_Relationship() returns, or null. */
    private static String definitionOf(Field field, String member)
    {
        try
        {
            Method definition = field.getDeclaringClass().getDeclaredMethod(field.getName() + "_Relationship");
            definition.setAccessible(true);
            Object relation = definition.invoke(null);
            Field value = OneToOne.class.getDeclaredField(member);
            value.setAccessible(true);
            return (String) value.get(relation);
        }
        catch (Exception e)
        {
            // no definition for this field
            return null;
        }
    }

    /**
     * Forms (or, with form false, clears) the inverse side of owner's relationship field toward target, as a
     * bidirectional relationship does. Inverse cardinality is not enforced: a to-one inverse just points at owner.
     */
    @SuppressWarnings("unchecked")
    static void inverse(ooObj owner, String field, ooObj target, boolean form)
    {
        if (target == null)
            return;
        fieldsOf(owner.getClass());
        fieldsOf(target.getClass());
        String inverse = null;
        for (Field f : VIEWS.get(owner.getClass()))
            if (f.getName().equals(field))
                inverse = definitionOf(f, "inverseName");
        Field view = null;
        for (Field f : VIEWS.get(target.getClass()))
            if (f.getName().equals(inverse))
                view = f;
        if (view == null)
            return;
        Map<String, Object> slots = target.slots();
        if (view.getType() == ToOneRelationship.class)
        {
            if (form)
                slots.put(inverse, owner);
            else if (slots.get(inverse) == owner)
                slots.remove(inverse);
        }
        else
        {
            List<Object> members = (List<Object>) slots.get(inverse);
            if (members == null)
                slots.put(inverse, members = new ArrayList<Object>());
            if (!form)
                members.remove(owner);
            else if (!members.contains(owner))
                members.add(owner);
        }
        modified(target);
    }

    /**
     * Unrelated objects go to a database named after their class's package, as a placement model's groups do,
     * into a container of their class, so that a lock on one class's container leaves the others free.
     */
    private long defaultContainer(ooObj object)
    {
        Package group = object.getClass().getPackage();
        String dbName = group == null ? DEFAULT_DB : group.getName();
        Integer db = catalog.dbNumber(dbName);
        if (db == null)
            db = ((com.objy.db.app.ooDBObj) newDB(dbName)).number;
        String containerName = object.getClass().getName();
        Integer oc = catalog.dbs.get(db).containerNumber(containerName);
        if (oc == null)
            oc = addContainer(db, null, containerName);
        return containerId(db, oc);
    }

    synchronized int addContainer(int db, com.objy.db.app.ooContObj container, String containerName)
    {
        int oc = (int) allocateNumber();
        op(new Op(Op.NEW_CONTAINER, db, oc, containerName, 0));
        if (container == null)
            container = new com.objy.db.app.storage.ooContObj();
        container.oid = (1L << 48) | (1L << 32) | containerId(db, oc);
        container.fd = this;
        container.dead = false;
        objects.put(container.oid, container);
        writeTx(Session.getCurrent()).created.add(container);
        return oc;
    }

    synchronized com.objy.db.app.storage.ooContObj lookupContainer(int db, String containerName)
    {
        Integer oc = catalog.dbs.get(db).containerNumber(containerName);
        return oc == null ? null : containerOf(containerId(db, oc));
    }

    synchronized com.objy.db.app.storage.ooContObj containerOf(long id)
    {
        long containerOid = (1L << 48) | (1L << 32) | containerIdOf(id);
        ooObj container = objects.get(containerOid);
        if (container == null)
            throw new ObjectNotFoundException("No container " + toOid(containerOid, 0).getString());
        return (com.objy.db.app.storage.ooContObj) container;
    }

    synchronized com.objy.db.app.storage.ooDBObj db(int db)
    {
        com.objy.db.app.storage.ooDBObj dbObject = dbObjects.get(db);
        if (dbObject == null)
        {
            dbObject = new com.objy.db.app.storage.ooDBObj();
            ((com.objy.db.app.ooDBObj) dbObject).fd = this;
            ((com.objy.db.app.ooDBObj) dbObject).number = db;
            dbObjects.put(db, dbObject);
        }
        return dbObject;
    }

    synchronized String dbName(int db)
    {
        Db info = catalog.dbs.get(db);
        if (info == null)
            throw new ObjectNotFoundException("No database " + db);
        return info.name;
    }

    synchronized void nameInDb(int db, Object object, String objName)
    {
        op(new Op(Op.NAME, db, 0, objName, nameable(object)));
    }

    synchronized Object lookupInDb(int db, String objName)
    {
        return named(catalog.dbs.get(db).names, objName);
    }

    synchronized void deleteDb(int db)
    {
        Tx tx = writeTx(Session.getCurrent());
        for (ooObj object : new ArrayList<ooObj>(objects.values()))
        {
            if ((object.oid & 0xFFFF) == db)
            {
                objects.remove(object.oid);
                object.dead = true;
                tx.deleted.add(object);
            }
        }
        op(new Op(Op.DELETE_DB, db, 0, null, 0));
        dbObjects.remove(db);
    }

    synchronized List<ooObj> scan(long dbAndContainer, boolean wholeDb, Class<?> type)
    {
        List<ooObj> found = new ArrayList<ooObj>();
        long mask = wholeDb ? 0xFFFFL : 0xFFFFFFFFL;
        for (ooObj object : objects.values())
            if ((object.oid & mask) == (dbAndContainer & mask) && type.isInstance(object))
                found.add(object);
        return found;
    }

    synchronized void touched(ooObj object)
    {
        Session session = Session.getCurrent();
        if (session != null && session.isOpen())
            writeTx(session).touched.add(object);
    }

    /** Deletes the object; a container goes with every object in it. */
    synchronized void delete(ooObj object)
    {
        Tx tx = writeTx(Session.getCurrent());
        List<ooObj> gone = object instanceof ooContObj ? scan(object.oid, false, ooObj.class) : Collections.singletonList(object);
        for (ooObj each : gone)
        {
            objects.remove(each.oid);
            each.dead = true;
            tx.deleted.add(each);
        }
    }

    private Object objectFrom(long id)
    {
        ooObj object = objects.get(id);
        if (object == null)
        {
            loadPending();
            object = objects.get(id);
        }
        if (object == null)
            throw new ObjectNotFoundException("No object " + toOid(id, 0).getString());
        return object;
    }

    private long nameable(Object object)
    {
        ooObj obj = (ooObj) object;
        if (obj.oid == 0)
            persist(obj, null, null);
        return obj.oid;
    }

    private Object named(Map<String, Long> names, String objName)
    {
        Long id = names.get(objName);
        if (id == null)
            throw new ObjyRuntimeException("No object is named " + objName);
        return objectFrom(id);
    }

    private static long containerIdOf(long id)
    {
        return id & 0xFFFFFFFFL;
    }

    private static long containerId(int db, int oc)
    {
        return ((long) oc << 16) | db;
    }

    // ---- locks ----

    /** This process's id and host, as the lock table shows them. */
    static final String[] PROCESS = java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@", 2);
    private static final java.util.concurrent.atomic.AtomicLong TRANSACTIONS = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Locks the container (the federation for null) for update by the session's transaction, waiting as long as
     * the session's wait option says while another transaction, of any process, holds it; then reads what was
     * committed before the lock was granted.
     */
    synchronized void lock(ooId container, int mode)
    {
        if (mode == 1)
            return;
        Session session = Session.getCurrent();
        final Tx tx = tx(session);
        final long key = container == null ? 0 : containerIdOf(packed(container));
        long deadline = session.getWaitOption() < 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() + 1000L * session.getWaitOption();
        final List<String[]> holders = new ArrayList<String[]>();
        while (!tx.locks.contains(key))
        {
            holders.clear();
            withFileLock(new Runnable() {
                public void run()
                {
                    List<String[]> table = readLockTable(lockTable);
                    for (String[] row : table)
                        if (Long.parseLong(row[3]) != tx.id && (Long.parseLong(row[0]) == key || Long.parseLong(row[0]) == 0))
                            holders.add(row);
                    if (holders.isEmpty())
                    {
                        table.add(new String[] { Long.toString(key), PROCESS[0], PROCESS[1], Long.toString(tx.id) });
                        writeLockTable(lockTable, table);
                        tx.locks.add(key);
                        sync();
                    }
                }
            });
            long left = deadline - System.currentTimeMillis();
            if (holders.isEmpty())
                break;
            ooId oid = toOid((1L << 48) | (1L << 32) | key, 0);
            TransactionInfo[] holding = new TransactionInfo[holders.size()];
            for (int i = 0; i < holding.length; i++)
                holding[i] = new TransactionInfo(oid, Integer.parseInt(holders.get(i)[1]), Long.parseLong(holders.get(i)[3]));
            if (left <= 0)
                throw new LockNotGrantedException("Lock not granted on " + oid.getString(), oid, holding);
            try
            {
                wait(Math.min(left, 100));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new LockNotGrantedException("Interrupted while waiting for a lock", oid, holding);
            }
        }
    }

    private static List<String[]> readLockTable(File lockTable)
    {
        List<String[]> table = new ArrayList<String[]>();
        try
        {
            if (lockTable.exists())
                for (String line : java.nio.file.Files.readAllLines(lockTable.toPath()))
                    if (!line.isEmpty())
                        table.add(line.split(" "));
            return table;
        }
        catch (IOException e)
        {
            throw new ObjyRuntimeException("Cannot read the lock table " + lockTable + ": " + e);
        }
    }

    private static void writeLockTable(File lockTable, List<String[]> table)
    {
        StringBuilder text = new StringBuilder();
        for (String[] row : table)
            text.append(row[0]).append(' ').append(row[1]).append(' ').append(row[2]).append(' ').append(row[3]).append('\n');
        try
        {
            java.nio.file.Files.write(lockTable.toPath(), text.toString().getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            throw new ObjyRuntimeException("Cannot write the lock table " + lockTable + ": " + e);
        }
    }

    /** Removes the lock table's rows whose column (1 process, 3 transaction) is value; returns how many. */
    private static int releaseLocks(File lockFile, final File lockTable, final int column, final String value)
    {
        final int[] released = new int[1];
        withFileLock(lockFile, new Runnable() {
            public void run()
            {
                List<String[]> table = readLockTable(lockTable);
                for (java.util.Iterator<String[]> rows = table.iterator(); rows.hasNext();)
                {
                    if (rows.next()[column].equals(value))
                    {
                        rows.remove();
                        released[0]++;
                    }
                }
                if (released[0] > 0)
                    writeLockTable(lockTable, table);
            }
        });
        return released[0];
    }

    /** Stand-in extra (for the lockmonitor tool): the lock table's rows, as UID HostID PID TransID APID M T FdbID DbID OclID. */
    public static List<String> lockRows(File bootFile)
    {
        Properties boot = readBoot(bootFile);
        File lockTable = new File(bootFile.getParentFile(), boot.getProperty("fdName") + ".lkt");
        final List<String[]> table = new ArrayList<String[]>();
        withFileLock(new File(bootFile.getParentFile(), boot.getProperty("fdName") + ".lck"), new Runnable() {
            public void run()
            {
                table.addAll(readLockTable(lockTable));
            }
        });
        List<String> rows = new ArrayList<String>();
        for (String[] row : table)
        {
            long key = Long.parseLong(row[0]);
            rows.add("0 " + row[2] + " " + row[1] + " " + row[3] + " 0 U " + (key == 0 ? "F " : "C ")
                    + boot.getProperty("fdNumber") + " " + (key & 0xFFFF) + " " + (key >> 16));
        }
        return rows;
    }

    /** Stand-in extra (for the cleanupfd tool): releases the locks of a transaction; false when it holds none. */
    public static boolean cleanupTransaction(File bootFile, long transaction)
    {
        String fdName = readBoot(bootFile).getProperty("fdName");
        return releaseLocks(new File(bootFile.getParentFile(), fdName + ".lck"),
                new File(bootFile.getParentFile(), fdName + ".lkt"), 3, Long.toString(transaction)) > 0;
    }

    // ---- transactions ----

    private Tx tx(Session session)
    {
        if (session == null || !session.isOpen())
            throw new ObjyRuntimeException("No transaction is in progress on this thread");
        Tx tx = txs.get(session);
        if (tx == null)
        {
            tx = new Tx();
            txs.put(session, tx);
        }
        return tx;
    }

    /** The transaction of a session that may write: one opened for read refuses updates. */
    private Tx writeTx(Session session)
    {
        Tx tx = tx(session);
        if (session.getOpenMode() == 1)
            throw new ObjyRuntimeException("The transaction is open for read only: it cannot be updated");
        return tx;
    }

    private void op(Op op)
    {
        writeTx(Session.getCurrent()).ops.add(op);
        op.apply(catalog);
    }

    synchronized void begin(Session session)
    {
        withFileLock(new Runnable() {
            public void run()
            {
                sync();
            }
        });
        txs.put(session, new Tx());
    }

    synchronized void commit(final Session session, final boolean keepOpen)
    {
        final Tx tx = txs.get(session);
        if (tx == null)
            return;
        if (session.getOpenMode() != 1)
            withFileLock(new Runnable() {
                public void run()
                {
                    sync();
                    write(tx);
                }
            });
        if (keepOpen)
        {
            txs.put(session, new Tx(tx.locks, tx.id));
        }
        else
        {
            txs.remove(session);
            release(tx);
        }
    }

    synchronized void abort(Session session)
    {
        Tx tx = txs.remove(session);
        if (tx == null)
            return;
        for (ooObj object : tx.created)
        {
            objects.remove(object.oid);
            object.dead = true;
        }
        for (ooObj object : tx.deleted)
        {
            if (disk.containsKey(object.oid))
            {
                object.dead = false;
                objects.put(object.oid, object);
            }
        }
        for (ooObj object : union(tx.touched, tx.deleted))
        {
            Rec rec = disk.get(object.oid);
            if (rec != null)
                load(object, rec.data);
        }
        rebuildCatalog();
        release(tx);
    }

    private void release(Tx tx)
    {
        if (!tx.locks.isEmpty())
            releaseLocks(lockFile, lockTable, 3, Long.toString(tx.id));
        notifyAll();
    }

    private void rebuildCatalog()
    {
        catalog = baseCatalog.copy();
        for (Tx other : txs.values())
            for (Op op : other.ops)
                op.apply(catalog);
    }

    /** Reads what other processes committed, refreshing the instances in place. */
    private void sync()
    {
        if (readGeneration() == generation && generation >= 0)
            return;
        Image image = readImage();
        Set<ooObj> busy = identitySet();
        for (Tx tx : txs.values())
        {
            busy.addAll(tx.created);
            busy.addAll(tx.touched);
            busy.addAll(tx.deleted);
        }
        for (Map.Entry<Long, Rec> e : disk.entrySet())
        {
            if (!image.recs.containsKey(e.getKey()))
            {
                ooObj gone = objects.get(e.getKey());
                if (gone != null && !busy.contains(gone))
                {
                    objects.remove(e.getKey());
                    gone.dead = true;
                }
            }
        }
        HashMap<Long, Rec> old = disk;
        disk = image.recs;
        generation = image.generation;
        baseCatalog = image.catalog;
        rebuildCatalog();
        List<ooObj> changed = new ArrayList<ooObj>();
        Set<Long> deleted = pendingDeletes();
        for (Map.Entry<Long, Rec> e : disk.entrySet())
        {
            if (deleted.contains(e.getKey()))
                continue;
            Rec before = old.get(e.getKey());
            ooObj object = objects.get(e.getKey());
            if (object != null && before != null && java.util.Arrays.equals(before.data, e.getValue().data))
                continue;
            if (object != null && busy.contains(object))
                continue;
            if (object == null)
                object = hollow(e.getKey(), e.getValue().cls);
            if (object != null)
                changed.add(object);
        }
        for (ooObj object : changed)
            load(object, disk.get(object.oid).data);
    }

    /** Creates the instances of records whose classes could not be loaded before (a class loader added later). */
    private void loadPending()
    {
        Set<Long> deleted = pendingDeletes();
        Set<String> missing = new HashSet<String>();
        List<ooObj> loaded = new ArrayList<ooObj>();
        for (Map.Entry<Long, Rec> e : disk.entrySet())
        {
            if (!objects.containsKey(e.getKey()) && !deleted.contains(e.getKey()) && !missing.contains(e.getValue().cls))
            {
                ooObj object = hollow(e.getKey(), e.getValue().cls);
                if (object != null)
                    loaded.add(object);
                else
                    missing.add(e.getValue().cls);
            }
        }
        for (ooObj object : loaded)
            load(object, disk.get(object.oid).data);
    }

    /** The ids deleted by transactions still open. */
    private Set<Long> pendingDeletes()
    {
        Set<Long> deleted = new HashSet<Long>();
        for (Tx tx : txs.values())
            for (ooObj object : tx.deleted)
                deleted.add(object.oid);
        return deleted;
    }

    private ooObj hollow(long id, String className)
    {
        try
        {
            Class<?> type = connection.loadClass(className);
            ooObj object = (ooObj) allocate(type);
            object.oid = id;
            object.fd = this;
            objects.put(id, object);
            return object;
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /** A new instance for a stored object: through the no-argument constructor, else without any. */
    private static Object allocate(Class<?> type)
    {
        try
        {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (Exception e)
        {
            // no usable constructor: make the instance without one
        }
        try
        {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
        }
        catch (Exception e)
        {
            throw new ObjyRuntimeException("Cannot make an instance of " + type.getName() + ": " + e);
        }
    }

    /** Writes the transaction's changes; the store stays as it was when this fails. */
    private void write(Tx tx)
    {
        String duplicate;
        try
        {
            duplicate = com.objy.db.internal.tools.Tool.duplicateInUniqueIndex(bootFile, union(tx.created, tx.touched));
        }
        catch (IOException e)
        {
            duplicate = "the index file cannot be read: " + e;
        }
        if (duplicate != null)
            throw new ObjyRuntimeException(duplicate);
        HashMap<Long, Rec> disk = new HashMap<Long, Rec>(this.disk);
        boolean changed = !tx.deleted.isEmpty() || !tx.ops.isEmpty();
        for (ooObj object : tx.deleted)
            disk.remove(object.oid);
        Set<ooObj> writeSet = union(tx.created, tx.touched);
        Set<ooObj> others = identitySet();
        for (Tx other : txs.values())
            if (other != tx)
                others.addAll(union(union(other.created, other.touched), other.deleted));
        for (ooObj object : objects.values())
            if (!others.contains(object))
                writeSet.add(object);
        List<ooObj> pending = new ArrayList<ooObj>(writeSet);
        for (int i = 0; i < pending.size(); i++)
        {
            ooObj object = pending.get(i);
            if (object.dead || object.oid == 0)
                continue;
            List<ooObj> reached = new ArrayList<ooObj>();
            byte[] data = serialize(object, reached, tx);
            Rec rec = disk.get(object.oid);
            if (rec == null || !java.util.Arrays.equals(rec.data, data))
            {
                disk.put(object.oid, new Rec(object.getClass().getName(), data));
                changed = true;
            }
            pending.addAll(reached);
        }
        Catalog next = tx.ops.isEmpty() ? baseCatalog : baseCatalog.copy();
        for (Op op : tx.ops)
            op.apply(next);
        if (changed)
        {
            Image image = new Image();
            image.generation = generation + 1;
            image.recs = disk;
            image.catalog = next;
            writeImage(image);
            generation = image.generation;
        }
        this.disk = disk;
        baseCatalog = next;
        tx.created.clear();
        tx.touched.clear();
        tx.deleted.clear();
        tx.ops.clear();
        rebuildCatalog();
    }

    /** Objects are told apart by identity: a persistent class's equals and hashCode may read its fields. */
    private static <T> Set<T> identitySet()
    {
        return Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
    }

    private static <T> Set<T> union(Set<T> a, Set<T> b)
    {
        Set<T> all = identitySet();
        all.addAll(a);
        all.addAll(b);
        return all;
    }

    // ---- records ----

    private byte[] serialize(final ooObj object, final List<ooObj> reached, final Tx tx)
    {
        try
        {
            TreeMap<String, Object> values = new TreeMap<String, Object>();
            for (Field f : fieldsOf(object.getClass()))
            {
                String key = f.getDeclaringClass().getName() + "." + f.getName();
                Object value = f.get(object);
                values.put(key, value == null && object.slots != null && object.slots.containsKey("#" + key)
                        ? object.slots.get("#" + key) : value);
            }
            if (object.slots != null)
                for (Map.Entry<String, Object> e : object.slots.entrySet())
                    if (!e.getKey().startsWith("#"))
                        values.put("@" + e.getKey(), e.getValue());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes) {
                {
                    enableReplaceObject(true);
                }

                @Override
                protected Object replaceObject(Object value)
                {
                    if (value instanceof ooObj && value != object)
                    {
                        ooObj ref = (ooObj) value;
                        if (ref.dead)
                            return new Token(0);
                        if (ref.oid == 0)
                        {
                            place(ref, containerIdOf(object.oid));
                            tx.created.add(ref);
                            reached.add(ref);
                        }
                        return new Token(ref.oid);
                    }
                    return value;
                }
            };
            out.writeObject(values);
            out.close();
            return bytes.toByteArray();
        }
        catch (Exception e)
        {
            throw new ObjyRuntimeException("Cannot store " + object.getClass().getName() + ": " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load(ooObj object, byte[] data)
    {
        try
        {
            Map<String, Object> values = (Map<String, Object>) input(new ByteArrayInputStream(data), true).readObject();
            object.slots = null;
            for (Field f : fieldsOf(object.getClass()))
            {
                String key = f.getDeclaringClass().getName() + "." + f.getName();
                if (!values.containsKey(key))
                    continue;
                Object value = values.get(key);
                if (value instanceof Token)
                {
                    // a reference to an object whose class cannot be loaded: kept to be written back
                    object.slots().put("#" + key, value);
                    value = null;
                }
                if (value == null ? !f.getType().isPrimitive() : wrap(f.getType()).isInstance(value))
                    f.set(object, value);
            }
            for (Map.Entry<String, Object> e : values.entrySet())
                if (e.getKey().startsWith("@"))
                    object.slots().put(e.getKey().substring(1), e.getValue());
            initViews(object);
            object.dead = false;
        }
        catch (Exception e)
        {
            throw new ObjyRuntimeException("Cannot read " + toOid(object.oid, 0).getString() + ": " + e);
        }
    }

    private static Class<?> wrap(Class<?> type)
    {
        if (!type.isPrimitive())
            return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == boolean.class) return Boolean.class;
        if (type == char.class) return Character.class;
        if (type == float.class) return Float.class;
        return Double.class;
    }

    private ObjectInputStream input(InputStream in, final boolean resolveTokens) throws IOException
    {
        return new ObjectInputStream(in) {
            {
                enableResolveObject(resolveTokens);
            }

            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                try
                {
                    return connection.loadClass(desc.getName());
                }
                catch (ClassNotFoundException e)
                {
                    return super.resolveClass(desc);
                }
            }

            @Override
            protected Object resolveObject(Object value)
            {
                return value instanceof Token ? resolve((Token) value) : value;
            }
        };
    }

    /** The object a stored reference names; the reference itself while its class cannot be loaded; null when it is gone. */
    private synchronized Object resolve(Token token)
    {
        ooObj found = objects.get(token.oid);
        Rec rec = disk.get(token.oid);
        if (found != null || rec == null || pendingDeletes().contains(token.oid))
            return found;
        found = hollow(token.oid, rec.cls);
        if (found == null)
            return token;
        load(found, rec.data);
        return found;
    }

    // ---- files ----

    private static final Object JVM_FILE_LOCK = new Object();
    /** Whether the thread in JVM_FILE_LOCK holds the file lock already: the lock is re-entrant. */
    private static boolean fileLockHeld;

    private void withFileLock(Runnable work)
    {
        withFileLock(lockFile, work);
    }

    private static void withFileLock(File lockFile, Runnable work)
    {
        synchronized (JVM_FILE_LOCK)
        {
            if (fileLockHeld)
            {
                work.run();
                return;
            }
            RandomAccessFile file = null;
            FileLock lock = null;
            try
            {
                file = new RandomAccessFile(lockFile, "rw");
                lock = file.getChannel().lock();
                fileLockHeld = true;
                work.run();
            }
            catch (IOException e)
            {
                throw new ObjyRuntimeException("Cannot lock " + lockFile + ": " + e);
            }
            finally
            {
                fileLockHeld = false;
                try
                {
                    if (lock != null)
                        lock.release();
                    if (file != null)
                        file.close();
                }
                catch (IOException e)
                {
                    // closing the lock file cannot lose data
                }
            }
        }
    }

    /** A number unique in the federation, for databases, containers and pages. */
    private long allocateNumber()
    {
        final long[] next = new long[1];
        withFileLock(new Runnable() {
            public void run()
            {
                File ids = new File(lockFile.getParentFile(), name + ".ids");
                Properties counter = new Properties();
                try
                {
                    if (ids.exists())
                    {
                        InputStream in = new FileInputStream(ids);
                        counter.load(in);
                        in.close();
                    }
                    next[0] = Long.parseLong(counter.getProperty("next", "2"));
                    if (next[0] > 0xFFFF)
                        throw new ObjyRuntimeException("The federation has no numbers left for databases, containers or pages");
                    counter.setProperty("next", Long.toString(next[0] + 1));
                    OutputStream out = new FileOutputStream(ids);
                    counter.store(out, null);
                    out.close();
                }
                catch (IOException e)
                {
                    throw new ObjyRuntimeException("Cannot allocate in " + ids + ": " + e);
                }
            }
        });
        return next[0];
    }

    /** The generation written at the head of the store file (0 for none). */
    private long readGeneration()
    {
        if (!dataFile.exists())
            return 0;
        try
        {
            java.io.DataInputStream in = new java.io.DataInputStream(new FileInputStream(dataFile));
            try
            {
                return in.readLong();
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new ObjyRuntimeException("Cannot read " + dataFile + ": " + e);
        }
    }

    private Image readImage()
    {
        if (!dataFile.exists())
            return new Image();
        try
        {
            InputStream file = new java.io.BufferedInputStream(new FileInputStream(dataFile));
            try
            {
                long head = new java.io.DataInputStream(file).readLong();
                Image image = (Image) input(file, false).readObject();
                image.generation = head;
                return image;
            }
            finally
            {
                file.close();
            }
        }
        catch (Exception e)
        {
            throw new ObjyRuntimeException("Cannot read " + dataFile + ": " + e);
        }
    }

    private void writeImage(Image image)
    {
        File temp = new File(dataFile.getPath() + ".tmp");
        try
        {
            OutputStream file = new java.io.BufferedOutputStream(new FileOutputStream(temp));
            new java.io.DataOutputStream(file).writeLong(image.generation);
            ObjectOutputStream out = new ObjectOutputStream(file);
            out.writeObject(image);
            out.close();
            if (!temp.renameTo(dataFile))
            {
                dataFile.delete();
                if (!temp.renameTo(dataFile))
                    throw new IOException("cannot rename " + temp);
            }
        }
        catch (IOException e)
        {
            throw new ObjyRuntimeException("Cannot write " + dataFile + ": " + e);
        }
    }

    static Properties readBoot(File bootFile)
    {
        Properties boot = new Properties();
        try
        {
            InputStream in = new FileInputStream(bootFile);
            boot.load(in);
            in.close();
        }
        catch (IOException e)
        {
            throw new com.objy.db.DatabaseNotFoundException("Cannot read the boot file " + bootFile + ": " + e);
        }
        return boot;
    }

    /** Stand-in extra (for the createfd tool): makes a new, empty federation's boot file. */
    public static void create(File bootFile, String fdName, long pageSize)
    {
        File dir = bootFile.getParentFile();
        Properties boot = new Properties();
        boot.setProperty("fdName", fdName);
        boot.setProperty("fdNumber", Long.toString(Math.abs((long) bootFile.getAbsolutePath().hashCode()) % 65000 + 1));
        boot.setProperty("pageSize", Long.toString(pageSize));
        boot.setProperty("lockServerHost", localHost());
        try
        {
            OutputStream out = new FileOutputStream(bootFile);
            boot.store(out, "federation boot file");
            out.close();
        }
        catch (IOException e)
        {
            throw new ObjyRuntimeException("Cannot write " + bootFile + ": " + e);
        }
        new File(dir, fdName + ".fdb").delete();
        new File(dir, fdName + ".ids").delete();
    }

    /** Stand-in extra (for the deletefd tool): removes a federation's files. */
    public static void remove(File bootFile)
    {
        Properties boot = readBoot(bootFile);
        File dir = bootFile.getParentFile();
        String fdName = boot.getProperty("fdName");
        for (String ext : new String[] { ".fdb", ".ids", ".lck", ".lkt", ".fdb.tmp" })
            new File(dir, fdName + ext).delete();
        bootFile.delete();
    }

    public static String localHost()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            return "localhost";
        }
    }

    File dataFile()
    {
        return dataFile;
    }

    // ---- stored shapes ----

    private static final class Tx
    {
        final Set<ooObj> created = identitySet();
        final Set<ooObj> touched = identitySet();
        final Set<ooObj> deleted = identitySet();
        final List<Op> ops = new ArrayList<Op>();
        final Set<Long> locks;
        /** Unique among the processes: the process id and a number. */
        final long id;

        Tx()
        {
            this(new HashSet<Long>(), Long.parseLong(PROCESS[0]) * 1000000 + TRANSACTIONS.incrementAndGet());
        }

        Tx(Set<Long> kept, long id)
        {
            locks = kept;
            this.id = id;
        }
    }

    private static final class Token implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final long oid;

        Token(long oid)
        {
            this.oid = oid;
        }
    }

    private static final class Rec implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final String cls;
        final byte[] data;

        Rec(String cls, byte[] data)
        {
            this.cls = cls;
            this.data = data;
        }
    }

    private static final class Image implements Serializable
    {
        private static final long serialVersionUID = 1L;
        long generation = 0;
        HashMap<Long, Rec> recs = new HashMap<Long, Rec>();
        Catalog catalog = new Catalog();
    }

    private static final class Db implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String name;
        HashMap<String, Long> names = new HashMap<String, Long>();
        TreeMap<Integer, String> containers = new TreeMap<Integer, String>();

        Integer containerNumber(String containerName)
        {
            for (Map.Entry<Integer, String> e : containers.entrySet())
                if (containerName.equals(e.getValue()))
                    return e.getKey();
            return null;
        }
    }

    private static final class Catalog implements Serializable
    {
        private static final long serialVersionUID = 1L;
        HashMap<String, Long> names = new HashMap<String, Long>();
        TreeMap<Integer, Db> dbs = new TreeMap<Integer, Db>();

        Integer dbNumber(String dbName)
        {
            for (Map.Entry<Integer, Db> e : dbs.entrySet())
                if (e.getValue().name.equals(dbName))
                    return e.getKey();
            return null;
        }

        Catalog copy()
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(this);
                out.close();
                return (Catalog) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            }
            catch (Exception e)
            {
                throw new ObjyRuntimeException(e.toString());
            }
        }
    }

    /** A change to the catalog, replayed on the disk's catalog at commit. */
    private static final class Op implements Serializable
    {
        private static final long serialVersionUID = 1L;
        static final int NEW_DB = 1, DELETE_DB = 2, NEW_CONTAINER = 3, NAME = 4;
        final int kind;
        final int db;
        final int oc;
        final String name;
        final long value;

        Op(int kind, int db, int oc, String name, long value)
        {
            this.kind = kind;
            this.db = db;
            this.oc = oc;
            this.name = name;
            this.value = value;
        }

        void apply(Catalog catalog)
        {
            switch (kind)
            {
            case NEW_DB:
                Db info = new Db();
                info.name = name;
                catalog.dbs.put(db, info);
                break;
            case DELETE_DB:
                catalog.dbs.remove(db);
                break;
            case NEW_CONTAINER:
                if (catalog.dbs.containsKey(db))
                    catalog.dbs.get(db).containers.put(oc, name);
                break;
            default:
                Map<String, Long> names = db < 0 ? catalog.names
                        : catalog.dbs.containsKey(db) ? catalog.dbs.get(db).names : null;
                if (names != null)
                    names.put(name, value);
            }
        }
    }
}
