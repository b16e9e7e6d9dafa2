package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.google.common.base.Objects;
import com.solnevia.Element;
import com.solnevia.InvalidOperationException;
import com.solnevia.impl.util.ConvertUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes","SameParameterValue","unused","UnnecessaryBoxing","UnnecessaryUnboxing"})
public class RepresentClass
{
	private Class<?> _targetClass;
	private String _primaryKey = null;
	private Object _primaryValue;
	private long _primaryId = 0;
	private Map<String, Object> _propertyMap = new HashMap<String, Object>();
	protected boolean _hasUpdate = false;
	protected boolean _nameVertex = false;
    
	private String _setOnCreateJsonProperties = null;
	private String _setOnUpdateJsonProperties = null;
	private String _addOnUpdateJsonProperties = null;

	private Element _element = null;
	
	private RepresentClass(Class<?> targetClass)
	{
        if (targetClass == null)
            throw new IllegalArgumentException(
            	"Unable to construct representation of an element with a 'null' class");
        
        _targetClass = targetClass;
	}
	
	/**
	 * Initializes the data necessary to perform the creation and updating of the vertex.
	 * 
	 * @param targetClass a Class from which this BaseVertex should be composed.
	 * @param persistentId a valid ID that should directly refer to a persistent vertex.
	 * @param primaryDimension the primary key, as defined or specified by the vertex class
	 * representative of a particular vertex.
	 * @param primaryValue an object representative of the primary value. If a primary dimension
	 * is not given then this can be null.
	 * @param element a transient element, or null.
	 * @param json the "create", "update" and "add to" JSON property strings, in that order.
	 */
	@SuppressWarnings("ConstantConditions")
	protected RepresentClass(Class<?> targetClass, long persistentId, String primaryDimension,
		Object primaryValue, Element element, String... json)
	{
		this(targetClass);
		
		// With no element, a positive id wins and any primary key is ignored; an id of zero or
		// less falls back to the primary key. With an element, key and value are kept without
		// validation.
		if (element == null)
		{
			if (persistentId > 0)
				_primaryId = persistentId;
			else if (primaryDimension != null)
			{
                // Type is not checked here; only null names or values and array fields are
                // rejected.
                valueValidation(primaryDimension, primaryValue, false);
				_primaryKey = primaryDimension;
				_primaryValue = primaryValue;
			}
		}
		else
		{
			_primaryKey = primaryDimension;
			_primaryValue = primaryValue;
			_element = element;
		}

        // Fewer than three JSON strings leaves all three null; entries past the third are ignored.
        if (json.length >= 3)
		{
			_setOnCreateJsonProperties = json[0];
			_setOnUpdateJsonProperties = json[1];
			_addOnUpdateJsonProperties = json[2];
			
			_hasUpdate = (_setOnUpdateJsonProperties != null || _addOnUpdateJsonProperties != null);
		}
	}

    /**
     * This method forms a map of property values for create purposes.
     * @param field the name of the private variable for the given property
     * @param val the value of the corresponding property
     * @return self
     */
    protected RepresentClass setValueOnCreate(String field, Object val)
	{
        if (hasPrimaryId())
            throw new InvalidOperationException(
            	"Cannot set properties on create for an existing element (given by a persistent identifier).");
        
        valueValidation(field, val, true);
        // A second create value for a field is rejected even when it equals the earlier one. So is
        // a create value for the primary key field.
        if (_propertyMap.containsKey("__$IG_SET_CREATE__" + field) 
        	|| (_primaryKey != null && _primaryKey.equals(field)))
		{
            Object previous = _propertyMap.containsKey("__$IG_SET_CREATE__" + field) 
				? _propertyMap.get("__$IG_SET_CREATE__" + field) : _primaryValue;
			
            throw new IllegalArgumentException("This value [" + val + 
				"] does not match the one previously given [" + previous + 
				"] for the same field [" + field + "].");
		}
		// The operation prefix lets create, update and add-to entries for one field live side by
		// side, e.g. "__$IG_SET_CREATE__age" and "__$IG_ADD_TO__age".
		_propertyMap.put("__$IG_SET_CREATE__" + field, val);
		return this;
	}

    // Repeating the same value for a field is accepted; only a different value throws. The stored
    // value is never null, since validation rejects null.
    private void validateDuplicateUpdateFields(String operation, String field, Object val)
	{
        if (_propertyMap.containsKey(operation + field) 
        	&& !_propertyMap.get(operation + field).equals(val))
            throw new IllegalArgumentException("This value [" + val + 
				"] does not match the one previously given [" + _propertyMap.get(operation + field) + 
				"] for the same field [" + field + "]");
    }
    
    /**
     * This method forms a map of property values for update purposes.
     * @param field the name of the private variable for the given property
     * @param val the value of the corresponding property
     * @return self
     */
    protected RepresentClass setValueOnUpdate(String field, Object val)
	{
        valueValidation(field, val, true); 
        validateDuplicateUpdateFields("__$IG_SET_UPDATE__", field, val);
        _propertyMap.put("__$IG_SET_UPDATE__" + field, val);
        _hasUpdate = true;
        return this;
	}
    
	/**
	 * This method forms a map of property values that will be added to
	 * some given property value during update purposes.
	 * @param val A Number object that will be added to the correct value.
	 * @return self
	 */
    protected RepresentClass addToValueOnUpdate(String field, Number val)
	{
        // Number values are not checked against the field's type.
        valueValidation(field, val, false);
        validateDuplicateUpdateFields("__$IG_ADD_TO__", field, val);
        _propertyMap.put("__$IG_ADD_TO__" + field, val);
        _hasUpdate = true;
        return this;
	}
	
    /**
     * Marks the vertex to be named once it has been created.
     * @return self
     */
    protected RepresentClass nameVertex()
    {
        // Naming applies only to a vertex without a persistent id.
        if (hasPrimaryId())
            throw new InvalidOperationException("The vertex with id [" + getPrimaryId() + 
            	"] cannot be named because that vertex already exists.");
        else
            _nameVertex = true;
        return this;
    }
    
    /** Getters */
    protected Class<?> getTargetClass() { return _targetClass; }
    /** Whether any update or add-to properties have been given. */
    protected boolean hasUpdate() { return _hasUpdate; }
    protected boolean shouldNameVertex() { return _nameVertex; }
    protected String getPrimaryKey() { return _primaryKey; }
    protected Object getPrimaryValue() { return _primaryValue; }
    protected long getPrimaryId() { return _primaryId; }
    protected boolean hasPrimaryId() { return _primaryId > 0; }
    protected Map<String, Object> getPropertyMap() { return _propertyMap; }
    protected String getJsonSetOnCreateProperties() { return _setOnCreateJsonProperties; }
    protected String getJsonSetOnUpdateProperties() { return _setOnUpdateJsonProperties; }
    protected String getJsonAddOnUpdateProperties() { return _addOnUpdateJsonProperties; }
    protected Element getElement() { return _element; }
    
    // Joins the create, update and add-to sections in that order with "__IG_SEPARATOR__". A
    // section formatted as null is dropped with no placeholder. With only update and add-to
    // present, the result is "U__IG_SEPARATOR__A" and holds two parts.
    protected String getFormattedJsonProperties()
    {
        StringBuffer combined = new StringBuffer();
        String tmpVals = TaskUtils.getJsonFormattedProperties(
        	_setOnCreateJsonProperties, _propertyMap, "__$IG_SET_CREATE__");
       
        if (tmpVals != null)
        	combined.append(tmpVals);
        
        tmpVals = TaskUtils.getJsonFormattedProperties(
        	_setOnUpdateJsonProperties, _propertyMap, "__$IG_SET_UPDATE__");
        
        if (tmpVals != null)
        {
	        if (combined.length() > 0)
	        	combined.append("__IG_SEPARATOR__" + tmpVals);
	        else
	        	combined.append(tmpVals);
	    }
        
        tmpVals = TaskUtils.getJsonFormattedProperties(
        	_addOnUpdateJsonProperties, _propertyMap, "__$IG_ADD_TO__");
        
        if (tmpVals != null)
        {
        	if (combined.length() > 0)
            	combined.append("__IG_SEPARATOR__" + tmpVals);
            else
            	combined.append(tmpVals);
        }
        
        return combined.toString();
    }
    
	void setJsonProperties(String jsonSetProperties, String jsonUpdateProperties, String jsonAddToProperties)
	{
		_setOnCreateJsonProperties = jsonSetProperties;
		_setOnUpdateJsonProperties = jsonUpdateProperties;
		_addOnUpdateJsonProperties = jsonAddToProperties;
	}
	
    // Empties only the pending values; keys, id, element and JSON strings stay.
    public void clear() { _propertyMap.clear(); }

    // Every setter is refused once a transient element is held. Array fields are rejected even
    // when type checking is off.
    protected void valueValidation(String field, Object val, boolean canCheckType)
    {
    	if (getElement() != null)
			throw new InvalidOperationException("The value for the field [" + field + 
				"] cannot be set when a transient element [" + getElement() + "] has already been given.");
    	
    	if (field == null) 
            throw new IllegalArgumentException("A 'null' field name is not allowed.");
        else if (val == null)
            throw new IllegalArgumentException("A 'null' field value is not allowed.");
        else if (canCheckType && !TaskUtils.isStringOrNumberType(val) && !(val instanceof Boolean))
            throw new IllegalArgumentException("The field value [" + val + 
            	"] must be of type String, Number, or Boolean.");
        
        Field f = TaskUtils.getFieldForName(_targetClass, field);
        if (f.getType().isArray())
			throw new IllegalArgumentException("This task cannot be processed with a property [" + 
				field + "] has an array type [" + f.getType().getName() + "].");
        else if (canCheckType && !ConvertUtil.isAssignableType(val.getClass(), f.getType()))
            throw new IllegalArgumentException("The given value [" + val + 
            	"] for the field [" + field + "] does not have the same type [" +
				val.getClass().getName() + "] as the field [" + f.getType().getName() + "]");
    }

	/**
	 * Copies the private members of a given vertex representation object
	 * to the calling vertex representation object.
	 * @param rc A vertex representation object.
	 */
	protected void copy(RepresentClass rc)
	{
		_targetClass = rc.getTargetClass();
		_primaryKey = rc.getPrimaryKey();
		_primaryValue = rc.getPrimaryValue();
		_primaryId = rc.getPrimaryId();
		_element = rc.getElement();
		// The map is shared, not copied, so clearing or adding through either object affects both.
		_propertyMap = rc.getPropertyMap();
		setJsonProperties( rc.getJsonSetOnCreateProperties(),  
			rc.getJsonSetOnUpdateProperties(), rc.getJsonAddOnUpdateProperties());
		_hasUpdate = rc.hasUpdate();
		_nameVertex = rc.shouldNameVertex();
	}
	
	// Matches, in order, on the same element instance, the same non-zero id, or the same class
	// with equal primary key and value. Different classes never match on key and value.
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof RepresentClass)
		{
			RepresentClass foreignRc = ((RepresentClass)o);
			if (getElement() != null && getElement() == foreignRc.getElement())
				return true;
			else if (getPrimaryId() != 0 && getPrimaryId() == foreignRc.getPrimaryId())
				return true;
			else if (getTargetClass().equals(foreignRc.getTargetClass()))
			{
				return getPrimaryKey() != null &&
						getPrimaryKey().equals(foreignRc.getPrimaryKey()) &&
							getPrimaryValue().equals(foreignRc.getPrimaryValue());
			}
		}
		return false;
	}
	    
    // Equality may rest on the element, the id, or the class with key and value, and these need
    // not agree, so every representation shares one hash code.
    @Override
    public int hashCode()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return Objects.toStringHelper(RepresentClass.class)
    		.add("TargetClass", _targetClass)
    		.add("Primary Key", _primaryKey)
    		.add("Primary Value", _primaryValue)
    		.add("Primary Id", _primaryId)
    		.add("Transient Element", _element)
    		.toString();
    }
}
