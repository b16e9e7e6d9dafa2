package com.solnevia.impl.schema;

/**
 * A unifying interface for schema information.
 */
public interface ClassDescriptor
{
    String getNamespace();
    String getName();
    /**
     * For SchemaClass entries this is 15000 plus the enum ordinal.
     */
    int getTypeNumber();
}
