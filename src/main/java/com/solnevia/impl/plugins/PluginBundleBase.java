/*
 * Abstract base for plugin bundles that turns candidate classes into components and exposes each
 * component class's annotated fields as named parameters. parseClass filters a class by its
 * interfaces or superclass, builds an instance and passes it to addComponentToBundle.
 * addParameters records the fields chosen by parseFieldsForAnnotations in parameterMap.
 * setFieldValue and getFieldValue then accept only names recorded there, reading and writing
 * public fields on the object that getClassObject returns. isValid combines the subclass checks
 * isActive and isReqdFull.
 */
package com.solnevia.impl.plugins;

import com.solnevia.GraphDatabase;
import com.solnevia.plugins.PluginBundle;
import com.solnevia.plugins.PluginContext;
import com.solnevia.plugins.PluginException;
import com.solnevia.plugins.types.Plugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PluginBundleBase implements PluginBundle {

	/**
	 * Keyed by component class, each inner map goes from field name to the last value set, kept in
	 * the order of the field list. A field counts as configurable only while its name is a key
	 * here.
	 */
	protected Map<Class<?>, Map<String, Object>> parameterMap = null;

	private PluginContext pc;

	protected static Logger log = LoggerFactory.getLogger(PluginBundleBase.class);
	/*
	 * Static string constants identifying plugin files.
	 */
	public static final String PLUGIN_EXTENSION= "jar";

	public static final String CLASS_EXTENSION = "class";
	
	/**
	 * Placed between plugin name and timestamp when PluginFile renames a loaded jar. Its length of
	 * 10 is what PluginFile.init skips.
	 */
	public static final String PLUGIN_NAME_SEPARATOR = ".isLoaded_";
	
	public PluginBundleBase() {
		this.parameterMap = new HashMap<Class<?>, Map<String, Object>>();
	}
	
	/**
	 * The initial values are read from the object getClassObject returns, so the map starts with
	 * the fields' current defaults. Any earlier map for the same class is replaced.
	 */
	protected void addParameters(Class<?> bundleClass, List<Field> annotationFields) throws Exception {
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();

		for (int i=0; i<annotationFields.size(); i++) {
			Field field1 = annotationFields.get(i);
			parameters.put(field1.getName(), field1.get(getClassObject(bundleClass)));
		}
		this.parameterMap.put(bundleClass, parameters);
	}

	/**
	 * Replaces any earlier context. getPluginContext returns null until this has been called.
	 */
	protected void setGraphDatabase(GraphDatabase database) {
		this.pc = (new PluginContextImpl(database));
	}
	
	protected PluginContext getPluginContext() {
		return this.pc;
	}

	/**
	 * This method is called to obtain the object that will hold the field values for a class.
	 * @throws Exception
	 */
	protected abstract Object getClassObject(Class<?> bundleClass) throws Exception;
	
	protected final Object[] parseClass(final Class<?> c) throws Exception {

		if (c == null) {
			return null;
		}
		
		if (!c.isInterface() && (c.getConstructors() != null)) {
			log.debug("Parsing class {}.", c.getName());
			// A class with any interfaces is judged only by them. For example, a class
			// implementing only an unapproved interface is rejected even if its superclass would
			// be approved. Only classes with no interfaces reach the superclass check.
			if (c.getInterfaces().length > 0) {
				if (isApprovedInterface(c.getInterfaces())) {
					Object component = null;
					try {
						component = constructInstance(c);
					} catch (Exception constructorMissing) {
						throw PluginException.NO_CONSTRUCTOR_EXCEPTION(constructorMissing);
					}
					return addComponentToBundle(c, component);
				}
			} else if (isApprovedSuperClass(c.getSuperclass())) {
				Object component = null;
				try {
					component = constructInstance(c);
				} catch (Exception constructorMissing) {
					throw PluginException.NO_CONSTRUCTOR_EXCEPTION(constructorMissing);
				}
				return addComponentToBundle(c, component);
			}
		}
		log.debug("Class {} is not recognized as a component class of this plugin type.", c.getName());
		return null;
	}


	/**
	 * Needs a public no-argument constructor. Otherwise getConstructor throws, and parseClass
	 * reports that as NO_CONSTRUCTOR_EXCEPTION.
	 */
	protected Object constructInstance(Class<?> c) throws Exception {
		return c.getConstructor().newInstance();
	}

	protected abstract boolean isApprovedInterface(Class<?>[] interfaces);

	protected abstract boolean isApprovedSuperClass(Class<?> interfaces);

	protected abstract Object[] addComponentToBundle(Class<?> c, Object component) throws Exception;
	
	
	/**
	 * Empties each class's parameter map but keeps the class keys, so getFieldValue reports every
	 * field as not configurable until addParameters runs again.
	 */
	protected void resetAll() throws Exception {
		clearMap();
		reset();
	}
	
	public abstract boolean isActive();

	protected abstract boolean isReqdFull() throws Exception;

	public abstract Plugin getPlugin();
	/* (non-Javadoc)
	 * @see com.solnevia.plugins.PluginBundle#setFieldValue(java.lang.Class, java.lang.String, java.lang.Object)
	 */
	@Override
	public void setFieldValue(Class<?> bundleClass, String name, Object value)
			throws PluginException {
		log.debug("Setting value {} for field {}" , value, name);
		try {
			if (bundleClass == null) {
				throw new PluginException("Component class must be non-null.");
			}
			Object target = getClassObject(bundleClass);
			// getField sees only public fields, inherited ones included. An unknown name makes it
			// throw NoSuchFieldException, which the catch below wraps in a PluginException.
			Field field = target.getClass().getField(name);
			if (field == null) {
				throw PluginException.FIELD_NOT_FOUND(name);
			}
			Map<String, Object> parameters = this.parameterMap.get(bundleClass);
			if (parameters == null) {
				throw PluginException.COMPONENT_CLASS_NOT_FOUND(bundleClass.getName());
			}
			if (!parameters.containsKey(name)) {
				throw new PluginException("Field " + name + " is not a configurable parameter.");
			}
			Class<?> fieldType = field.getType();
			
			// A null value leaves the field untouched but is still recorded in the parameter map.
			if (value != null) {
				if (!fieldType.isArray()) {
					field.set(target, value);
				} else {
					// Copies element by element and skips null elements, so those slots keep their
					// old contents. For example, an existing {1,2,3} set from {9,null,7} becomes
					// {9,2,7}. If the lengths differ, a new array is made first, and skipped slots
					// hold the component type's default.
					int len = Array.getLength(value);
					Object targetArray = field.get(target);
					if (targetArray != null) {
						if (len != Array.getLength(targetArray)) {
							targetArray = Array.newInstance(fieldType.getComponentType(), len);
						}
						for (int index =0; index< len; index++) {
							Object fromValue = Array.get(value, index);
							if (fromValue != null) {
								Array.set(targetArray, index, fromValue);
							}
						}
					} else {
						targetArray = Array.newInstance(fieldType.getComponentType(), Array.getLength(value));
						for (int index =0; index< len; index++) {
							Object fromValue = Array.get(value, index);
							if (fromValue != null) {
								Array.set(targetArray, index, fromValue);
							}
						}
					}
					field.set(target, targetArray);
				}
			}
			// Kept only once the field took the value, so reset() never applies a refused one.
			parameters.put(name, value);
		} catch (Exception e) {
			// Reflection failures such as a type mismatch in field.set become a PluginException
			// carrying the cause. PluginExceptions pass through unchanged.
			if (e instanceof PluginException) {
				throw (PluginException) e;
			} else {
				throw (new PluginException(e));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.solnevia.plugins.PluginBundle#getFieldValue(java.lang.Class, java.lang.String)
	 */
	@Override
	public Object getFieldValue(Class<?> bundleClass, String name)
			throws PluginException {
		log.debug("Getting value for field {}" , name);
		try {
			if (bundleClass == null) {
				throw new PluginException("Component class must be non-null.");
			}
			Object target = getClassObject(bundleClass);
			Field field = target.getClass().getField(name);
			if (field == null) throw PluginException.FIELD_NOT_FOUND(name);
			Map<String, Object> parameters = this.parameterMap.get(bundleClass);
			if (parameters == null) {
				throw PluginException.COMPONENT_CLASS_NOT_FOUND(bundleClass.getName());
			}
			// Returns the live field value, not the value recorded in the map.
			if (parameters.containsKey(name))
				return field.get(target);
			else
				throw new PluginException("Field " + name + " is not a configurable parameter.");
		} catch (Exception e) {
			if (e instanceof PluginException) {
				throw (PluginException) e;
			} else {
				throw (new PluginException(e));
			}
		}
	}

	/**
	 * Returns from a list of fields those with at least one of the named
	 * annotations.
	 * 
	 * @param fields
	 *            - Array of fields.
	 * @param annotationClasses
	 *            - Annotation classes.
	 * @return - A list of fields that are annotated.
	 */
	@SuppressWarnings("unchecked")
	protected List<Field> parseFieldsForAnnotations(final Field[] fields, Class<? extends Annotation>... annotationClasses) {
		List<Field> annotationFields = new ArrayList<Field>();

		// A field carrying several of the given annotations is added once for each match. In
		// addParameters such repeats collapse onto one map key.
		for (Field f : fields) {
			for (Class<? extends Annotation> annotationClass : annotationClasses) {
				if (f.isAnnotationPresent(annotationClass)) {
					log.debug("Annotation {} for field {}." , annotationClass.getSimpleName(), f.getName());
					annotationFields.add(f);
				}
			}
		}
		return annotationFields;
	}

	@Override
	public Set<String> getFieldNames(Class<?> bundleClass) {
		// Returns the map's live key set, so later changes to the class's parameters show through.
		// An unknown class gives an empty set.
		if (this.parameterMap.containsKey(bundleClass)) {
			return this.parameterMap.get(bundleClass).keySet();
		}
		return Collections.emptySet();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solnevia.plugins.PluginBundle#isValid()
	 */
	@Override
	public boolean isValid() {
		try {
			// isReqdFull is evaluated only for an active bundle. Any exception is logged and gives
			// false.
			if (isActive() && isReqdFull()) {
				return true;
			}
		} catch (Exception e) {
			log.error("Exception thrown while validation.", e);
			
		}
		return false;
	}

	protected void clearMap() {
		if (this.parameterMap != null) {
			for (Map<String, Object> m : this.parameterMap.values()) {
				m.clear();
			}
		}		
	}
	
	/**
	 * Leaves parameterMap null, so it must not be followed by any member that reads the map.
	 */
	public void clear() {
		clearMap();
		parameterMap = null;
	}
}
