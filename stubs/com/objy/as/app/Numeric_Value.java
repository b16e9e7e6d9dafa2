// Stand-in for the host object-database API: a numeric attribute value together with its basic type.
package com.objy.as.app;

import com.objy.as.AttributeTypeError;

public class Numeric_Value
{
    /** The value of an unset boxed attribute. */
    static final Numeric_Value NONE = new Numeric_Value(ooBaseType.ooNONE, 0);

    private final ooBaseType type;
    private final Number value;

    public Numeric_Value(boolean value)
    {
        this(ooBaseType.ooBOOLEAN, value ? 1 : 0);
    }

    public Numeric_Value(byte value)
    {
        this(ooBaseType.ooINT8, value);
    }

    public Numeric_Value(short value)
    {
        this(ooBaseType.ooINT16, value);
    }

    public Numeric_Value(char value)
    {
        this(ooBaseType.ooCHAR16, (int) value);
    }

    public Numeric_Value(int value)
    {
        this(ooBaseType.ooINT32, value);
    }

    public Numeric_Value(long value)
    {
        this(ooBaseType.ooINT64, value);
    }

    public Numeric_Value(float value)
    {
        this(ooBaseType.ooFLOAT32, value);
    }

    public Numeric_Value(double value)
    {
        this(ooBaseType.ooFLOAT64, value);
    }

    Numeric_Value(ooBaseType type, Number value)
    {
        this.type = type;
        this.value = value;
    }

    public ooBaseType type()
    {
        return type;
    }

    public boolean booleanValue()
    {
        return value.doubleValue() != 0;
    }

    public byte byteValue()
    {
        return value.byteValue();
    }

    public short shortValue()
    {
        return value.shortValue();
    }

    public char charValue()
    {
        return (char) value.intValue();
    }

    public int intValue()
    {
        return value.intValue();
    }

    public long longValue()
    {
        return value.longValue();
    }

    public float floatValue()
    {
        return value.floatValue();
    }

    public double doubleValue()
    {
        return value.doubleValue();
    }

    /** The value as text: "42", "1.5", "true", a character as itself; "" when there is no value. */
    @Override
    public String toString()
    {
        switch (type)
        {
            case ooNONE:
                return "";
            case ooBOOLEAN:
                return Boolean.toString(booleanValue());
            case ooCHAR:
            case ooCHAR16:
            case ooCHAR32:
                return String.valueOf(charValue());
            case ooFLOAT32:
                return Float.toString(floatValue());
            case ooFLOAT64:
                return Double.toString(doubleValue());
            default:
                return Long.toString(longValue());
        }
    }

    private boolean isFloating()
    {
        return type == ooBaseType.ooFLOAT32 || type == ooBaseType.ooFLOAT64;
    }

    // ------------------------------------------------------------------------------------------------
    // Conversions between Java values and numeric values

    /** The numeric value of a stored Java value of the given (primitive or boxed) type. */
    static Numeric_Value of(Class<?> type, Object stored, String what)
    {
        ooBaseType baseType = d_Module.baseTypeOf(type);
        if (baseType == null)
            throw new AttributeTypeError(what + " is not numeric (" + type.getName() + ")");
        if (stored == null)
            return NONE;
        switch (baseType)
        {
            case ooBOOLEAN:
                return new Numeric_Value(((Boolean) stored).booleanValue());
            case ooCHAR16:
                return new Numeric_Value(((Character) stored).charValue());
            case ooINT8:
                return new Numeric_Value(((Byte) stored).byteValue());
            case ooINT16:
                return new Numeric_Value(((Short) stored).shortValue());
            case ooINT32:
                return new Numeric_Value(((Integer) stored).intValue());
            case ooINT64:
                return new Numeric_Value(((Long) stored).longValue());
            case ooFLOAT32:
                return new Numeric_Value(((Float) stored).floatValue());
            default:
                return new Numeric_Value(((Double) stored).doubleValue());
        }
    }

    /**
     * The value converted to the given (primitive or boxed) Java type. Integral targets take any value
     * that fits exactly (an int into a short field when it is within range, a whole double); floating
     * targets take any number within range. Anything else throws AttributeTypeError.
     */
    static Object convert(Numeric_Value value, Class<?> type, String what)
    {
        ooBaseType target = d_Module.baseTypeOf(type);
        if (target == null)
            throw new AttributeTypeError(what + " is not numeric (" + type.getName() + ")");
        if (value == null || value.type == ooBaseType.ooNONE)
        {
            if (type.isPrimitive())
                throw new AttributeTypeError("A value is required for " + what);
            return null;
        }
        switch (target)
        {
            case ooBOOLEAN:
                return Boolean.valueOf(value.booleanValue());
            case ooFLOAT32:
            {
                if (!value.isFloating())
                    return Float.valueOf((float) value.longValue());
                double number = value.doubleValue();
                if (!Double.isNaN(number) && !Double.isInfinite(number) && Math.abs(number) > Float.MAX_VALUE)
                    throw new AttributeTypeError(value + " does not fit " + what);
                return Float.valueOf((float) number);
            }
            case ooFLOAT64:
                return Double.valueOf(value.isFloating() ? value.doubleValue() : (double) value.longValue());
            default:
                break;
        }
        long number;
        if (value.isFloating())
        {
            double floating = value.doubleValue();
            if (Double.isNaN(floating) || Double.isInfinite(floating) || floating != Math.rint(floating)
                || floating < -9.223372036854775808E18 || floating >= 9.223372036854775808E18)
                throw new AttributeTypeError(value + " does not fit " + what);
            number = (long) floating;
        }
        else
            number = value.longValue();
        switch (target)
        {
            case ooINT8:
                check(number, Byte.MIN_VALUE, Byte.MAX_VALUE, value, what);
                return Byte.valueOf((byte) number);
            case ooINT16:
                check(number, Short.MIN_VALUE, Short.MAX_VALUE, value, what);
                return Short.valueOf((short) number);
            case ooCHAR16:
                check(number, Character.MIN_VALUE, Character.MAX_VALUE, value, what);
                return Character.valueOf((char) number);
            case ooINT32:
                check(number, Integer.MIN_VALUE, Integer.MAX_VALUE, value, what);
                return Integer.valueOf((int) number);
            default:
                return Long.valueOf(number);
        }
    }

    private static void check(long number, long low, long high, Numeric_Value value, String what)
    {
        if (number < low || number > high)
            throw new AttributeTypeError(value + " does not fit " + what);
    }
}
