/*
 * Iterator that can also be closed and asked whether it is closed.
 */
package com.solnevia.impl.util;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T> 
{
    public void close();
    public boolean isClosed();
}
