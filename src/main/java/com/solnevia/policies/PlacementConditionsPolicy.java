package com.solnevia.policies;

import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.policies.impl.PersistablePolicy;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

/**
 * Specifies the placement of an instance of an element based on purpose or a related element.
 */
public class PlacementConditionsPolicy  extends PlacementPolicy
{
    /**
     * Either field may be null, but the ooObj constructors never leave the related element null.
     */
    private String _purpose = null;
    private ooObj _relatedElement = null;
    
    protected PlacementConditionsPolicy()
    {
    }
    
	/**
	 * Construct a placement policy for an element that is similar in placement
	 * to the {@link ooObj} instance.
	 * 
	 * @param relatedElement The {@link ooObj} that the new element will be
	 * placed relative to.
	 */
	public PlacementConditionsPolicy(ooObj relatedElement)
	{
		// A null element is rejected here. The purpose-only constructor is the way to place
		// without one.
		if (relatedElement == null)
		{
			throw new StorageException("Unable to create a placement policy on a null element.");
		}
		_relatedElement = relatedElement;
	}
	
	/**
	 * Construct a placement policy for an element that will be built for a specific purpose.
	 * 
	 * @param purpose The purpose of the placement. The developer is free to use whatever they deem
	 * relevant.
	 */
    public PlacementConditionsPolicy(String purpose)
    {
        _purpose = purpose;
    }

    /**
	 * Construct a placement policy for an element that will be built for a
	 * specific purpose and is similar in placement to the {@link ooObj}
	 * instance.
	 * 
	 * @param relatedElement The {@link ooObj} that the new element will be
	 * placed relative to.
     * @param purpose The purpose of the placement. The developer is free to use whatever they deem
     * relevant.
	 */
    public PlacementConditionsPolicy(ooObj relatedElement, String purpose)
    {
        if (relatedElement == null)
        {
            throw new StorageException("Unable to create a placement policy on a null element.");
        }
        _relatedElement = relatedElement;
        _purpose = purpose;
    }

    public String getPurpose()
    {
        return _purpose;
    }
    
    public ooObj getRelatedObject()
    {
        return _relatedElement;
    }
    
    private long getRelatedObjectId()
    {
        return ObjectivityUtilities.getIdForObject(_relatedElement);
    }
    
    private long getRelatedObjectTypeId()
    {
        return ObjectivityUtilities.getTypeForObject(_relatedElement);
    }
    
    public String toString()
    {
        // Produces "Purpose: p" or "Purpose: p, Id: n, TypeId: t", which fromData parses back.
        StringBuilder sb = new StringBuilder("Purpose: " + getPurpose());
        if (getRelatedObject() != null)
        {
            sb.append(", Id: " + getRelatedObjectId() + ", TypeId: " + getRelatedObjectTypeId());
        }
        return sb.toString();
    }
    
	@Override
	protected String getKey()
	{
		return "PlacementConditions";
	}

	@Override
	protected String getData()
	{
	    // Example: purpose "bulk" with object id 42 and type 7 stores "Purpose: bulk, Id: 42,
	    // TypeId: 7".
	    return toString();
	}

	@Override
	protected PersistablePolicy fromData(String str)
	{
	    // The purpose runs up to the first comma, or to the end when there is no Id part.
	    int end = str.indexOf(",") > 0 ? str.indexOf(",") : str.length();
	    String purpose = null;
	    int pos = -1;
	    if ((pos =  str.indexOf("Purpose: ")) >= 0)
	    {
	        purpose = str.substring(pos + "Purpose: ".length(), end);
	        if ("null".equals(purpose))
	        {
	            purpose = null;
	        }
	    }
	    ooObj relatedObject = null;
	    // The first "Id: " match is the Id field, because it is written before "TypeId: ". TypeId
	    // is never read back.
	    if ((pos = str.indexOf("Id: ")) >= 0)
	    {
	        // This is the comma before TypeId, so idString holds only the number, e.g. "42".
	        end = str.indexOf(",", pos);
	        String idString = str.substring(pos + "Id: ".length(), end);
	        // Restoring the related object needs a current Session.
	        Session session = Session.getCurrent();
	        relatedObject = (ooObj) ObjectivityUtilities.getObjectFromLong(session, Long.parseLong(idString));
	        return new PlacementConditionsPolicy(relatedObject, purpose);
	    }
        return new PlacementConditionsPolicy(purpose);
	}
}
