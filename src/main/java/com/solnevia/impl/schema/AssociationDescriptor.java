/*
 * Declares one contract: implementers supply a long value through getAn.
 */
package com.solnevia.impl.schema;

public interface AssociationDescriptor
{
    long getAn();
}
