/*
 * Wraps one class name and one field as an automatic index stored across the graph database's
 * containers. addIndex registers the class on the current connection and creates a separate index
 * in each indexable container of the class's data group. drop removes those per-container indexes
 * and then the tracking record. get and getSingleResult turn a value into a field==value predicate
 * and pass it to query, which switches the current session to index use and returns an iterable
 * that lookup and count drain. listAllIndexes and checkAllIndexes scan the GraphIndexRecord
 * objects kept in the index management container, and sort orders persistent objects by one
 * attribute.
 */
package com.solnevia.indexing;

import com.solnevia.Element;
import com.solnevia.GraphRuntimeException;
import com.solnevia.impl.DataGroups;
import com.solnevia.impl.SolneVia;
import com.solnevia.indexing.impl.GraphIndexImpl;
import com.solnevia.indexing.impl.GraphIndexIterable;
import com.solnevia.indexing.impl.GraphIndexRecord;
import com.solnevia.indexing.impl.IndexAdmin;
import com.solnevia.indexing.impl.SessionIndexData;
import com.objy.as.app.Basic_Type;
import com.objy.as.app.Class_Object;
import com.objy.as.app.d_Attribute;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.as.app.d_Ref_Type;
import com.objy.as.app.d_Type;
import com.objy.as.app.ooBaseType;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GraphIndex<T extends Element> implements AutomaticIndex<T> {
    /**
     * Fully qualified class name, taken from Class.getName() or as passed; it is the name
     * registered on the connection, used for the group lookup and query iteration, and loaded by
     * getIndexClass.
     */
    private String indexedClassName;
    /**
     * Single indexed attribute; it forms the left side of every equality predicate built by get
     * and getSingleResult.
     */
    private String field;

    protected GraphIndex(Class<?> clazz, String field) {
        indexedClassName = clazz.getName();
        this.field = field;
    }

    /**
     * Stores the name as given, so getIndexClass only succeeds if it names a class loadable by
     * Class.forName.
     */
    protected GraphIndex(String className, String field) {
        this.indexedClassName = className;
        this.field = field;
    }

    /**
     * Performs the actual creation of the index.
     */
    protected void addIndex() {
        // Uses the connection current on this thread to register the class before its group is
        // resolved and containers are indexed.
        Connection connection = Connection.current();
        connection.registerClass(indexedClassName);

        // Determine the data group the indexed class belongs to
        String groupName = GraphIndexImpl.getGroupName(indexedClassName);

        // Add the index to every indexable container of that group
        List<ooContObj> objects = IndexAdmin.getIndexableContainersForGroup(groupName);
        
        // Each container gets its own index, built from class, field, group and that container;
        // with no indexable containers nothing is created.
        for ( ooContObj obj : objects ) {
            GraphIndexImpl.addIndex( indexedClassName, field, groupName, obj );
        }
    }

    /**
     * Copies hits in query order into a new list. maxResults 0 means no limit; with maxResults 3
     * the loop stops right after the third add. A negative value stops after the first item,
     * because size 1 is already >= it.
     */
    public List<T> lookup(PredicateQuery pq, int maxResults) throws IndexException {
        List<T> results = new ArrayList<T>();
        IndexIterable<T> resulterator = query(pq);
        int size = 0;
        for (T item : resulterator) {
            results.add(item);
            size++;
            if (maxResults != 0 && size >= maxResults) {
                break;
            }
        }
        return results;
    }

    /**
     * Reads only the first hit; later matches are neither read nor reported, and an empty result
     * gives null.
     */
    public T querySingleResult(PredicateQuery pq) throws IndexException {
        IndexIterable<T> resulterator = query(pq);
        Iterator<T> it = resulterator.iterator();
        return it.hasNext()?it.next():null;
    }

    public IndexIterable<T> query(PredicateQuery pq) throws IndexException {
        // Index use is switched on for the whole current session, not just this query, and that
        // session is handed to the iterable.
        Session session = Session.getCurrent();
        session.setUseIndex(true);
        return new GraphIndexIterable(indexedClassName, pq.getQueryString(), session);
    }

    /**
     * Retuns a list of all indexes that are available for a given database.
     *
     * @return A Set<String> containing the returned indexes.
     */
    public static Set<String> listAllIndexes() {
        // Each record becomes "className fieldName", the same format as getIndexName; the set
        // folds records that share class and field, for example in different groups, into one
        // entry.
        Iterator<ooObj> iter = GraphIndexImpl.getIndexManagmentContainer().scan(GraphIndexRecord.class.getName());
        Set<String> allIndexes = new HashSet<String>();

        while (iter.hasNext()) {
            GraphIndexRecord indexObj = (GraphIndexRecord) iter.next();
            allIndexes.add(indexObj.getClassName() + " " + indexObj.getFieldName());
        }
        return allIndexes;
    }

   /**
     * Checks the consistency of indexes and returns any broken indexes.
     * 
     * @return List<String> containing the broken indexes.
     */
    public List<String> checkAllIndexes() {
        Iterator<ooObj> iter = GraphIndexImpl.getIndexManagmentContainer().scan(GraphIndexRecord.class.getName());
        List<String> brokenIndexes = new ArrayList<String>();

        while (iter.hasNext()) {
            // Reset for each record: a single bad container marks the whole record broken.
            boolean indexForRecordIsConsistent = true;
            GraphIndexRecord indexObj = (GraphIndexRecord) iter.next();
            
            List<ooContObj> containers = IndexAdmin.getIndexableContainersForGroup(indexObj.getGroupName());
            for (ooContObj container : containers) {
                // The container-level name combines class, field, group and the container's OID
                // store string, so one logical index has a distinct name in every container.
                String containerIndexName = GraphIndexRecord.getIndexNameForContainer(indexObj.getClassName(), indexObj.getFieldName(), indexObj.getGroupName(), container.getOid().getStoreString());
                if (container.hasIndex(containerIndexName)) {
                    // An inconsistent container index is dropped at once, while a missing one is
                    // only noted; either case marks the record broken.
                    if (!container.indexConsistent(containerIndexName)) {
                        container.dropIndex(containerIndexName);
                        indexForRecordIsConsistent = false;
                    }
                } else {
                    indexForRecordIsConsistent = false;
                }
            }
            
            // Broken records are reported by index name and then deleted, so this check changes
            // the database and a later call no longer lists them; consistent container indexes of
            // a broken record are kept.
            if (!indexForRecordIsConsistent) {
                brokenIndexes.add(indexObj.getIndexName());
                indexObj.delete();
            }
        }
        return brokenIndexes;
    }

    /**
     * Leaves both fields null; only callable from inside this class.
     */
    private GraphIndex() {

    }

    /**
     * Simple utility method to sort a set of objects based on an attribute in arraylist format.
     * @param objList
     * @param orderByAttribute
     * @param ascending
     */
    public void sort(final List<Object> objList, final String orderByAttribute, final boolean ascending) {
        // Sorts objList in place; each element must be an ooObj, because every compare casts both
        // arguments before wrapping them in Class_Object.
        Collections.sort(objList, new Comparator<Object>() {
            d_Module dModule = d_Module.top_level();
            // Resolved on the first compare from the first object's schema type and reused for all
            // later pairs, so all objects are treated as having that attribute type.
            Class<?> attributeClass = null;
            
            public int compare(Object obj1, Object obj2) {
                Class_Object classObj1 = new Class_Object((ooObj) obj1);
                Class_Object classObj2 = new Class_Object((ooObj) obj2);

                if (attributeClass == null) {
                    d_Class classType = classObj1.type_of();
                    // resolve_attribute is tried first; when it returns null the own and inherited
                    // attributes are searched by exact name.
                    d_Attribute attr = classType.resolve_attribute(orderByAttribute);
                    
                    if (attr == null) {
                        Iterator<d_Attribute> itr = classType.attributes_plus_inherited();
                       
                        while (itr.hasNext()) {
                            attr = itr.next();
                            if (attr.name().equals(orderByAttribute)) {
                                attr.defined_in_class();
                                break;
                            }
                        }
                    }
                    // Maps the schema type to a Java class: string, five numeric base types, or a
                    // reference to oojDate. Any other basic type throws GraphRuntimeException; a
                    // reference to another class leaves attributeClass null, so every pair
                    // compares as 0 and the resolution runs again on each call.
                    d_Type attrType = attr.type_of();
                    if (attrType.is_string_type()) {
                        attributeClass = String.class;
                    } else if (attrType.is_basic_type()) {
                        Basic_Type basicType = (Basic_Type) attrType;
                        if (basicType.base_type() == ooBaseType.ooINT32) {
                            attributeClass = int.class;
                        } else if (basicType.base_type() == ooBaseType.ooINT64) {
                            attributeClass = long.class;
                        } else if (basicType.base_type() == ooBaseType.ooINT16) {
                            attributeClass = short.class;
                        } else if (basicType.base_type() == ooBaseType.ooFLOAT32) {
                            attributeClass = float.class;
                        } else if (basicType.base_type() == ooBaseType.ooFLOAT64) {
                            attributeClass = double.class;
                        } else {
                            throw new GraphRuntimeException("The field " + orderByAttribute + " is not supported for indexing");
                        }
                    } else if (attrType.is_ref_type()) {
                        d_Ref_Type refType = (d_Ref_Type) attrType;
                        // A reference counts as a date only when its referenced type number equals
                        // the shape number of the oojDate class resolved in the top-level module.
                        if (refType.referenced_type().type_number() == dModule.resolve_class("oojDate").shape_number()) {
                            attributeClass = Date.class;
                        }
                    }
                }    
                
                // Each branch reads the attribute from both objects and negates the result for
                // descending order; comparing 3 with 7 gives -1 ascending and 1 descending.
                if (attributeClass == String.class) {
                    String value1 = classObj1.nget_string(orderByAttribute).toString();
                    String value2 = classObj2.nget_string(orderByAttribute).toString();
                    if (ascending) {
                        return value1.compareTo(value2);
                    } else {
                        return -value1.compareTo(value2);
                    }
                } else if (attributeClass == int.class) {
                    // Compared with < and >, so the result is always -1, 0 or 1 and no subtraction
                    // can overflow.
                    int value1 = classObj1.nget_numeric(orderByAttribute).intValue();
                    int value2 = classObj2.nget_numeric(orderByAttribute).intValue();
                    int toReturn = 0;
                    if (value1 < value2 ) {
                        toReturn = -1;
                    } else if (value1 > value2) {
                        toReturn = 1;
                    }
                    if (ascending) {
                        return toReturn;
                    } else {
                        return -toReturn;
                    }                         
                }   else if (attributeClass == long.class) {
                    long value1 = classObj1.nget_numeric(orderByAttribute).longValue();
                    long value2 = classObj2.nget_numeric(orderByAttribute).longValue();
                    int toReturn = 0;
                    if (value1 < value2 ) {
                        toReturn = -1;
                    } else if (value1 > value2) {
                        toReturn = 1;
                    }
                    if (ascending) {
                        return toReturn;
                    } else {
                        return -toReturn;
                    }                         
                } else if (attributeClass == short.class) {
                    short value1 = classObj1.nget_numeric(orderByAttribute).shortValue();
                    short value2 = classObj2.nget_numeric(orderByAttribute).shortValue();
                    int toReturn = 0;
                    if (value1 < value2 ) {
                        toReturn = -1;
                    } else if (value1 > value2) {
                        toReturn = 1;
                    }
                    if (ascending) {
                        return toReturn;
                    } else {
                        return -toReturn;
                    }                         
                }else if (attributeClass == float.class) {
                    // When either value is NaN neither < nor > holds, so the pair compares as
                    // equal.
                    float value1 = classObj1.nget_numeric(orderByAttribute).floatValue();
                    float value2 = classObj2.nget_numeric(orderByAttribute).floatValue();
                    int toReturn = 0;
                    if (value1 < value2 ) {
                        toReturn = -1;
                    } else if (value1 > value2) {
                        toReturn = 1;
                    }
                    if (ascending) {
                        return toReturn;
                    } else {
                        return -toReturn;
                    }                         
                } else if (attributeClass == double.class) {
                    double value1 = classObj1.nget_numeric(orderByAttribute).doubleValue();
                    double value2 = classObj2.nget_numeric(orderByAttribute).doubleValue();
                    int toReturn = 0;
                    if (value1 < value2 ) {
                        toReturn = -1;
                    } else if (value1 > value2) {
                        toReturn = 1;
                    }
                    if (ascending) {
                        return toReturn;
                    } else {
                        return -toReturn;
                    }                         
                } else if (attributeClass == Date.class) {
                    // Just designed to work with com.objy.as.oojLibrary.oojDate
                    Date date1 = new Date(classObj1.nget_class_obj(orderByAttribute).get_numeric(1).longValue());
                    Date date2 = new Date(classObj2.nget_class_obj(orderByAttribute).get_numeric(1).longValue());

                    int toReturn = date1.compareTo(date2);
                    if (ascending) {
                        return toReturn;
                    } else {
                        return -toReturn;
                    } 
                }
                // Reached only when attributeClass stayed null.
                return 0;
            }
        }
        );
    }

    @Override
    public long count(Object value) throws IndexException {
        // Counts by walking every hit returned by get, so cost grows with the number of matches;
        // the int counter is widened to long on return.
        IndexIterable<T> iter = get(value);
        int i = 0;
        for (T element : iter) {
            i++;
        }
        return i;
    }

    @Override
    public IndexIterable<T> get(Object value) throws IndexException {
        StringBuilder query = new StringBuilder();
        // Builds field==value: strings are wrapped in double quotes, with their backslashes and
        // double quotes escaped, and other values use toString(), for example age==42 or name=="Ann".
        query.append(field).append("==");
        if (value instanceof String) {
            query.append("\"");
        }
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash just added to each quote, so a"b correctly becomes a\"b rather than a\\"b.
        query.append(value instanceof String ? ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") : value);
        if (value instanceof String) {
            query.append("\"");
        }

        return query(new PredicateQuery(query.toString()));
    }

    @Override
    public Class getIndexClass() throws ClassNotFoundException {
        // Throws ClassNotFoundException when the stored name is not loadable through
        // Class.forName.
        return Class.forName(this.indexedClassName);
    }

    @Override
    public String getIndexedClassName() {
        return this.indexedClassName;
    }

    @Override
    public String[] getIndexedFieldNames() {
        return new String[]{this.field};
    }

    @Override
    public String getIndexName() {
        // Same "className field" format as listAllIndexes produces, so names from both can be
        // matched.
        return getIndexedClassName() + " " + getIndexedFieldNames()[0];
    }

    @Override
    public T getSingleResult(Object value) throws IndexException {
        StringBuilder query = new StringBuilder();
        // Builds the same field==value predicate, with the same quoting and escaping, as get.
        query.append(field).append("==");
        if (value instanceof String) {
            query.append("\"");
        }
        query.append(value instanceof String ? ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") : value);
        if (value instanceof String) {
            query.append("\"");
        }
        return querySingleResult(new PredicateQuery(query.toString()));
    }

    @Override
    public void drop() throws IndexException {
        try {
            // The tracking record is looked up by a name generated from class, field and group
            // before any container index is dropped.
            String groupName = GraphIndexImpl.getGroupName(indexedClassName);
            GraphIndexRecord indexRecord = IndexAdmin.getGraphIndexTrackerByName(GraphIndexRecord.generateGraphRecordIndexName(indexedClassName, field, groupName));
            SessionIndexData indexData = SolneVia.getSessionData(Session.getCurrent()).getSessionIndexData();

            List<ooContObj> containers = null;

            // Containers come from the current session's index data; only the vertex and edge
            // groups are handled, and any other group raises IndexException before anything is
            // dropped.
            if (groupName.equals(DataGroups.VERTEX)) {
                containers = indexData.getIndexableVertexContainers();
            } else if (groupName.equals(DataGroups.EDGE)) {
                containers = indexData.getIndexableEdgeContainers();
            } else {
                throw new IndexException("Could not determine index group ");
            }

            // Container index names are rebuilt the same way as in checkAllIndexes, and the
            // tracking record is deleted only after the loop finishes without an exception.
            for (ooContObj container : containers) {
                container.dropIndex(GraphIndexRecord.getIndexNameForContainer(indexedClassName, field, groupName, container.getOid().getStoreString()));
            }
            indexRecord.delete();
        } catch (ObjyRuntimeException ex) {
            throw new IndexException(ex);
        }
    }
}
