// Stand-in for the host object-database API: class loading through the connection's class loaders.
package com.objy.pm;

public class NonSessionConnection
{
    public static Class forName(String className) throws ClassNotFoundException
    {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }
}
