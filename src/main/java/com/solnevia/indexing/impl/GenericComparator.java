/*
 * Orders the members of a persistent index set by one attribute of each element, whose type is
 * chosen by attributeClass: int, short, long, float, double, String or Date. Values are read from
 * an element by wrapping it in a Class_Object and looking up the attribute position in the
 * AttributeClassPositionMap, which caches one position per class. compare handles
 * element-versus-element and element-versus-raw-key comparisons. comparisonArraySize and
 * setComparisonArrayFromObject encode a key into a fixed number of ints. Both transient fields
 * must be set before any of these methods runs.
 */
package com.solnevia.indexing.impl;

import com.solnevia.Element;
import com.solnevia.GraphRuntimeException;
import com.objy.as.app.Class_Object;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooCompare;

import java.util.Date;

public class GenericComparator extends ooCompare {
	
	/*
	 * Not persisted with the comparator; set again whenever the comparator is loaded.
	 */
	private transient Class<?> attributeClass;
	/**
	 * Its getPositionFromClassObject adds an entry the first time an element of a new class is
	 * seen, so comparisons also fill this map.
	 */
	private transient AttributeClassPositionMap attrMap;
	
	/**
	 * Only the first eight characters of a String key are encoded, two per int, which gives the
	 * four ints reported by comparisonArraySize.
	 */
	private static final int charsInStringForComparisonArray = 8;
	
	public GenericComparator(
			Class<?> attributeClass,
			AttributeClassPositionMap attrMap) {
		
		this.setAttributeClass(attributeClass);
		this.setAttributeClassPositionMap(attrMap);
	}
	
	public void setAttributeClassPositionMap(AttributeClassPositionMap attrMap) {
		this.attrMap = attrMap;
	}
	
	public void setAttributeClass(Class<?> attributeClass) {
		this.attributeClass = attributeClass;
	}
	
	/**
	 * Tells how many ints setComparisonArrayFromObject fills per key, and each branch must stay in
	 * step with the matching branch there. For example, long writes two ints (high and low word),
	 * and String writes 8/2 = 4.
	 */
	public int comparisonArraySize() {
		if (attributeClass.equals(int.class))
			return 1;
		else if (attributeClass.equals(String.class))
    		return charsInStringForComparisonArray/2;
        else if (attributeClass.equals(long.class))
            return 2;
        else if (attributeClass.equals(float.class))
            return 1;
        else if (attributeClass.equals(double.class))
            return 2;
        else if (attributeClass.equals(short.class))
            return 1;
        else if (attributeClass.equals(Date.class))
            return 2;
		else
			throw new GraphRuntimeException("Unexpected type defined");
	}
	
	/**
	 * Encodes one key into intArr, which must hold at least comparisonArraySize() ints. The key is
	 * either a persistent object, whose indexed attribute is read, or a boxed value of the
	 * attribute type itself (a Long for Date).
	 */
	@SuppressWarnings("unused")
	public void setComparisonArrayFromObject(Object key, int intArr[]) {
       
        Class_Object typeCls = null;

        boolean isObjyObj = (key instanceof ooObj);

        if (isObjyObj) {
            ((ooObj)key).fetch();
            ((ooObj)key).write();
            typeCls = new Class_Object((ooObj)key);
        }
        
		if (attributeClass.equals(int.class)) {
            int intKey = isObjyObj ? typeCls.get_numeric(this.attrMap.getPositionFromClassObject(typeCls)).intValue() : (Integer)key;
			// Flipping the sign bit makes unsigned order match signed order: -1 (0xFFFFFFFF)
			// becomes 0x7FFFFFFF, 0 becomes 0x80000000 and 5 becomes 0x80000005.
			if (intKey < 0) {
				intArr[0] = (intKey&0x7fffffff);
			} else {
				intArr[0] = (intKey|0x80000000);
			}
		} else if (attributeClass.equals(String.class)) {
            String strKey = isObjyObj ? typeCls.get_string(this.attrMap.getPositionFromClassObject(typeCls)).toString() : (String)key;

			if (isObjyObj && (strKey == null)) {
				throw new GraphRuntimeException("Cannot add this object to the index without initializing the String attribute");
			}

			// Two characters are packed into each int, up to charsInStringForComparisonArray characters
			int len = strKey.length() < charsInStringForComparisonArray ? strKey.length() : charsInStringForComparisonArray;
			int intArrIndex = 0;
			// Trace for "abc": len is 3, intArr[0] = 'a'<<16 | 'b', and intArr[1] = 'c'<<16 with a
			// zero low half. Slots past the last pair are not written here.
			for (int i=0; i<len; i+=2) {
				intArr[intArrIndex] = strKey.charAt(i)<<16;
				if (i+1<len) {
					intArr[intArrIndex] |= strKey.charAt(i+1);
				}
				intArrIndex++;
			}
			
		} else if (attributeClass.equals(long.class)) {
            long longKey = isObjyObj ? typeCls.get_numeric(this.attrMap.getPositionFromClassObject(typeCls)).longValue() : (Long)key;
			// The sign bit of the high word is flipped as for int, and the low word is copied as
			// is. For example, -1L gives 0x7FFFFFFF, 0xFFFFFFFF.
			if (longKey < 0) {
				intArr[0] = ((int)(longKey >> 32)&0x7fffffff);
			} else {
				intArr[0] = (((int)(longKey >> 32))|0x80000000);
			}
			intArr[1] = (int)(longKey & 0xffffffff);
			
		} else if (attributeClass.equals(float.class)) {
            float fKey = isObjyObj ? typeCls.get_numeric(this.attrMap.getPositionFromClassObject(typeCls)).floatValue() : (Float)key;
			intArr[0] = convertFloatToComparisonArray(fKey);
			
		} else if (attributeClass.equals(double.class)) {
            double dKey = isObjyObj ? typeCls.get_numeric(this.attrMap.getPositionFromClassObject(typeCls)).doubleValue() : (Double)key;
			// The 64-bit sortable form is split into a high int and a low int.
			long longValue = convertDoubleToComparisonArray(dKey);
			intArr[0] = (int)(longValue>>32);
			intArr[1] = (int)(longValue & 0xffffffff);

        } else if (attributeClass.equals(short.class)) {
            short shortKey = isObjyObj ? typeCls.get_numeric(this.attrMap.getPositionFromClassObject(typeCls)).shortValue() : (Short)key;
            // The short is widened to int before masking, so -1 gives 0x7FFFFFFF and 3 gives
            // 0x80000003, the same scheme as int.
            if (shortKey < 0) {
                intArr[0] = (shortKey & 0x7fffffff);
            } else {
                intArr[0] = (shortKey | 0x80000000);
            }

        } else if (attributeClass.equals(Date.class)) {
            // For a persistent key the attribute is a reference, and the long is read from the
            // numeric attribute at position 1 of the referenced object. Both words are stored
            // without a sign flip.
            long dateValue = isObjyObj ? typeCls.get_class_obj(this.attrMap.getPositionFromClassObject(typeCls)).get_numeric(1).longValue() : (Long)key;
            intArr[0] = (int)(dateValue >> 32);
            intArr[1] = (int)(dateValue & 0xffffffff);

        } else {
			throw new GraphRuntimeException("Unexpected type defined");
		}
	}


	/**
	 * Dispatches on attributeClass to a helper that reads key1 as a persistent object and key2 as
	 * either another Element or a boxed lookup value.
	 */
	@Override
	public int compare(Object key1, Object key2) {
		
		if (attributeClass.equals(int.class))
			return intCompare(key1, key2);
		if (attributeClass.equals(String.class))
			return stringCompare(key1, key2);
		else if (attributeClass.equals(long.class))
            return longCompare(key1, key2);
        else if (attributeClass.equals(float.class))
            return floatCompare(key1, key2);
        else if (attributeClass.equals(double.class))
            return doubleCompare(key1, key2);
        else if (attributeClass.equals(short.class))
            return shortCompare(key1, key2);
        else if (attributeClass.equals(Date.class))
            return dateCompare(key1, key2);
		else
			throw new GraphRuntimeException("Unexpected type defined");
	}

	/**
	 * Reads both int values through the position map. When key2 is a boxed Integer, equal values
	 * return 0. When both keys are elements, equal values are passed to the inherited
	 * ooCompare.compare, so two elements count as equal only if that comparison says so.
	 */
	private int intCompare(final Object key1, final Object key2) {
		boolean compareById = false;

		((ooObj)key1).fetch();
		((ooObj)key1).write();
		Class_Object o1Cls = new Class_Object((ooObj)key1);
		int o1 = o1Cls.get_numeric(this.attrMap.getPositionFromClassObject(o1Cls)).intValue();
		int o2 = 0;

		if (key2 instanceof Integer) {
			o2 = (Integer)key2;
			compareById = true;

		} else if (key2 instanceof Element) {
			((ooObj)key2).fetch();
			((ooObj)key2).write();
			Class_Object o2Cls = new Class_Object((ooObj)key2);
			o2 = o2Cls.get_numeric(this.attrMap.getPositionFromClassObject(o2Cls)).intValue();

		} else {
			throw new GraphRuntimeException("Index comparator got unexpected type: " + key1.getClass().toString());
		}

		if (o1 < o2)
			return -1;
		else if (o1 > o2)
			return 1;
		else if (compareById == false)
			return super.compare(key1, key2);
		else
			return 0;
	}

	/**
	 * Same flow as intCompare, with short values and a boxed Short key.
	 */
	private int shortCompare(final Object key1, final Object key2) {
		boolean compareById = false;

		((ooObj)key1).fetch();
		((ooObj)key1).write();
		Class_Object o1Cls = new Class_Object((ooObj)key1);
		short o1 = o1Cls.get_numeric(this.attrMap.getPositionFromClassObject(o1Cls)).shortValue();
		short o2 = 0;

		if (key2 instanceof Short) {
			o2 = (Short)key2;
			compareById = true;

		} else if (key2 instanceof Element) {
			((ooObj)key2).fetch();
			((ooObj)key2).write();

			Class_Object o2Cls = new Class_Object((ooObj)key2);
			o2 = o2Cls.get_numeric(this.attrMap.getPositionFromClassObject(o2Cls)).shortValue();
		} else {
			throw new GraphRuntimeException("Index comparator got unexpected type: " + key1.getClass().toString());
		}

		if (o1 < o2)
			return -1;
		else if (o1 > o2)
			return 1;
		else if (compareById == false)
			return super.compare(key1, key2);
		else
			return 0;
	}

	/**
	 * Same flow as intCompare, with long values and a boxed Long key.
	 */
	private int longCompare(final Object key1, final Object key2) {
		boolean compareById = false;

		((ooObj)key1).fetch();
		((ooObj)key1).write();
		Class_Object o1Cls = new Class_Object((ooObj)key1);
		long o1 = o1Cls.get_numeric(this.attrMap.getPositionFromClassObject(o1Cls)).longValue();
		long o2 = 0;

		if (key2 instanceof Long) {
			o2 = (Long)key2;
			compareById = true;

		} else if (key2 instanceof Element) {
			((ooObj)key2).fetch();
			((ooObj)key2).write();

			Class_Object o2Cls = new Class_Object((ooObj)key2);
			o2 = o2Cls.get_numeric(this.attrMap.getPositionFromClassObject(o2Cls)).longValue();

		} else {
			throw new GraphRuntimeException("Index comparator got unexpected type: " + key1.getClass().toString());
		}

		if (o1 < o2)
			return -1;
		else if (o1 > o2)
			return 1;
		else if (compareById == false)
			return super.compare(key1, key2);
		else
			return 0;
	}

	private int floatCompare(final Object key1, final Object key2) {
		boolean compareById = false;
		((ooObj)key1).fetch();
		((ooObj)key1).write();
		Class_Object o1Cls = new Class_Object((ooObj)key1);
		float o1 = o1Cls.get_numeric(this.attrMap.getPositionFromClassObject(o1Cls)).floatValue();
		float o2 = 0;

		if (key2 instanceof Float) {
			o2 = (Float)key2;
			compareById = true;

		} else if (key2 instanceof Element) {
			((ooObj)key2).fetch();
			((ooObj)key2).write();

			Class_Object o2Cls = new Class_Object((ooObj)key2);
			o2 = o2Cls.get_numeric(this.attrMap.getPositionFromClassObject(o2Cls)).floatValue();

		} else {
			throw new GraphRuntimeException("Index comparator got unexpected type: " + key1.getClass().toString());
		}

		// Float.compare orders -0.0f below 0.0f and places NaN above all other values, which
		// matches the bit encoding used for comparison arrays.
		int diff = Float.compare(o1, o2);
		if (diff < 0)
			return -1;
		else if (diff > 0)
			return 1;
		else if (compareById == false)
			return super.compare(key1, key2);
		else
			return 0;
	}	

	private int doubleCompare(final Object key1, final Object key2) {
		boolean compareById = false;

		((ooObj)key1).fetch();
		((ooObj)key1).write();
		Class_Object o1Cls = new Class_Object((ooObj)key1);
		double o1 = o1Cls.get_numeric(this.attrMap.getPositionFromClassObject(o1Cls)).doubleValue();
		double o2 = 0;

		if (key2 instanceof Double) {
			o2 = (Double)key2;
			compareById = true;

		} else if (key2 instanceof Element) {
			((ooObj)key2).fetch();
			((ooObj)key2).write();

			Class_Object o2Cls = new Class_Object((ooObj)key2);
			o2 = o2Cls.get_numeric(this.attrMap.getPositionFromClassObject(o2Cls)).doubleValue();
		} else {
			throw new GraphRuntimeException("Index comparator got unexpected type: " + key1.getClass().toString());
		}

		// Double.compare gives -0.0 and NaN the same treatment for doubles.
		int diff = Double.compare(o1, o2);
		if (diff < 0)
			return -1;
		else if (diff > 0)
			return 1;
		else if (compareById == false)
			return super.compare(key1, key2);
		else
			return 0;
	}


	private int stringCompare(final Object key1, final Object key2) {
		boolean compareById = false;

		((ooObj)key1).fetch();
		((ooObj)key1).write();
		Class_Object o1Cls = new Class_Object((ooObj)key1);
		String o1 = o1Cls.get_string(this.attrMap.getPositionFromClassObject(o1Cls)).toString();
		String o2 = null;

		if (key2 instanceof String) {
			o2 = (String)key2;
			compareById = true;

		} else if (key2 instanceof Element) {
			((ooObj)key2).fetch();
			((ooObj)key2).write();

			Class_Object o2Cls = new Class_Object((ooObj)key2);
			o2 = o2Cls.get_string(this.attrMap.getPositionFromClassObject(o2Cls)).toString();

		} else {
			throw new GraphRuntimeException("Index comparator got unexpected type: " + key1.getClass().toString());
		}

		// Compares the full strings with String.compareTo, not just the eight characters encoded
		// in the comparison array.
		int diff = o1.compareTo(o2);
		if (diff < 0)
			return -1;
		else if (diff > 0)
			return 1;
		else if (compareById == false)
			return super.compare(key1, key2);
		else
			return 0;
	}


	/**
	 * Date values are the long read from position 1 of the referenced object, and a raw lookup key
	 * must be a boxed Long, not a Date.
	 */
	private int dateCompare(final Object key1, final Object key2) {
		boolean compareById = false;

		((ooObj)key1).fetch();
		((ooObj)key1).write();
		Class_Object o1Cls = new Class_Object((ooObj)key1);
		long o1 = o1Cls.get_class_obj(this.attrMap.getPositionFromClassObject(o1Cls)).get_numeric(1).longValue();
		long o2 = 0;

		if (key2 instanceof Long) {
			o2 = (Long)key2;
			compareById = true;

		} else if (key2 instanceof Element) {
			((ooObj)key2).fetch();
			((ooObj)key2).write();

			Class_Object o2Cls = new Class_Object((ooObj)key2);
			o2 = o2Cls.get_class_obj(this.attrMap.getPositionFromClassObject(o2Cls)).get_numeric(1).longValue();

		} else {
			throw new GraphRuntimeException("Index comparator got unexpected type: " + key1.getClass().toString());
		}

		if (o1 < o2)
			return -1;
		else if (o1 > o2)
			return 1;
		else if (compareById == false)
			return super.compare(key1, key2);
		else
			return 0;
	}


	
	/**
	 * Maps float bits so that unsigned int order follows numeric order. For a non-negative value
	 * iKey>>31 is 0 and only the sign bit flips (1.0f, 0x3F800000, becomes 0xBF800000). For a
	 * negative value iKey>>31 is all ones and every bit flips (-1.0f, 0xBF800000, becomes
	 * 0x407FFFFF).
	 */
	private int convertFloatToComparisonArray(float fKey) {
			int iKey = Float.floatToIntBits(fKey);
			
			iKey = (iKey>>31 | 0x80000000) ^ iKey;
			
			return iKey;
	}
	
	/**
	 * Applies the same transform to the 64-bit pattern: 1.0 (0x3FF0000000000000) becomes
	 * 0xBFF0000000000000, and every bit of a negative value's pattern is inverted.
	 */
	private long convertDoubleToComparisonArray(double dKey) {
		
		long lKey = Double.doubleToLongBits(dKey);
		
		lKey = (lKey>>63 | 0x8000000000000000L) ^ lKey;
					
		return lKey;
	}
}
