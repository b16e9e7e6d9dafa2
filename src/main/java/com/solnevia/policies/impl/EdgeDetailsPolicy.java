package com.solnevia.policies.impl;

import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.policies.PlacementPolicy;

/**
 * Defines optional characteristics for edge storage.
 */
public class EdgeDetailsPolicy extends PlacementPolicy
{
    /**
     * Indicates how an edge instance should be stored for a node.
     */
    private EdgeStorageOption _edgeStorage;
    
    /**
     * Indicates whether initial chunks for each type of edge array should be created for a node
     * when the node is constructed.
     */
    private boolean _preCreateChunk;
    
    /**
     * Construct the policy specifying how to store edges, without pre-creating any
     * chunks.
     * 
     * @param storageOption Specifies the storage option.
     */
    public EdgeDetailsPolicy(EdgeStorageOption storageOption)
    {
        // Edge chunks are not pre-created by default.
        this(storageOption, false);
    }
    
    /**
     * Construct the policy specifying how to store edges and whether to pre-create any
     * chunks.
     * 
     * @param storageOption Specifies the storage option.
     * @param preCreateChunk Controls whether or not to pre-create chunks for the edge array.
     */
    public EdgeDetailsPolicy(EdgeStorageOption storageOption, boolean preCreateChunk)
    {
        // storageOption must be non-null, because toString and getData dereference it.
        _edgeStorage    = storageOption;
        _preCreateChunk = preCreateChunk;
    }
    
    /**
     * Returns the edge storage option being used.
     * 
     * @return The storage option.
     */
    public EdgeStorageOption getEdgeStorageOption()
    {
        return _edgeStorage;
    }
    
    /**
     * Returns whether edge arrays should be pre-allocated as part of the node storage.
     * 
     * @return <tt>true</tt> then edge arrays should be pre-allocated, if <tt>false</tt> 
     * then edge arrays should be left empty.
     */
    public boolean getPreCreateEdgeArrays()
    {
        return _preCreateChunk;
    }

	@Override
	protected String getKey()
	{
		return "EdgeDetails";
	}

	@Override
	public String toString()
	{
        StringBuilder sb = new StringBuilder();
        // Example: "Edge Storage Option: X, PreCreate Edge Chunk". The suffix appears only when
        // pre-creating.
        sb.append("Edge Storage Option: " + _edgeStorage.toString());
        if (_preCreateChunk)
        {
            sb.append(", PreCreate Edge Chunk");
        }
        return sb.toString();
	}
	
	@Override
	protected PersistablePolicy fromData(String arg)
	{
	    // The storage option ends where the optional pre-create marker begins
	    int end = arg.indexOf(",") >= 0 ? arg.indexOf(",") : arg.length();
	    // valueOf needs the exact constant name, so the round trip holds only while toString
	    // returns that name. Other text throws IllegalArgumentException.
	    EdgeStorageOption storageOption = EdgeStorageOption.valueOf(arg.substring("Edge Storage Option: ".length(), end));
	    // The flag is true only when the marker text is present.
	    boolean preCreate = (arg.indexOf("PreCreate Edge Chunk") >= 0);
	    return new EdgeDetailsPolicy(storageOption, preCreate);
	}

	@Override
	protected String getData()
	{
	    return toString();
	}
}
