/*
 * Yields every object of one type from a sequence of containers as one flat iteration, scanning
 * one container at a time. iterator() builds a fresh ContainerIterator over the containers, or an
 * EmptyIterator when no containers were supplied. ContainerIterator prefetches the next object in
 * its constructor and after each next(), so hasNext() only checks whether a prefetched object
 * exists. Each container's scan is closed once it is exhausted, and a lock denied during scanning
 * is rethrown as a StorageException.
 */
package com.solnevia.impl.util;

import com.solnevia.StorageException;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.storage.ooContObj;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class MultiContainerIterable<T> implements Iterable<T> {
    private Iterable<ooContObj> _containers;
    private String _typeName;
    
    public MultiContainerIterable(String typeName, Iterable<ooContObj> containers) {
        _containers = containers;
        _typeName = typeName;
    }
    
    public Iterator<T> iterator() {
        Iterator<T> iter;
        
        if (_containers != null) {
            iter = new ContainerIterator<T>(_containers.iterator(), _typeName);
        } else {
            iter = new EmptyIterator<T>();
        }
        
        return iter;
    }

    static class ContainerIterator<T> implements Iterator<T> {
        private Iterator<ooContObj> _contIter;
        private com.objy.db.app.Iterator _currentScan;
        private String _typeName;
        private T _next = null;

        public ContainerIterator(Iterator<ooContObj> iterator, String typeName) {
            _typeName = typeName;
            _contIter = iterator;
            _currentScan = null;
            
            // A null container iterator leaves _next null, so hasNext() is false from the start.
            if (_contIter != null) {
                this.toNext();
            }
        }

        /**
         * Opens the first container's scan lazily, then closes each exhausted scan and opens the
         * next container's, skipping empty containers, until an object is found or the last
         * container runs out with _next left null. For example, with containers A (empty) and B
         * (holding x), A's scan is closed, B's is opened, and x becomes _next.
         */
        private void toNext() {
            try {
                _next = null;
                
                if (_currentScan == null) {
                    if (!_contIter.hasNext()) {
                        return;
                    }
                    _currentScan = _contIter.next().scan(_typeName);
                }
                
                while (_next == null) {
                    if (!_currentScan.hasNext()) {
                        if (!_contIter.hasNext()) {
                            _currentScan.close();
                            break;
                        } else {
                            _currentScan.close();
                            _currentScan = _contIter.next().scan(_typeName);
                        }
                    }
                    
                    if (_currentScan.hasNext()) {
                        _next = (T) _currentScan.next();
                    }
                }
            } catch (LockNotGrantedException e) {
                // Clearing _next makes hasNext() report false after a lock failure, before the
                // exception is rethrown.
                _next = null;
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
            }
        }

        public boolean hasNext() {
            return (_next != null);
        }

        public T next() {
            T ret;
            
            if (_next != null) {
                ret = _next;
                // Because the following element is prefetched here, a lock failure while fetching
                // it is thrown from this call.
                this.toNext();
                return ret;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
