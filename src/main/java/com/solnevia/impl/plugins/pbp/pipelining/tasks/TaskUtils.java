/*
 * Static helpers for pipelining tasks that build new ObjectivityElement instances from a
 * RepresentClass description and apply set and add instructions to existing ones. Instructions
 * travel either as prefix-tagged keys in a property map or as a prefix followed by compact JSON:
 * getJsonFormattedProperties builds those strings, and getJsonPropertiesWithPrefix with
 * getPropertyMapFromJson reads them back. Reflection-based setters and getters then write values
 * into fields, searching superclasses for them. A primary key/value pair is packed into one string
 * by encodePrimary, unpacked by decodePrimary, and turned into a query predicate by
 * getPredicateFromPrimaryPair.
 */
package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.solnevia.BaseVertex;
import com.solnevia.Element;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphRuntimeException;
import com.solnevia.impl.ObjectivityElement;
import com.solnevia.tasking.InvalidTaskException;
import com.solnevia.tasking.VertexRepresentation;
import com.objy.db.app.Connection;
import com.objy.pm.NonSessionConnection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

public abstract class TaskUtils {
    /**
     * Tags placed in front of a property key or a JSON string to mark whether it is set on create,
     * set on update or added to the current value; SEPARATOR splits an encoded primary key from
     * its value.
     */
    static final String SET_ON_CREATE_VALUE_PREFIX = "__$IG_SET_CREATE__";
    static final String SET_ON_UPDATE_VALUE_PREFIX = "__$IG_SET_UPDATE__";
    static final String ADD_TO_VALUE_PREFIX = "__$IG_ADD_TO__";
    static final String SEPARATOR = "__IG_SEPARATOR__";
    
    /**
     * Type tags appended after TYPE_PREFIX by encodePrimary so that decodePrimary can restore a
     * Long or Integer rather than a String.
     */
    private static final String STRING_ID = "STRING";
    private static final String LONG_ID = "LONG";
    private static final String INT_ID = "INT";
    private static final String TYPE_PREFIX = "__IG_TYPE__";
    
    private static final JSONParser JsonParser = new JSONParser(JSONParser.MODE_PERMISSIVE);
    /**
     * Strings stored inside instructions use maximum compression, while the profiling output from
     * getJsonStringForPropertyMap is left uncompressed for readability.
     */
    private static final JSONStyle DefaultProcessingCompression = JSONStyle.MAX_COMPRESS;
    private static final JSONStyle DefaultProfilingCompression = JSONStyle.NO_COMPRESS;
    
    /**
     * Resolves the class through NonSessionConnection.forName, and reports a missing class as an
     * InvalidTaskException instead of a checked exception.
     */
    static Class<?> getClass(String objectType) {
        Class<?> retval = null;
        try {
            retval = NonSessionConnection.forName(objectType);
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidTaskException(new GraphRuntimeException("Class [" + objectType + "] could not be resolved."
                    , cnfe));
        }
        return retval;
    }
    
    /**
     * Needs a no-argument constructor; any reflective failure is rethrown as an
     * InvalidTaskException that carries only the message text.
     */
    static <T> Object getInstance(Class<T> clazz) {
        Object retval = null;
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            retval = ctor.newInstance();
        } catch(Exception e) {
            throw new InvalidTaskException(new GraphRuntimeException(e.getMessage()));
        }
        
        return retval;
    }
    
    /**
     * Throws RuntimeException when no connection is current. The class is registered first, and
     * the public-class and public no-arg constructor checks run only when the target holds no
     * element yet, because createAndSetProperties will then have to instantiate the class.
     */
    public static void registerAndValidateClass(RepresentClass target, Class<?> targetClass) {
        String targetClassName = targetClass.getName();
        
        Connection connection = Connection.current();
        if(connection == null) throw new RuntimeException("Cannot create an instance while not in an active connection.");
        try {
            connection.registerClass(targetClassName);
        } catch(Exception e) {
            throw new IllegalArgumentException("Unable to construct representation of type [" + targetClassName + "]: "
                    + "Unable to register the class.", e);
        }
        
        if(target.getElement() == null) {
            if(!Modifier.isPublic(targetClass.getModifiers())) {
                throw new IllegalArgumentException("Unable to construct representation of type [" + targetClassName + "]: "
                        + "Cannot access the class without the modifier 'public'.");
            }
            
            try {
                // getConstructor finds public constructors only, so a class whose no-arg
                // constructor is non-public fails here.
                targetClass.getConstructor();
            } catch(Exception e) {
                throw new IllegalArgumentException("Unable to construct representation of type [" + targetClassName + "]: "
                        + "Unable to find default constructor for the class.", e);
            }
        }
    }
    
    static boolean isStringOrNumberType(Object value) {
        return value instanceof String || value instanceof Number;
    }
    
    /**
     * rootClass is kept only so that the error message names the class the search began from.
     */
    public static Field getFieldForName(Class<?> rootClass, String fieldName) {
        return getFieldForName(rootClass, rootClass, fieldName);
    }
    
    /**
     * Checks the fields declared on clazz, including private ones, and then climbs the superclass
     * chain; reaching Object without a match throws IllegalArgumentException.
     */
    private static Field getFieldForName(Class<?> rootClass, Class<?> clazz, String fieldName) {
        Field retval = null;
        try {
            retval = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException nsfe) {
            Class<?> superClass = clazz.getSuperclass();
            if(superClass == null) throw new IllegalArgumentException("Not able to identify the field with name [" + fieldName + "] in the class ["
                    + rootClass.getName() + "] or any superclass.", nsfe);
            retval = getFieldForName(rootClass, superClass, fieldName);
        } catch (SecurityException se) {
            throw new IllegalArgumentException("Not able to access the field with name [" + fieldName + "] in the class ["
                    + rootClass.getName() + "].", se);
        }
        return retval;
    }
    
    /**
     * Field.set widens boxed values but never narrows them, so a Long bound for an int field or a
     * Double bound for a float field is converted first. For example, 7L becomes 7 for an int
     * field; values outside the int range are truncated by intValue.
     */
    private static void setPropertyUsingInflection(ObjectivityElement element, String propertyName, Object propertyValue) {
        try {
            Field field = getFieldForName(element.getClass(), propertyName);
            field.setAccessible(true);
            Class<?> fType = field.getType();
            if(fType.equals(Integer.TYPE) || fType.equals(Integer.class)) {
                if(propertyValue instanceof Long) propertyValue = ((Long)propertyValue).intValue();
            } else if(fType.equals(Float.TYPE) || fType.equals(Float.class)) {
                if(propertyValue instanceof Double) propertyValue = ((Double)propertyValue).floatValue();
            }
            field.set(element, propertyValue);
            // Flags the element as changed once the field has been written; the field's
            // accessibility is reset afterwards.
            element.markModified();
            field.setAccessible(false);
        } catch(Exception e) {
            throw new InvalidTaskException("Exception thrown while setting the value [" + propertyValue + "] on the property [" + propertyName + "].", e);
        }
    }
    
    protected static Object getPropertyUsingInflection(ObjectivityElement element, String propertyName) {
        Object retval = null;
        // The element is fetched before the read so that the field holds its stored state.
        element.fetch();
        try {
            Field field = getFieldForName(element.getClass(), propertyName);
            field.setAccessible(true);
            retval = field.get(element);
            field.setAccessible(false);
        } catch(Exception e) {
            throw new InvalidTaskException("Exception thrown while getting property [" + propertyName + "].", e);
        }
        return retval;
    }
    
    public static String getJsonStringForPropertyMap(Map<String,Object> propertyMap) {
        JSONObject json = new JSONObject(propertyMap);
        return json.toJSONString(DefaultProfilingCompression);
    }
    
    /**
     * Returns the rest of the first instruction that starts with the prefix, for example the JSON
     * after SET_ON_CREATE_VALUE_PREFIX, or null when no instruction matches.
     */
    static String getJsonPropertiesWithPrefix(String[] createInstructions, String prefixString) {
        String createPropertiesAry = null;
        
        for(String createInst : createInstructions) {
            if(createInst.startsWith(prefixString)) {
                createPropertiesAry = createInst.substring(prefixString.length());
                break;
            }
        }
        
        return createPropertiesAry;
    }
    
    static Map<String,Object> getCreatePropertyMapFromJsonArray(String[] createInstructions) {
        
        // A missing instruction yields null here, which getPropertyMapFromJson turns into an empty
        // map.
        return getPropertyMapFromJson(getJsonPropertiesWithPrefix(createInstructions, SET_ON_CREATE_VALUE_PREFIX));
    }
    
    public static boolean targetHasUpdate(RepresentClass representClass) {
        return representClass.hasUpdate();
    }
    
    public static boolean targetHasPrimaryId(RepresentClass representClass) {
        return representClass.hasPrimaryId();
    }
    
    static Map<String,Object> getUpdatePropertyMapFromJsonArray(String[] createInstructions) {
        
        return getPropertyMapFromJson(getJsonPropertiesWithPrefix(createInstructions, SET_ON_UPDATE_VALUE_PREFIX));
    }
    
    static Map<String,Object> getAddPropertyMapFromJsonArray(String[] createInstructions) {
        return getPropertyMapFromJson(getJsonPropertiesWithPrefix(createInstructions, ADD_TO_VALUE_PREFIX));
    }
    
    /**
     * Null or empty input gives a new empty HashMap. Any other text must parse to a JSON object,
     * since the result is cast to JSONObject.
     */
    public static Map<String,Object> getPropertyMapFromJson(String jsonProperties) {
        Map<String,Object> propertyMap;
        try {
            if(!Strings.isNullOrEmpty(jsonProperties)) {
                propertyMap = (JSONObject)JsonParser.parse(jsonProperties);
            } else {
                propertyMap = Maps.newHashMap();
            }
        } catch (ParseException pe) {
            throw new InvalidTaskException("Exception thrown while parsing property value map.", pe);
        }
        return propertyMap;
    }
    
    /**
     * primary is in encodePrimary form. It is decoded and set before the create properties, so a
     * create property for the same field overrides it.
     */
    static void setPropertiesOnCreate(ObjectivityElement element, String primary, Map<String, Object> createPropertyMap) {
        if(primary != null) {
            Object[] primaryPair = decodePrimary(primary);
            setPropertyUsingInflection(element, (String)primaryPair[0], primaryPair[1]);
        }
        
        for(String key : createPropertyMap.keySet())
            setPropertyUsingInflection(element, key, createPropertyMap.get(key));
    }
    
    /**
     * Absolute updates run before the additions, so an add instruction applies to the value that
     * was just set.
     */
    public static void setPropertiesOnUpdate(ObjectivityElement element, Map<String, Object> updatePropertyMap, Map<String,Object> addPropertyMap) {
        for(String key : updatePropertyMap.keySet())
            setPropertyUsingInflection(element, key, updatePropertyMap.get(key));
        if(addPropertyMap != null) {
            for(String key : addPropertyMap.keySet()) {
                Number value = (Number) addPropertyMap.get(key);
                Number currentValue = (Number) getPropertyUsingInflection(element, key);
                // The sum is rounded to an Integer, for example 5 plus 2.6 gives 7.6 and then 8;
                // the field must accept an int, and its current value must be a non-null Number.
                Integer newValue = (int)Math.round(currentValue.doubleValue() + value.doubleValue());
                setPropertyUsingInflection(element, key, newValue);
            }
        }
    }
    
    /**
     * For example, key "id" with 42L gives "id", SEPARATOR, "42", TYPE_PREFIX, "LONG". Any value
     * that is neither Long nor Integer is written through toString and tagged STRING.
     */
    static String encodePrimary(String primaryKey, Object primary) {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(primaryKey);
        buffer.append(SEPARATOR);
        buffer.append(primary);
        buffer.append(TYPE_PREFIX);
        
        if(primary instanceof Long) buffer.append(LONG_ID);
        else if(primary instanceof Integer) buffer.append(INT_ID);
        else buffer.append(STRING_ID);
        
        return buffer.toString();
    }
    
    /**
     * Splits at the first SEPARATOR and then at the first TYPE_PREFIX, so keys must not contain
     * SEPARATOR and values must not contain TYPE_PREFIX. A missing marker makes indexOf return -1,
     * and the resulting substring failure is wrapped in InvalidTaskException.
     */
    static Object[] decodePrimary(String primary) {
        if(primary == null) return null;
        
        String primaryKey = null;
        String primaryValue = null;
        String primaryType = null;
        try {
            int index = primary.indexOf(SEPARATOR);
            primaryKey = primary.substring(0, index);
            primary = primary.substring(index+SEPARATOR.length());
            index = primary.indexOf(TYPE_PREFIX);
            primaryValue = primary.substring(0, index);
            primaryType = primary.substring(index + TYPE_PREFIX.length());
            
            Object primaryVal;
            if(primaryType.equals(LONG_ID))
                primaryVal = Long.parseLong(primaryValue);
            else if(primaryType.equals(INT_ID)) primaryVal = Integer.parseInt(primaryValue);
            else primaryVal = primaryValue;
            
            Object[] primaryAry = new Object[2];
            primaryAry[0] = primaryKey;
            primaryAry[1] = primaryVal;
            return primaryAry;
        } catch(Exception e) {
            throw new InvalidTaskException("Exception thrown while parsing primary value pair ["
                    + primaryKey + "," + primaryValue + "] where field value is of type ["
                    + primaryType + "].", e);
        }
    }
    
    public static String getPredicateFromPrimaryPair(Object[] primaryInstruction) {
        String predicate = null;
        if(primaryInstruction != null) {
            Object value = primaryInstruction[1];
            if(value instanceof String) {
                // Backslashes are escaped before quotes so that the escapes added for quotes are
                // not doubled. For example, ["name","O'Brien"] gives name=='O\'Brien', while
                // ["id",42L] gives id==42. A null pair gives a null predicate.
                predicate = primaryInstruction[0] + "=='" + ((String)value).replace("\\", "\\\\").replace("'", "\\'") + "'";
            } else {
                predicate = primaryInstruction[0] + "==" + value;
            }
        }
        return predicate;
    }
    
    /**
     * oldJsonProperties is raw JSON without a prefix. From propertyMap, only keys that start with
     * prefixForProperties are merged, with the prefix removed. For example,
     * {"__$IG_SET_CREATE__age":3} with no old JSON gives "__$IG_SET_CREATE__" followed by
     * {"age":3}.
     */
    public static String getJsonFormattedProperties(String oldJsonProperties, Map<String, Object> propertyMap, String prefixForProperties) {
        try {
            if(propertyMap.size() > 0) {
                JSONObject existing = new JSONObject();
                if(oldJsonProperties != null) existing.putAll((JSONObject)JsonParser.parse(oldJsonProperties));
                
                for(String key : propertyMap.keySet()) {
                    if(key.startsWith(prefixForProperties)) {
                        String suffixKey = key.substring(prefixForProperties.length());
                        // A key that already exists in the old JSON is rejected rather than
                        // overwritten.
                        if(existing.containsKey(suffixKey)) {
                            throw new InvalidTaskException("Duplicate properties being set for key [" + suffixKey + "].");
                        } else {
                            existing.put(key.substring(prefixForProperties.length()), propertyMap.get(key));
                        }
                    }
                }
                
                // Null is returned when neither the old JSON nor the matching keys supplied
                // anything.
                if(existing.size() > 0) {
                    String jsonText = prefixForProperties + existing.toJSONString(DefaultProcessingCompression);
                    return jsonText;
                }
                return null;
            } else {
                // With an empty map, the old JSON is only re-prefixed, or null is returned when
                // there is none.
                if(oldJsonProperties == null) return null;
                return prefixForProperties + oldJsonProperties;
            }
        } catch(ParseException pe) {
            throw new InvalidTaskException("Exception thrown while parsing property value map.", pe);
        }
    }
    
    public static long getPrimaryId(RepresentClass representClass) {
        return representClass.getPrimaryId();
    }
    
    /**
     * Gathers the update values from prefixed keys first and then from the JSON string; the JSON
     * values win on a shared key because putAll runs last.
     */
    public static Map<String,Object> getUpdateProperties(RepresentClass representClass) {
        Map<String,Object> statefulValues = new HashMap<>();
        
        Map<String,Object> storedValues = representClass.getPropertyMap();
        for(String key : storedValues.keySet()) {
            if(key.startsWith(SET_ON_UPDATE_VALUE_PREFIX)) {
                statefulValues.put(key.substring(SET_ON_UPDATE_VALUE_PREFIX.length()), storedValues.get(key));
            }
        }
        
        String jsonProperties = representClass.getJsonSetOnUpdateProperties();
        if(jsonProperties != null) statefulValues.putAll(getPropertyMapFromJson(jsonProperties));
        
        return statefulValues;
    }
    
    /**
     * Collects the add instructions the same way as getUpdateProperties, with the JSON values
     * overriding prefixed keys that share a name.
     */
    public static Map<String,Object> getRelativeProperties(RepresentClass representClass) {
        Map<String,Object> statefulValues = new HashMap<>();
        
        Map<String,Object> storedValues = representClass.getPropertyMap();
        for(String key : storedValues.keySet()) {
            if(key.startsWith(ADD_TO_VALUE_PREFIX)) {
                statefulValues.put(key.substring(ADD_TO_VALUE_PREFIX.length()), storedValues.get(key));
            }
        }
        
        String jsonProperties = representClass.getJsonAddOnUpdateProperties();
        if(jsonProperties != null) statefulValues.putAll(getPropertyMapFromJson(jsonProperties));
        
        return statefulValues;
    }
    
    public static Object[] getPrimaryPair(RepresentClass representClass) {
        Object[] primary = new Object[2];
        primary[0] = representClass.getPrimaryKey();
        primary[1] = representClass.getPrimaryValue();
        return primary;
    }
    
    public static Class<?> getClass(RepresentClass representClass) {
        return representClass.getTargetClass();
    }
    
    /**
     * Fields are set in this order: primary key, prefixed create keys, then JSON create
     * properties, so a later source overrides an earlier one for the same field. A failure inside
     * getInstance happens before the try block, so representClass is not cleared in that case.
     */
    public static Element createAndSetProperties(RepresentClass representClass) {
        ObjectivityElement targetElement = (ObjectivityElement) getInstance(representClass.getTargetClass());
        try {
            String primaryKey = representClass.getPrimaryKey();
            if(primaryKey != null)
                setPropertyUsingInflection(targetElement, primaryKey, representClass.getPrimaryValue());
            
            Map<String, Object> storedValues = representClass.getPropertyMap();
            for(String key : storedValues.keySet()) {
                if(key.startsWith(SET_ON_CREATE_VALUE_PREFIX))
                    setPropertyUsingInflection(targetElement, key.substring(SET_ON_CREATE_VALUE_PREFIX.length()), storedValues.get(key));
            }
            
            String jsonProperties = representClass.getJsonSetOnCreateProperties();
            if(jsonProperties != null) {
                Map<String,Object> jsonPropertyMap = getPropertyMapFromJson(jsonProperties);
                for(String key : jsonPropertyMap.keySet())
                    setPropertyUsingInflection(targetElement, key, jsonPropertyMap.get(key));
            }
        } finally {
            // Clears representClass even when setting a property fails, so it must not be reused
            // after this call.
            representClass.clear();
        }
        
        return targetElement;
    }
    
    public static void nameTargetVertexIfRequired(GraphDatabase db, VertexRepresentation target, BaseVertex vertex) {
        if(target.shouldNameVertex()) {
            // The vertex is named with the string form of the primary value, so 42L becomes "42".
            db.nameVertex(String.valueOf(target.getPrimaryValue()), vertex);
        }
    }
    
    public static void copyInto(RepresentClass source, RepresentClass target) {
        // Data flows from source to target through source.copy.
        source.copy(target);
    }
    
    public static Element getTransientTarget(RepresentClass representClass) {
        return representClass.getElement();
    }
}
