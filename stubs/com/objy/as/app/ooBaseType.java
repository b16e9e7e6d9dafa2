// Stand-in for the host object-database API: the basic (numeric and character) attribute types of the schema.
package com.objy.as.app;

public enum ooBaseType
{
    ooNONE,
    ooBOOLEAN,
    ooCHAR,
    ooCHAR16,
    ooCHAR32,
    ooINT8,
    ooINT16,
    ooINT32,
    ooINT64,
    ooUINT8,
    ooUINT16,
    ooUINT32,
    ooUINT64,
    ooFLOAT32,
    ooFLOAT64
}
