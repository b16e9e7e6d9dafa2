// Stand-in for the host object-database API: a variable-size array of a basic type in the schema.
package com.objy.as.app;

public class VArray_Basic_Type extends d_Type
{
    private final ooBaseType elementType;

    VArray_Basic_Type(ooBaseType elementType)
    {
        super("ooVArray(" + Basic_Type.nameOf(elementType) + ")", 100 + elementType.ordinal());
        this.elementType = elementType;
    }

    public ooBaseType element_base_type()
    {
        return elementType;
    }

    @Override
    public boolean is_varray_basic_type()
    {
        return true;
    }
}
