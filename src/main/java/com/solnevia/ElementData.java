package com.solnevia;

import com.objy.db.app.ooObj;

/**
 * ElementData is the base class from which any user-defined persistent
 * collection of Element types should subclass.
 */
public abstract class ElementData extends ooObj
{
    /**
     * The constructor is protected and the class abstract, so only subclasses can create
     * instances.
     */
    protected ElementData() {}
}
