// Stand-in for the host object-database API: class loading through the connection's class loaders.
package com.objy.pm;

import com.objy.db.app.Connection;

public class NonSessionConnection
{
    public static Class forName(String className) throws ClassNotFoundException
    {
        Connection connection = Connection.current();
        if (connection == null)
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        return connection.loadClass(className);
    }
}
