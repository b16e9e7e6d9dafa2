package com.solnevia.policies;

import com.solnevia.policies.impl.PersistentPolicyChain;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Defines a collection of {@link DataPolicy} objects that can be used to
 * define the behaviour of a data manipulation operation or a query.
 */
public class PolicyChain implements Iterable<DataPolicy>
{
    /**
     * Keyed by each policy's concrete class name, so the chain holds at most one policy per class.
     */
    private HashMap<String, DataPolicy> _policyMap = new HashMap<String, DataPolicy>();
    
    /** Default constructor. */
    public PolicyChain()
    {
    }
    
    /**
     * Construct a policy chain from a collection policies.
     * 
     * @param policies Defines the policies to include in the chain.
     */
    public PolicyChain(Collection<? extends DataPolicy> policies)
    {
        // A null collection gives an empty chain. Null elements are skipped by addPolicy.
        if (policies != null)
        {
            for(DataPolicy p : policies)
            {
                addPolicy(p);
            }
        }
    }

    /**
     * Construct a policy chain from a single policy.
     * 
     * @param policy The single policy to include in the chain.
     */
    public PolicyChain(DataPolicy policy)
    {
        addPolicy(policy);
    }
    
    /**
     * Returns <tt>true</tt> if a specified <tt>policy</tt> exists in the chain.
     * This is based on using an exact type match.
     * 
     * @param policyType Defines the type of the policy to check.
     * @return <tt>true</tt> if the policy exists, otherwise <tt>false</tt>.
     */
	public boolean hasPolicy(Class<? extends DataPolicy> policyType)
    {
        // The match is exact: asking for a superclass such as PlacementPolicy finds no subclass
        // instance. A null policyType throws NullPointerException.
        if (_policyMap.get(policyType.getName()) != null)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Returns a policy based on the specified type.
     * 
     * @param <T> Extends the interface type {@link DataPolicy}.
     * @param policyType Defines the type of the policy to check.
     * @return The policy, if it exists, otherwise null.
     */
	@SuppressWarnings("unchecked")
	public <T extends DataPolicy> T getPolicy(Class<T> policyType)
	{
	    // The key is the stored value's own class name, so the cast matches T.
	    return (T) _policyMap.get(policyType.getName());
	}

	/**
	 * Adds a policy to the chain. If another policy exists in the chain, it will be replaced.
	 * 
	 * @param policy The policy to add.
	 * @return The previous policy or null if one did not exist.
	 */
	public DataPolicy addPolicy(DataPolicy policy)
	{
        if (policy != null)
        {
            // A policy of the same class replaces the earlier one, which is returned.
            return _policyMap.put(policy.getClass().getName(), policy);
        }
        return null;
	}
	
	/**
	 * Remove the policy of the specified type from the chain.
	 * 
	 * @param policyType Defines the type of the policy. This cannot be null.
	 * 
	 * @return The policy that was just removed from the chain, or <tt>null</tt>
	 * if it wasn't present.
	 */
	public DataPolicy removePolicy(Class<? extends DataPolicy> policyType)
	{
        // A null policyType throws NullPointerException.
        String className = policyType.getName();
        if (_policyMap.containsKey(className))
        {
            return _policyMap.remove(className);
        }
        return null;
	}

    public int size()
    {
        return _policyMap.size();
    }
    
    @Override
	public Iterator<DataPolicy> iterator()
	{
		// The order follows the HashMap and is unspecified.
		return _policyMap.values().iterator();
	}

    public PersistentPolicyChain persist()
    {
        // The array is sized to the current policy count, which init fills exactly.
        PersistentPolicyChain persistentPolicy = new PersistentPolicyChain(size());
        // The chain is stored before init, which marks it modified and places each entry with it.
        persistentPolicy.persist();
        persistentPolicy.init(_policyMap);
        return persistentPolicy;
    }
    
    @Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		for(String key : _policyMap.keySet())
		{
			DataPolicy policy = _policyMap.get(key);
			// One line per policy, using the platform line separator.
			str.append(key + ": " + policy.toString());
			str.append(System.getProperty("line.separator"));
		}
		return str.toString();
	}
}
