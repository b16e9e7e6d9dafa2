/*
 * Base for schema builders that propose new database classes along with their attributes and
 * relationships. A subclass's applySchema first calls a createClass overload, which looks the
 * class up by name and namespace and proposes it only if it is absent. The proposal is kept in the
 * shared proposedClass field. The add methods then append attributes or relationships to that
 * proposal, so they depend on the last createClass call having returned true; after a false return
 * the field is null.
 */
package com.solnevia.impl.schema;

import com.objy.as.app.Proposed_Class;
import com.objy.as.app.Rel_Copy;
import com.objy.as.app.Rel_Propagation;
import com.objy.as.app.Rel_Versioning;
import com.objy.as.app.d_Access_Kind;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.as.app.ooBaseType;

public abstract class SchemaDefinition {

	/**
	 * Cardinality flags use the top two bits of an int; ONE_TO_ONE, 0x30000000, equals MANY_TO_ONE
	 * | ONE_TO_MANY.
	 */
	protected static final int MANY_TO_MANY = 0;
	protected static final int MANY_TO_ONE = 0x10000000;
	protected static final int ONE_TO_MANY = 0x20000000;
	protected static final int ONE_TO_ONE = 0x30000000;
	
	/**
	 * Direction flags use the next two bits down; UNI_DIR, 0x0C000000, equals BI_DIR_DOWN |
	 * BI_DIR_UP, and since the two groups do not overlap, ONE_TO_MANY | UNI_DIR gives 0x2C000000.
	 */
	protected static final int BI_DIR_DOWN = 0x04000000;
	protected static final int BI_DIR_UP = 0x08000000;
	protected static final int UNI_DIR = 0x0C000000;
	
	/**
	 * Each createClass call overwrites this field, so only one class is under construction at a
	 * time.
	 */
	protected Proposed_Class proposedClass;
	
	public abstract void applySchema();
	
	/**
	 * Proposes the class without the ooObj base, then adds baseDesc as its public base; nothing is
	 * added when the class already exists.
	 */
	protected boolean createClass(ClassDescriptor desc, ClassDescriptor baseDesc) {
		if (createClass(desc, false)) {
			proposedClass.add_base_class(-1, d_Access_Kind.d_PUBLIC, baseDesc.getName(), baseDesc.getNamespace());
			return true;
		}
		return false;
	}
	
	/**
	 * A class with no explicit base is given ooObj as its base.
	 */
	protected boolean createClass(ClassDescriptor desc) {
		return createClass(desc, true);
	}
	
	protected boolean createClass(ClassDescriptor desc, boolean baseObj) {
		
		// If a class with this name and namespace exists, the whole proposal is skipped; the
		// descriptor's type number is used only for a new class.
		d_Class existingClass = d_Module.top_level().resolve_class(desc.getName(), 0L, desc.getNamespace());
		if (existingClass == null) {
		    proposedClass = d_Module.top_level().propose_new_class(desc.getName(), desc.getTypeNumber(), desc.getNamespace());
		    if (baseObj) {
		        proposedClass.add_base_class(-1, d_Access_Kind.d_PUBLIC, "ooObj");
		    }
			return true;
		} else {
			proposedClass = null;
			return false;
		}
	}
	
	protected void addString(String name) {
        // Strings are embedded ooUtf8String attributes, which SchemaClass reads through its utf8
        // string branch.
        proposedClass.add_embedded_class_attribute(-1, d_Access_Kind.d_PRIVATE, name, 1, "ooUtf8String");
	}
	
	protected void addBasic(String name, ooBaseType type) {
		addBasic(name, type, d_Access_Kind.d_PRIVATE);
	}
	
	/**
	 * The other basic-attribute helpers default to private access; this overload lets the caller
	 * choose.
	 */
	protected void addBasic(String name, ooBaseType type, d_Access_Kind access) {
        proposedClass.add_basic_attribute(-1, access, name, 1, type);
	}
	
	/**
	 * dimensions sets the fixed element count of the basic-type array.
	 */
	protected void addBasicArray(String name, ooBaseType type, long dimensions) {
        proposedClass.add_basic_attribute(-1, d_Access_Kind.d_PRIVATE, name, dimensions, type);
	}
	
	protected void addEmbeddedArray(String name, ClassDescriptor classDesc, long dimensions) {
        proposedClass.add_embedded_class_attribute(-1, d_Access_Kind.d_PRIVATE, name, dimensions, classDesc.getName(), classDesc.getNamespace());
	}
	
	protected void addVArrayOfBasic(String name, ooBaseType type) {
		proposedClass.add_varray_attribute(-1, d_Access_Kind.d_PRIVATE, name, 1, type);
	}
	
	protected void addVArrayOfEmbedded(String name, ClassDescriptor classDesc) {
		proposedClass.add_varray_attribute(-1, d_Access_Kind.d_PRIVATE, name, 1, classDesc.getName(), classDesc.getNamespace());
	}
	
	protected void addRef(String name, String className, String namespace, boolean optional, d_Access_Kind access) {
		// A null namespace selects the add_ref_attribute overload that takes no namespace
		// argument.
		if (namespace != null) {
			proposedClass.add_ref_attribute(-1, access, name, 1, className, namespace, optional);
		} else {
			proposedClass.add_ref_attribute(-1, access, name, 1, className, optional);			
		}
	}
	
	protected void addRef(String name, String className, String namespace, boolean optional) {
		addRef(name, className, namespace, optional, d_Access_Kind.d_PRIVATE);
	}
	
	protected void addRef(String name, ClassDescriptor classDesc, boolean optional) {
		addRef(name, classDesc.getName(), classDesc.getNamespace(), optional);
	}

	protected void addRef(String name, ClassDescriptor classDesc, boolean optional, d_Access_Kind access) {
		addRef(name, classDesc.getName(), classDesc.getNamespace(), optional, access);
	}
	
	protected void addRef(String name, ClassDescriptor classDesc) {
		addRef(name, classDesc, false);
	}
	
	protected void addVArrayOfRef(String name, ClassDescriptor classDesc) {
        // Declares a variable-size array of references to classDesc's class.
        proposedClass.add_varray_attribute(-1, d_Access_Kind.d_PRIVATE, name, 1, false, classDesc.getName(), classDesc.getNamespace());
	}
	
	protected void addFixedArrayOfRef(String name, String className, String namespace, boolean optional, long dimensions) {
        // Uses the same null-namespace choice as addRef, but with a caller-given fixed dimension.
        if (namespace != null) {
            proposedClass.add_ref_attribute(-1, d_Access_Kind.d_PRIVATE, name, dimensions, className, namespace, optional);
        } else {
            proposedClass.add_ref_attribute(-1, d_Access_Kind.d_PRIVATE, name, dimensions, className, optional);            
        }
	}

    protected void addFixedArrayOfRef(String name, ClassDescriptor classDesc, boolean optional, long dimensions) {
        addFixedArrayOfRef(name, classDesc.getName(), classDesc.getNamespace(), optional, dimensions);
    }

    protected void addFixedArrayOfRef(String name, ClassDescriptor classDesc, long dimensions) {
        addFixedArrayOfRef(name, classDesc, false, dimensions);
    }
    
	protected void addUniDir(String name, String className, String namespace, boolean container, boolean optional, long order) {
        if (namespace != null) {
            // Both overloads use COPY for copy and versioning and pass order through unchanged.
            proposedClass.add_unidirectional_relationship(-1, d_Access_Kind.d_PRIVATE, name, className, namespace, true, container, optional, Rel_Copy.COPY, Rel_Versioning.COPY, Rel_Propagation.LOCK_NO_DELETE_NO, order);
        } else {
            proposedClass.add_unidirectional_relationship(-1, d_Access_Kind.d_PRIVATE, name, className, true, container, optional, Rel_Copy.COPY, Rel_Versioning.COPY, Rel_Propagation.LOCK_NO_DELETE_NO, order);            
        }
	}
	
	protected void addBiDir(String name, ClassDescriptor classDesc, boolean container, boolean optional, String invName, boolean managed, long order) {
		// Delegates with backRef set to true.
		addBiDir(name, classDesc, container, optional, true, invName, managed, order);
	}
	
	protected void addBiDir(String name, ClassDescriptor classDesc, boolean container, boolean optional, boolean backRef, String invName, boolean managed, long order) {
        proposedClass.add_bidirectional_relationship(-1, d_Access_Kind.d_PRIVATE, name, classDesc.getName(),  classDesc.getNamespace(), backRef, container, optional, Rel_Copy.COPY, Rel_Versioning.COPY, Rel_Propagation.LOCK_NO_DELETE_NO, invName, managed, order);
	}
	
	protected void addBiDirNoCopy(String name, ClassDescriptor classDesc, boolean container, boolean optional, boolean backRef, String invName, boolean managed, long order) {
        // Differs from addBiDir only in using Rel_Copy.DELETE instead of COPY.
        proposedClass.add_bidirectional_relationship(-1, d_Access_Kind.d_PRIVATE, name, classDesc.getName(),  classDesc.getNamespace(), backRef, container, optional, Rel_Copy.DELETE, Rel_Versioning.COPY, Rel_Propagation.LOCK_NO_DELETE_NO, invName, managed, order);
	}

	protected void addBiDirNoCopyDelete(String name, ClassDescriptor classDesc, boolean container, boolean optional, boolean backRef, String invName, boolean managed, long order) {
        // Uses DELETE for both copy and versioning, where addBiDirNoCopy keeps versioning at COPY.
        proposedClass.add_bidirectional_relationship(-1, d_Access_Kind.d_PRIVATE, name, classDesc.getName(),  classDesc.getNamespace(), backRef, container, optional, Rel_Copy.DELETE, Rel_Versioning.DELETE, Rel_Propagation.LOCK_NO_DELETE_NO, invName, managed, order);
	}

	
	
}
