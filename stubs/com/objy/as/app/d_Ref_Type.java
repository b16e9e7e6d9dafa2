// Stand-in for the host object-database API: a reference type in the schema.
package com.objy.as.app;

public class d_Ref_Type extends d_Type
{
    /** Resolved on first use, so a reference may name a class that is registered later. */
    private final d_Module module;
    final String referencedName;
    private final Class<?> referencedJavaClass;
    private d_Type referenced;

    d_Ref_Type(d_Module module, String referencedName, Class<?> referencedJavaClass)
    {
        super("ooRef(" + referencedName + ")", 0);
        this.module = module;
        this.referencedName = referencedName;
        this.referencedJavaClass = referencedJavaClass;
    }

    /** A d_Class: the referenced persistent class, or the built-in oojDate / oojArrayOf* class. */
    public d_Type referenced_type()
    {
        d_Type result = referenced;
        if (result == null)
        {
            if (referencedJavaClass != null)
                result = module.classForJava(referencedJavaClass, false);
            else
            {
                result = module.resolve_class(referencedName);
                if (result == null)
                    result = module.unresolvedClass(referencedName);
            }
            referenced = result;
        }
        return result;
    }

    @Override
    public boolean is_ref_type()
    {
        return true;
    }
}
