package com.solnevia.impl.util;

import com.google.common.primitives.Primitives;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class ConvertUtil
{
    private static Map<Class, String> defaultMap = new HashMap<Class, String>();
    static {
        defaultMap.put(Boolean.class, "false");
        defaultMap.put(Byte.class, "0");
        defaultMap.put(Character.class, "\u0000");
        defaultMap.put(Short.class, "0");
        defaultMap.put(Integer.class, "0");
        defaultMap.put(Long.class, "0");
        defaultMap.put(Float.class, "0");
        defaultMap.put(Double.class, "0.0");
    }
    
    /**
     * Returns true of the Classes are of the same type or
     * are assignable types.  This takes into account the
     * primitive type and wrapped types so that conversions
     * work as expected.
     * 
     * @param class1
     * @param class2
     * @return
     */
    public static boolean isAssignableType(Class<?> class1, Class<?> class2)
    {
        if( Primitives.unwrap(class1).equals(Primitives.unwrap(class2)) || class1.isAssignableFrom(class2))
        {
            return true;
        }
        return false;
    }
    
    /**
     * This method will attempt to take a String value and convert it to 
     * the given type.  There is some basic checking for empty values and 
     * if no conversion to the Object is possible, it will just return a 
     * String with the value represented.
     * 
     * @param val
     * @param type
     * @return
     */
    public static Object convert(String val, Class<?> type)
    {
        Object obj = null;
        if (type.isPrimitive())
        {
            type = Primitives.wrap(type);
        }
        // Follow java logic that 0 is a good value for all numeric
        // and true/false for boolean
        if (val == null || "".equals(val) || val.toLowerCase().equals("null"))
        {
            val = defaultMap.get(type);
        }
        
        try 
        {
            final Method valueOf = type.getMethod("valueOf", new Class[] { String.class });
            int modifiers = valueOf.getModifiers();
            if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers))
            {
                obj = valueOf.invoke(null, new Object[] { val });
            }
            else
            {
                obj = val;
            }
        }
        catch (NoSuchMethodException e)
        {
            // this is ok, it is probably a string
            obj = val;
            if (type == Character.class)
            {
                obj = val.charAt(0);
            }
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {    
            obj = val;
        }
        return obj;
    }
}
