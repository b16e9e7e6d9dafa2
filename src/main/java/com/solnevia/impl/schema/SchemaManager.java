/*
 * Maps the graph's Java classes to schema class names of the form namespace.SimpleName on a
 * connection, applies the core and pipelining schema definitions, and registers classes with the
 * connection. It also converts between Java class names and schema type ids and stores the schema
 * version in persistent configuration. Package-to-namespace conversion treats "com.solnevia" ↔
 * "solnevia" specially and otherwise swaps dots and underscores. After each schema transaction it
 * clears the per-federation cache held by SchemaUtilities, keyed by the session's FD number.
 */
package com.solnevia.impl.schema;

import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.ElementData;
import com.solnevia.SchemaException;
import com.solnevia.StorageException;
import com.solnevia.impl.IGConfiguration;
import com.solnevia.impl.IGLockObject;
import com.solnevia.impl.IGMap;
import com.solnevia.impl.IGNames;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityElement;
import com.solnevia.impl.ObjectivityTools;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.impl.PersistentConfiguration;
import com.solnevia.impl.TargetlessTaskVertexRoot;
import com.solnevia.impl.VersionManager;
import com.solnevia.impl.plugins.pbp.PBPSchemaDefinition;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentProfile;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentReport;
import com.solnevia.impl.statistics.PersistentStatistics;
import com.solnevia.indexing.impl.GenericComparator;
import com.solnevia.indexing.impl.GenericIndexRecord;
import com.solnevia.indexing.impl.IndexRecord;
import com.solnevia.indexing.impl.LuceneIndexRecord;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the class is used only through its static methods and constants.
 */
public class SchemaManager
{
    @SuppressWarnings("unused")
    private static Map<String,String> NAMESPACE_MAP = new HashMap<>();
    
    /**
     * getSchemaNamespaceFromClassName and getClassNamespaceFromSchemaNamespace special-case only
     * this exact package and schema namespace pair; every other package converts by swapping dots
     * and underscores.
     */
    public static final String PUBLIC_LANGUAGE_NAMESPACE = "com.solnevia";
    public static final String PUBLIC_SCHEMA_NAMESPACE = "solnevia";
    
    // must be a unique value that is not used for any persistable classes (Infinite Graph classes or user created classes) - DO NOT CHANGE
    // NOT PART OF THE PUBLIC API
    public final static String INDEXING_SCHEMA_NAMESPACE = "solnevia_indexing_impl";
    /**
     * These internal schema namespaces drop the leading "com" of their Java packages, unlike the
     * generic dot-to-underscore conversion used for class-name lookups.
     */
    public final static String INDEXING_LANGUAGE_NAMESPACE = "com.solnevia.indexing.impl";
    // NOT PART OF THE PUBLIC API
    public final static String INTERNAL_SCHEMA_NAMESPACE = "solnevia_impl";
    public final static String INTERNAL_LANGUAGE_NAMESPACE = "com.solnevia.impl";
    // NOT PART OF THE PUBLIC API
    public final static String PIPELINING_SCHEMA_NAMESPACE = "solnevia_impl_plugins_pbp_pipelining";
    public final static String PIPELINING_LANGUAGE_NAMESPACE = "com.solnevia.impl.plugins.pbp.pipelining";
    
    // NOT PART OF THE PUBLIC API
    public final static String STATISTICS_SCHEMA_NAMESPACE = "solnevia_impl_statistics";
    public final static String STATISTICS_LANGUAGE_NAMESPACE = "com.solnevia.impl.statistics";
    
    /**
     * Key under which setSchemaVersion stores the version string in PersistentConfiguration.
     */
    public static String SCHEMA_VERSION_NAME = "SolneVia.Schema.Version";
    /**
     * Read once, when the class is initialized, from VersionManager.getCurrent().
     */
    private static String SCHEMA_VERSION_VALUE = VersionManager.getCurrent().getVersionString();

    /**
     * Every step runs inside one try block, so any failure, including a class that cannot be
     * found, aborts an open session and is rethrown as StorageException.SCHEMA_ERROR.
     */
    public static void initializeGraphModelSchema(Connection conn, Session session, boolean applySchema) 
    {
        try {
            // TODO: add the ability for owners of derived classes & their subclasses to 
            //       control type id ranges if they need to (currently no API for this)
            
            // Set the base classes
            mapLanguageTypeToSchema(conn, BaseVertex.class, PUBLIC_SCHEMA_NAMESPACE);
            // All name mappings are set on the connection before the first session.begin() below.
            mapLanguageTypeToSchema(conn, BaseEdge.class, PUBLIC_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, ElementData.class, PUBLIC_SCHEMA_NAMESPACE);

            // NOT PART OF THE PUBLIC API
            mapLanguageTypeToSchema(conn, IndexRecord.class, INDEXING_SCHEMA_NAMESPACE);            
            // For example, LuceneIndexRecord is mapped to
            // "solnevia_indexing_impl.LuceneIndexRecord".
            mapLanguageTypeToSchema(conn, LuceneIndexRecord.class, INDEXING_SCHEMA_NAMESPACE);            
            mapLanguageTypeToSchema(conn, GenericIndexRecord.class, INDEXING_SCHEMA_NAMESPACE);            
            mapLanguageTypeToSchema(conn, GenericComparator.class, INDEXING_SCHEMA_NAMESPACE);
            
            // NOT PART OF THE PUBLIC API
            mapLanguageTypeToSchema(conn, PersistentStatistics.class, STATISTICS_SCHEMA_NAMESPACE);
            
            // NOT PART OF THE PUBLIC API
            mapLanguageTypeToSchema(conn, ObjectivityElement.class, INTERNAL_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, ObjectivityEdge.class, INTERNAL_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, ObjectivityVertex.class, INTERNAL_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, ObjectivityConnector.class, INTERNAL_SCHEMA_NAMESPACE);
            // Loaded by name through Class.forName; a ClassNotFoundException reaches the outer
            // catch and becomes SCHEMA_ERROR.
            mapLanguageTypeToSchema(conn, Class.forName("com.solnevia.impl.ConfigurationValue"), INTERNAL_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, IGConfiguration.class, INTERNAL_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, IGNames.class, INTERNAL_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, IGLockObject.class, INTERNAL_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, IGMap.class, INTERNAL_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, TargetlessTaskVertexRoot.class, INTERNAL_SCHEMA_NAMESPACE);
             
            // NOT PART OF THE PUBLIC API
            mapLanguageTypeToSchema(conn, PipelineAgentProfile.class, PIPELINING_SCHEMA_NAMESPACE);
            mapLanguageTypeToSchema(conn, PipelineAgentReport.class, PIPELINING_SCHEMA_NAMESPACE);
            
            // Both branches open a transaction to read the FD number and clear that FD's schema
            // cache after commit; only this branch applies schema definitions.
            if (applySchema) {
                session.begin();
                // The FD number is read inside the transaction and then used after the commit as
                // the cache key for SchemaUtilities.
                long fd_id = session.getFD().getNumber();                 

                // Core definitions are applied first, then the pipelining ones, in the same
                // transaction; if either throws, the catch aborts the still-open session, so
                // neither is committed.
                CoreSchemaDefinition csd = new CoreSchemaDefinition();
                csd.applySchema();

                PBPSchemaDefinition pipelineSchema = new PBPSchemaDefinition();
                pipelineSchema.applySchema();
                
                session.commit();
                // Clearing the cache after the commit makes
                // SchemaUtilities.getSchemaClassForTypeId resolve each type again and build a new
                // SchemaClass.
                SchemaUtilities.clearSchemaCache(fd_id);                
            }
            else {
                // Without applySchema, the transaction only provides the FD number, so cached
                // SchemaClass objects for this FD are still dropped.
                session.begin();
                long fd_id = session.getFD().getNumber();                 
                session.commit();
                SchemaUtilities.clearSchemaCache(fd_id);                
            }

            // Register these classes for event notification.
            // need to replace with reflection so these didn't need to be 
            // typed in directly?
            conn.registerClass("com.solnevia.impl.ObjectivityConnector");
            // Registration uses fully qualified Java names and happens after the schema
            // transaction. This list differs from the mapping list: the navigation and policies
            // classes are registered but not mapped here, and the index, statistics and some
            // internal classes are mapped but not registered.
            conn.registerClass("com.solnevia.impl.IGConfiguration");
            conn.registerClass("com.solnevia.impl.IGNames");
            conn.registerClass("com.solnevia.impl.IGLockObject");
            conn.registerClass("com.solnevia.impl.IGMap");
            conn.registerClass("com.solnevia.impl.ObjectivityElement");
            conn.registerClass("com.solnevia.impl.ObjectivityVertex");
            conn.registerClass("com.solnevia.impl.ObjectivityEdge");
            conn.registerClass("com.solnevia.BaseEdge");
            conn.registerClass("com.solnevia.BaseVertex");
            conn.registerClass("com.solnevia.ElementData");
            conn.registerClass("com.solnevia.navigation.impl.GraphViewOperationImpl");
            conn.registerClass("com.solnevia.navigation.impl.PersistentGraphView");
            conn.registerClass("com.solnevia.policies.impl.PersistentDataPolicy");
            conn.registerClass("com.solnevia.policies.impl.PersistentPolicyChain");
            conn.registerClass("com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentProfile");
            conn.registerClass("com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentReport");            
        } catch(Exception e) {
            if (session.isOpen()) {
                session.abort();
            }
            // The original exception is wrapped, so callers see only SCHEMA_ERROR.
            throw StorageException.SCHEMA_ERROR(e);
        }
    }


    /**
     * Example: BaseVertex with "solnevia" registers "com.solnevia.BaseVertex" as
     * "solnevia.BaseVertex". Only the simple name is used, so two classes with the same
     * simple name in one namespace would map to the same schema name.
     */
    static private void mapLanguageTypeToSchema(
            Connection conn,
            Class<?> languageType,
            String schemaNameSpace) 
    {
        // Builds the same string as getSchemaTypeFromClass.
        StringBuffer fullName = new StringBuffer();
        
        fullName.append(schemaNameSpace);
        fullName.append(".");
        fullName.append(languageType.getSimpleName());
        
        // Keys the mapping by the fully qualified Java name from getName().
        conn.setSchemaClassName(languageType.getName(), fullName.toString());
    }

    /**
     * Computes the schema name without touching a connection; isVertexType, isEdgeType and
     * SchemaUtilities' getVertexTypes and getEdgeTypes use it to name base classes.
     */
    public static String getSchemaTypeFromClass(Class<?> languageType, String schemaNameSpace)
    {
        StringBuffer fullName = new StringBuffer();
        
        fullName.append(schemaNameSpace);
        fullName.append(".");
        fullName.append(languageType.getSimpleName());
        return fullName.toString();
    }
  
    protected static void checkSchemaCompatibility(String schemaName) 
    {
    }

    /**
     * Runs the ooschemaupgrade tool through ObjectivityTools.executeCommand against the given
     * database, passing "quiet" and "notitle" with null values and "infile" set to ".\schema.txt".
     */
    public static void applySchemaThroughooSchemaUpgrade(String database) {
        HashMap<String, String> params = new HashMap<String, String>();
        
        params.put("quiet", null);
        params.put("notitle", null);
        params.put("infile", ".\\schema.txt");
        ObjectivityTools.executeCommand("ooschemaupgrade", params, database);
    }    
    
    /**
     * Unknown type ids give false rather than an exception; true when the class has
     * solnevia.BaseVertex as a base class.
     */
    public static boolean isVertexType(long typeId)
    {
        // resolve_class returns null for an unknown id, which the next check turns into false.
        d_Class clazz = d_Module.top_level().resolve_class(typeId);
        if (clazz==null) {
            return false;
        } else if (clazz.has_base_class(getSchemaTypeFromClass(BaseVertex.class, SchemaManager.PUBLIC_SCHEMA_NAMESPACE))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rules as isVertexType, tested against solnevia.BaseEdge.
     */
    public static boolean isEdgeType(long typeId)
    {
        d_Class clazz = d_Module.top_level().resolve_class(typeId);
        if (clazz==null) {
            return false;
        } else if (clazz.has_base_class(getSchemaTypeFromClass(BaseEdge.class, SchemaManager.PUBLIC_SCHEMA_NAMESPACE))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Example: "my.app.Person" resolves "Person" in schema namespace "my_app";
     * "com.solnevia.BaseVertex" resolves "BaseVertex" in "solnevia". An unresolved class
     * comes back null, so the resulting NullPointerException is reported as TYPE_NOT_FOUND.
     */
    public static long getTypeIdForClassName(String className)
    {
        // With no dot, lastIndexOf gives -1, so the whole string is the simple name and the
        // namespace below is null.
        String simpleName = className.substring(className.lastIndexOf('.')+1);
        String namespaceName = getSchemaNamespaceFromClassName(className);
        
        try {
        	// The namespace string comes from the generic conversion, so "com.solnevia.impl.IGMap"
        	// is looked up in "com_solnevia_impl".
        	d_Class clazz = d_Module.top_level().resolve_class(simpleName, 0, namespaceName);
        	// The shape number of the resolved class is the type id returned to callers.
        	return clazz.shape_number();
        } 
        catch (NullPointerException e) {
        	throw SchemaException.TYPE_NOT_FOUND(className);
        }
        catch (Exception e) {
        	throw SchemaException.TYPE_NOT_FOUND(className, e);
        }        
    }

    /**
     * Example: "my.app.Person" gives "my_app", "com.solnevia.BaseVertex" gives "solnevia", and a
     * name with no dot gives null.
     */
    private static String getSchemaNamespaceFromClassName(String className)
    {
        String result = null;
        
        int nameChange = className.lastIndexOf('.');      
        if (nameChange != -1) {
            String namespace = className.substring(0,nameChange);
            // Only an exact match is special-cased; "com.solnevia.impl" becomes
            // "com_solnevia_impl".
            if (namespace.equals(PUBLIC_LANGUAGE_NAMESPACE)) {
                result = PUBLIC_SCHEMA_NAMESPACE;
            } else {
                result = namespace.replace('.','_');
            }
        }
        return result;
    }
    
    /**
     * The reverse conversion. An underscore that was already in a package name does not survive a
     * round trip: "my_app" becomes schema "my_app", then comes back as "my.app".
     */
    private static String getClassNamespaceFromSchemaNamespace(String schemaNamespace)
    {
        String result = null;
        
        if (schemaNamespace.equals(PUBLIC_SCHEMA_NAMESPACE)) {
            result = PUBLIC_LANGUAGE_NAMESPACE;
        } else {
           result = schemaNamespace.replace('_','.');
        }
        return result;
    }    

    /**
     * Example: the type id of solnevia.BaseVertex returns "com.solnevia.BaseVertex". An unknown id
     * resolves to null, and the NullPointerException from clazz.name() is reported as
     * TYPE_NOT_FOUND(typeId).
     */
    public static String getClassNameForTypeId(long typeId)
    {
        try {
            d_Class clazz = d_Module.top_level().resolve_class(typeId);
            String className = clazz.name();
            String namespace = clazz.namespace_name();
            // A class with a null or empty schema namespace is returned by its bare name, with no
            // package.
            if (namespace==null || namespace.isEmpty()) {
                return className;
            } else {
                String classNamespace = getClassNamespaceFromSchemaNamespace(namespace);
                return classNamespace+"."+className;
            }
        } catch (NullPointerException e) {
            throw SchemaException.TYPE_NOT_FOUND(typeId);
        } catch (Exception e) {
            throw SchemaException.TYPE_NOT_FOUND(typeId,e);
        }
    }

    /**
     * Writes the current version string in its own transaction. Failures are wrapped as
     * SCHEMA_ERROR, and the finally block aborts the session if it is still open, such as when the
     * write throws before commit.
     */
    public static void setSchemaVersion(Session session) 
    {
        try {
            session.begin();
            PersistentConfiguration config = new PersistentConfiguration(session);
            // TODO: the schema version should probably be set by the InfinteGraph manager upon upgrade so this should be removed
            config.setConfigurationStringValue(SCHEMA_VERSION_NAME,SCHEMA_VERSION_VALUE);
            session.commit();
        }
        catch (Exception e) {
            throw StorageException.SCHEMA_ERROR(e);
        }
        finally {
            if (session.isOpen())
                session.abort();
        }
    }    
}
