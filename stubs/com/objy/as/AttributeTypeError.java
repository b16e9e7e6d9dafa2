// Stand-in for the host object-database API: thrown when a value does not fit the attribute it is written to.
package com.objy.as;

public class AttributeTypeError extends RuntimeException
{
    public AttributeTypeError(String message)
    {
        super(message);
    }
}
