package com.solnevia.indexing.impl;

import com.objy.as.app.Class_Object;
import com.objy.as.app.Class_Position;
import com.objy.as.app.d_Attribute;
import com.objy.as.app.d_Class;
import com.objy.db.app.ooObj;

import java.util.TreeSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * This class provides methods to convert SolneVia or Domain Objects to Lucene documents
 */
public class IGDocument {

    public static final String oidIndexName = "IGOID";
    public static final String classIndexName = "IGClassName";

    /**
     * Create a Lucene document from the values of the indexed fields of an ooObj
     * 
     * @param className
     * @param indexedObj is the persistent object to index
     * @param indexedFieldNames is an array of the fieldnames to be indexed
     * @param indexedPositions are the actual object store positions
     * @return document ready for Lucene indexing
     */
    public static Document PDocument(String className, ooObj indexedObj, String[] indexedFieldNames, Class_Position[] indexedPositions, TreeSet<String> notAnalyzePositionNames) {

        // Flushes pending changes in the object's container before its fields are read.
        indexedObj.getContainer().flush();

        indexedObj.fetch();

        Class_Object cObj = new Class_Object(indexedObj);
        d_Class dc = cObj.type_of();
        Object[] fieldValues = new Object[indexedPositions.length];

        // indexedPositions and indexedFieldNames are parallel arrays, matched by index.
        for (int i = 0; i < indexedPositions.length; i++) {
            d_Attribute attr = dc.attribute_at_position(indexedPositions[i]);
            // Attributes that are neither string nor basic type are indexed as an empty string.
            String s = "";
            if (attr.type_of().is_string_type()) {
                s = cObj.get_string(indexedPositions[i]).toString();
            } else if (attr.type_of().is_basic_type()) {
                s = cObj.get_numeric(indexedPositions[i]).toString();
            }
            fieldValues[i] = s;
        }

        Document doc = VDocument(className, indexedObj, indexedFieldNames, notAnalyzePositionNames, fieldValues);

        return doc;
    }

    /**
     * Create a document from an array of values for an indexed field of an ooObj
     * 
     * @param className
     * @param indexedObj
     * @param indexedFieldNames
     * @param notAnalyzePositionNames
     * @param fieldValues
     * @return document
     */
    public static Document VDocument(String className, ooObj indexedObj, String[] indexedFieldNames, TreeSet<String> notAnalyzePositionNames, Object... fieldValues) {

        Document doc = new Document();

        // Every document carries the object's OID store string and its class name. Both are stored
        // so a hit can be mapped back to its object.
        doc.add(new Field(oidIndexName, indexedObj.getOid().getStoreString(), Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field(classIndexName, className, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.NO));

        // fieldValues must not be longer than indexedFieldNames, since names are looked up by the
        // same index.
        for (int i = 0; i < fieldValues.length; i++) {

            String strFieldValue = getString(fieldValues[i]);

            // Names in notAnalyzePositionNames are indexed as one untokenized term for exact
            // matching. A null set analyzes every field.
            if ((notAnalyzePositionNames != null) && notAnalyzePositionNames.contains(indexedFieldNames[i])) {
                doc.add(new Field(indexedFieldNames[i], strFieldValue, Field.Store.YES, Field.Index.NOT_ANALYZED, Field.TermVector.NO));
            } else {
                doc.add(new Field(indexedFieldNames[i], strFieldValue, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.NO));
            }

        }

        return doc;
    }

    /**
     * Yields the same text as String.valueOf: 1.5f gives "1.5", true gives "true" and null gives
     * "null".
     */
    public static String getString(Object fieldValue) {

        String strFieldValue = "";
        if (fieldValue instanceof String) {
            String value = (String) fieldValue;

            strFieldValue += value;

        } else if (fieldValue instanceof Character) {

            char value = (Character) fieldValue;
            strFieldValue += value;
        } else if (fieldValue instanceof Boolean) {

            boolean value = ((Boolean) fieldValue).booleanValue();
            strFieldValue += value;
        } else if (fieldValue instanceof Byte) {

            byte value = ((Byte) fieldValue).byteValue();
            strFieldValue += value;

        } else if (fieldValue instanceof Short) {

            short value = ((Short) fieldValue).shortValue();
            strFieldValue += value;

        } else if (fieldValue instanceof Integer) {

            int value = ((Integer) fieldValue).intValue();
            strFieldValue += value;

        } else if (fieldValue instanceof Long) {

            long value = ((Long) fieldValue).longValue();
            strFieldValue += value;

        } else if (fieldValue instanceof Float) {

            float value = ((Float) fieldValue).floatValue();
            strFieldValue += value;

        } else if (fieldValue instanceof Double) {

            double value = ((Double) fieldValue).doubleValue();
            strFieldValue += value;

        } else {
            strFieldValue += fieldValue;
        }

        return (strFieldValue);
    }

    private IGDocument() {
    }
}
