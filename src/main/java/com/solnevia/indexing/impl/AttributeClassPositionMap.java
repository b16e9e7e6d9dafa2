package com.solnevia.indexing.impl;

import com.objy.as.app.Class_Object;
import com.objy.as.app.Class_Position;
import com.objy.as.app.d_Attribute;
import com.objy.as.app.d_Class;

import java.util.HashMap;

/**
 * Caches, for each d_Class, the Class_Position of the single attribute held in dAttr. setDAttr
 * must be called before any entry is added. Changing dAttr later does not clear positions computed
 * for the earlier attribute.
 */
public class AttributeClassPositionMap extends HashMap<d_Class, Class_Position> {
    
    private d_Attribute dAttr;
    
    public void putDClass(d_Class dc) {
        this.put(dc, dc.position_in_class(this.dAttr));
    }
    
    public void putFromClassObject(Class_Object classObject) {
        d_Class dc = classObject.type_of();
        this.put(dc, dc.position_in_class(dAttr));
    }
    
    /**
     * Returns the attribute position for the class of the given classObject.
     * If the class has no entry yet, its position is computed from the indexed
     * attribute and stored in the map for future lookups.
     */
    public Class_Position getPositionFromClassObject(Class_Object classObject) {
        Class_Position pos = this.get(classObject.type_of());
        if (pos == null) {
            d_Class dc = classObject.type_of();
            pos = dc.position_in_class(this.dAttr);
            this.put(dc, pos);
        }
        return pos;
    }
    
    public void setDAttr(d_Attribute dAttr) {
        this.dAttr = dAttr;
    }

    public d_Attribute getDAttr() {
        return dAttr;
    }
}
