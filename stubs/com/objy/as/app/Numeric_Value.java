// Stand-in for the host object-database API: a numeric attribute value together with its basic type.
package com.objy.as.app;

public class Numeric_Value
{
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

    private Numeric_Value(ooBaseType type, Number value)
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
}
