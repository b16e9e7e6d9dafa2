/*
 * Iterates persistent records kept in an ooTreeSetX, returning either those whose indexed
 * attribute equals one value or those whose attribute lies within an inclusive low/high range.
 * Each constructor converts string inputs to the attribute's primitive or Date type and only
 * stores them. The tree-set cursor is opened when iterator() is called, positioned at the search
 * or low value, and the record under it is checked before any element is returned. The returned
 * iterator then advances that cursor one record at a time, testing each with evaluate, and stops
 * at the first record that fails. The cursor and the needToCheckNext flag belong to this object,
 * so each iterator() call repositions state that earlier iterators also read; close() releases the
 * cursor.
 */
package com.solnevia.indexing.impl;

import com.solnevia.Element;
import com.solnevia.indexing.IndexException;
import com.solnevia.indexing.IndexIterable;
import com.objy.as.app.Class_Object;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooCollectionIterator;
import com.objy.db.util.ooTreeSetX;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

/**
 * {@link com.solnevia.indexing.IndexIterable} for searching over 
 * GenericIndexRecord.
 * @param <T> Returned collection iterator type.
 */
public class GenericIndexIterable<T extends Element> implements IndexIterable<T> {

    /**
     * Point-query value after parseValueFromString; it is left unset and unused in range mode.
     */
    private Object searchObject;
    /**
     * A null bound leaves that side open, because evaluateLow or evaluateHigh then returns true.
     */
    private Object lowRange = null;
    private Object highRange = null;
    private Class<?> attributeClass;
    private ooCollectionIterator ooItr;
    /**
     * Whether the record under the freshly positioned cursor matched; each new iterator copies it
     * as its first answer.
     */
    private boolean hasNextInOoItr;
    private AttributeClassPositionMap attrMap;
    private ooTreeSetX treeSet;
    /**
     * Keeps close() from closing the same cursor twice; iterator() resets it when a new cursor is
     * opened.
     */
    private boolean isOoItrClosed = false;
    private boolean isRangeSearch = false;
    /**
     * Set after next() hands out the current record, meaning the cursor must be advanced and
     * retested before the next answer is known, so repeated hasNext() calls never skip a record.
     */
    private boolean needToCheckNext = false;

    /**
     * Constructor for point queries
     * @param treeSet input treeSet 
     * @param searchValue searchValue
     * @param attributeClass attributeClass
     * @param attrMap attribute map
     * @throws IndexException If parsing attribute fails
     */
    public GenericIndexIterable(ooTreeSetX treeSet, Object searchValue, Class<?> attributeClass, AttributeClassPositionMap attrMap) throws IndexException {
        // Parsing here makes a bad string fail at construction with IndexException rather than
        // during iteration.
        this.searchObject = parseValueFromString(attributeClass, searchValue);
        this.attributeClass = attributeClass;
        this.attrMap = attrMap;
        this.treeSet = treeSet;
    }

    private void setooCollectionIterator() {
        ooItr = (ooCollectionIterator) treeSet.iterator();

        // goTo reports whether the search value was found; if not, nothing can match, so the
        // cursor is closed at once and the iterator starts empty.
        if (ooItr.goTo(searchObject)) {
            hasNextInOoItr = true;
        } else {
            hasNextInOoItr = false;
            close();
        }
    }

    /**
     * Range query constructor
     * @param treeSet tree set to search
     * @param lowValue : Lower value
     * @param highValue : Higher value
     * @param attributeClass attribute class
     * @param attrMap position attribute with Generic Index Record
     * @throws IndexException If parsing attribute fails
     */
    public GenericIndexIterable(ooTreeSetX treeSet, Object lowValue, Object highValue,  Class<?> attributeClass, AttributeClassPositionMap attrMap) throws IndexException {
        isRangeSearch = true;
        this.treeSet = treeSet;
        this.lowRange = parseValueFromString(attributeClass, lowValue);
        this.highRange = parseValueFromString(attributeClass, highValue);
        this.attributeClass = attributeClass;
        this.attrMap = attrMap;
    }

    /**
     * Positions the cursor for a range query and decides whether the first record lies inside both
     * bounds.
     */
    private void setooCollectionIteratorForRange() {
        ooItr = (ooCollectionIterator) treeSet.iterator();

        boolean isLowRangeInclusive = true;

        boolean isHighRangeInclusive = true;


        // With no low bound, step onto the first record of the set; an empty set leaves current()
        // null.
        if(lowRange != null){
            // The result of goTo is not used; the record under the cursor is tested against both
            // bounds below instead.
            ooItr.goTo(lowRange);
        } else if (ooItr.hasNext()){
            ooItr.next();
        }

        // No record under the cursor means an empty result.
        if(ooItr.current() == null){
            isLowRangeInclusive = false;
        } else {
            isLowRangeInclusive = evaluateLow(ooItr.current());
        }
            
        if(ooItr.current() == null){
            isHighRangeInclusive = false;
        } else {
            isHighRangeInclusive = evaluateHigh(ooItr.current());
        }


        // The starting record is returned only when it passes both bounds; otherwise the cursor is
        // closed.
        if (isHighRangeInclusive && isLowRangeInclusive) {
            hasNextInOoItr = true;
        } else {
            hasNextInOoItr = false;
            close();
        }
    }

    /**
     * Converts a String input to the boxed form of a primitive attribute type, or to Date; a
     * non-String input or a String attribute is returned unchanged. For example int.class with
     * "42" gives Integer 42, while Integer.class with "42" stays a String, since only the
     * primitive TYPE classes are matched.
     */
    private Object parseValueFromString(Class<?> attributeClass, Object searchValue) throws IndexException {
        if (searchValue == null) {
            return null;
        }
        try {
            Object parsed = null;

            if (!attributeClass.equals(String.class)) {
                if (searchValue.getClass().equals(String.class)) {
                    if (attributeClass.equals(Integer.TYPE)) {
                        parsed = Integer.parseInt((String) searchValue);
                    } else if (attributeClass.equals(Long.TYPE)) {
                        parsed = Long.parseLong((String) searchValue);
                    } else if (attributeClass.equals(Float.TYPE)) {
                        parsed = Float.parseFloat((String) searchValue);
                    } else if (attributeClass.equals(Double.TYPE)) {
                        parsed = Double.parseDouble((String) searchValue);
                    } else if (attributeClass.equals(Short.TYPE)) {
                        parsed = Short.parseShort((String) searchValue);
                    } else if (attributeClass.equals(Date.class)) {
                        // Uses the default-locale date format, so the accepted text depends on the
                        // JVM locale.
                        parsed = DateFormat.getDateInstance().parse((String) searchValue);
                    }
                }
            }
            if (parsed == null) {
                parsed = searchValue;
            }

            return parsed;
        } catch (ParseException ex) {
            throw new IndexException("Unable to parse string", ex);
        } catch (NumberFormatException ex) {
            throw new IndexException("Unable to parse string", ex);
        }
    }

    /**
     * Decides whether the next record still belongs to the result. In range mode only the upper
     * bound is tested, since the scan starts at or above the low bound and moves forward. In point
     * mode the attribute, read at the position attrMap gives for the record's class, must equal
     * searchObject.
     */
    private boolean evaluate(Object ooObject) {
        if (isRangeSearch) {
            return evaluateHigh(ooObject);
        }
        int intValue;
        long longValue;
        Double dValue;
        Float fValue;
        short sValue;
        String sString;
        Date dateValue;
        Class_Object obj = new Class_Object((ooObj) ooObject);
        if (attributeClass.equals(Integer.TYPE)) {
            intValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).intValue();

            return ((Integer) searchObject).intValue() == intValue;
        } else if (attributeClass.equals(String.class)) {
            sString = obj.get_string(attrMap.getPositionFromClassObject(obj)).toString();
            return ((String) searchObject).equals(sString);
        } else if (attributeClass.equals(Long.TYPE)) {
            longValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).longValue();
            return ((Long) searchObject).longValue() == longValue;
        } else if (attributeClass.equals(Float.TYPE)) {
            fValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).floatValue();
            return ((Float) searchObject).floatValue() == fValue;
        } else if (attributeClass.equals(Double.TYPE)) {
            dValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).doubleValue();
            return ((Double) searchObject).doubleValue() == dValue;
        } else if (attributeClass.equals(Short.TYPE)) {
            sValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).shortValue();
            return ((Short) searchObject).shortValue() == sValue;
        } else if (attributeClass.equals(Date.class)) {
            // The Date attribute is read as an embedded object whose numeric at index 1 is taken
            // as epoch milliseconds.
            dateValue = new Date(obj.get_class_obj(attrMap.getPositionFromClassObject(obj)).get_numeric(1).longValue());
            return ((Date) searchObject).equals(dateValue);
        } else {
            // An attribute type not listed here never matches, which ends the iteration.
            return false;
        }
    }

    /**
     * Calling this again, or before iterator() has opened a cursor, does nothing.
     */
    public void close() {
        if (!isOoItrClosed && ooItr != null) {
            ooItr.close();
            isOoItrClosed = true;
        }
    }

    @SuppressWarnings("unchecked")
	public Iterator<T> iterator() {
        // Reset so the new cursor can be closed, and so the first next() returns the positioned
        // record without advancing.
        isOoItrClosed = false;
        needToCheckNext = false;
        if (isRangeSearch) {
            setooCollectionIteratorForRange();
        } else {
            setooCollectionIterator();
        }
        return new Iterator<T>() {
            // Copied at creation; later iterator() calls change hasNextInOoItr but not this copy.
            boolean iterhasNextInOoItr = hasNextInOoItr;

            public boolean hasNext() {
                // After a record was returned, advance once and test the new record; clearing the
                // flag makes further hasNext() calls return the cached answer.
                if (needToCheckNext){
                    // ooItr.next() makes the advanced record current(), which next() then returns.
                    if(ooItr.hasNext() && evaluate(ooItr.next())){
                        iterhasNextInOoItr =  true;
                    } else {
                        iterhasNextInOoItr = false;
                    }
                    needToCheckNext = false;
                }
                return iterhasNextInOoItr;
            }

            public T next() {
                Object value = null;

                // Lets next() work without a prior hasNext() call.
                if (needToCheckNext){
                    hasNext();
                }
                // Once exhausted, next() returns null instead of throwing NoSuchElementException.
                if (iterhasNextInOoItr) {
                    value = ooItr.current();
                    needToCheckNext = true;
                }
                return (T)value;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Inclusive lower-bound test: true when lowRange is null or the attribute is at least
     * lowRange, so lowRange 10 passes records 10 and 11 but not 9. Strings compare
     * lexicographically and Dates by time.
     */
    private boolean evaluateLow(Object ooObject) {
        int intValue;
        long longValue;
        Double dValue;
        Float fValue;
        short sValue;
        String sString;
        Date dateValue;

        if (lowRange == null) {
            return true;
        }

        Class_Object obj = new Class_Object((ooObj) ooObject);
        if (attributeClass.equals(Integer.TYPE)) {
            intValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).intValue();
            return ((Integer) lowRange).intValue() <= intValue;
        } else if (attributeClass.equals(String.class)) {
            sString = obj.get_string(attrMap.getPositionFromClassObject(obj)).toString();
            return ((String) lowRange).compareTo(sString) <= 0;
        } else if (attributeClass.equals(Long.TYPE)) {
            longValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).longValue();
            return ((Long) lowRange).longValue() <= longValue;
        } else if (attributeClass.equals(Float.TYPE)) {
            fValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).floatValue();
            return ((Float) lowRange).floatValue() <= fValue;
        } else if (attributeClass.equals(Double.TYPE)) {
            dValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).doubleValue();
            return ((Double) lowRange).doubleValue() <= dValue;
        } else if (attributeClass.equals(Short.TYPE)) {
            sValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).shortValue();
            return ((Short) lowRange).shortValue() <= sValue;
        } else if (attributeClass.equals(Date.class)) {
            dateValue = new Date(obj.get_class_obj(attrMap.getPositionFromClassObject(obj)).get_numeric(1).longValue());
            return ((Date) lowRange).compareTo(dateValue) <= 0;
        }

        // Unlisted attribute types fail the bound, giving an empty result.
        return false;
    }

    /**
     * Inclusive upper-bound test mirroring evaluateLow: true when highRange is null or the
     * attribute is at most highRange, so highRange 20 passes 20 and stops the scan at 21.
     */
    private boolean evaluateHigh(Object ooObject) {
        int intValue;
        long longValue;
        Double dValue;
        Float fValue;
        short sValue;
        String sString;
        Date dateValue;

        if (highRange == null) {
            return true;
        }
        Class_Object obj = new Class_Object((ooObj) ooObject);
        if (attributeClass.equals(Integer.TYPE)) {
            intValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).intValue();
            return ((Integer) highRange).intValue() >= intValue;
        } else if (attributeClass.equals(String.class)) {
            sString = obj.get_string(attrMap.getPositionFromClassObject(obj)).toString();
            return ((String) highRange).compareTo(sString) >= 0;
        } else if (attributeClass.equals(Long.TYPE)) {
            longValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).longValue();
            return ((Long) highRange).longValue() >= longValue;
        } else if (attributeClass.equals(Float.TYPE)) {
            fValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).floatValue();
            return ((Float) highRange).floatValue() >= fValue;
        } else if (attributeClass.equals(Double.TYPE)) {
            dValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).doubleValue();
            return ((Double) highRange).doubleValue() >= dValue;
        } else if (attributeClass.equals(Short.TYPE)) {
            sValue = obj.get_numeric(attrMap.getPositionFromClassObject(obj)).shortValue();
            return ((Short) highRange).shortValue() >= sValue;
        } else if (attributeClass.equals(Date.class)) {
            dateValue = new Date(obj.get_class_obj(attrMap.getPositionFromClassObject(obj)).get_numeric(1).longValue());
            return ((Date) highRange).compareTo(dateValue) >= 0;
        }

        return false;
    }
}
