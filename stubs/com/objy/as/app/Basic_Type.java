// Stand-in for the host object-database API: a basic (numeric or character) type in the schema.
package com.objy.as.app;

public class Basic_Type extends d_Type
{
    private final ooBaseType baseType;

    Basic_Type(ooBaseType baseType)
    {
        super(nameOf(baseType), 1 + baseType.ordinal());
        this.baseType = baseType;
    }

    public ooBaseType base_type()
    {
        return baseType;
    }

    @Override
    public boolean is_basic_type()
    {
        return true;
    }

    /** ooINT32 is named "int32", ooFLOAT64 "float64". */
    static String nameOf(ooBaseType baseType)
    {
        return baseType.name().substring(2).toLowerCase();
    }
}
