// Stand-in for the host object-database API: the position of an attribute within a schema class.
package com.objy.as.app;

public class Class_Position
{
}
