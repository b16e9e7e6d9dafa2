/*
 * Records which edge kinds navigation may traverse, as one bit per kind in a single byte. The
 * constructor sets the bits, isAllowed and getAllowedKinds read them, and getRAPolicy hands the
 * raw byte to the RA-level policy. For persistence, getData writes "Flags: " followed by the
 * signed decimal byte under the key "EdgeTraversal". fromData parses that byte, turns each set bit
 * back into a kind and rebuilds the policy through the constructor.
 */
package com.solnevia.navigation.policies;

import com.solnevia.EdgeKind;
import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Specifies which kinds of edges should be traversed during graph navigation operations.
 */
public class EdgeTraversalPolicy extends com.solnevia.navigation.policies.NavigationPolicy implements RABasedPolicy
{
	/**
	 * Each kind owns a distinct bit so kinds combine with OR; these byte values are passed
	 * unchanged to the RA policy.
	 */
	private static final byte ALLOW_ONEWAY   = 0x01;
	private static final byte ALLOW_INCOMING = 0x02;
	private static final byte ALLOW_OUTGOING = 0x04;
	private static final byte ALLOW_BIDIRECTIONAL = 0x08;

	/**
	 * Zero means no kind is allowed; DEFAULT, for example, ends up as 0x08 | 0x04 = 12.
	 */
	private byte flags = 0;
	
	/**
	 * Default EdgeTraversalPolicy
	 */
	public static final EdgeTraversalPolicy DEFAULT = new EdgeTraversalPolicy(EdgeKind.BIDIRECTIONAL, EdgeKind.OUTGOING);
	
	/**
	 * Constructor
	 * @param kinds List of edge kinds that can be traversed
	 */
	public EdgeTraversalPolicy(EdgeKind... kinds)
	{
		// An empty argument list leaves flags at 0, and a repeated kind just sets the same bit
		// again.
		for (EdgeKind k : kinds)
			allowTraversalOf(k);
	}
	
	public boolean isAllowed(EdgeKind kind)
	{
		// A kind with no matching case falls through to false; a null kind makes the switch throw
		// NullPointerException.
		switch (kind)
		{
		case BIDIRECTIONAL:
			return ((flags & ALLOW_BIDIRECTIONAL) != 0);
		case OUTGOING:
			return ((flags & ALLOW_OUTGOING) != 0);
		case INCOMING:
			return ((flags & ALLOW_INCOMING) != 0);
		case ONEWAY:
			return ((flags & ALLOW_ONEWAY) != 0);
		default:
			break;
		}
		
		return false;
	}

	/**
	 * Allow traversal of the specified edge kind.
	 * 
	 * @param kind Edge kind to allow
	 */
	private void allowTraversalOf(EdgeKind kind)
	{
		switch (kind)
		{
		case BIDIRECTIONAL:
			flags |= ALLOW_BIDIRECTIONAL;
			break;
		case OUTGOING:
			flags |= ALLOW_OUTGOING;
			break;
		case INCOMING:
			flags |= ALLOW_INCOMING;
			break;
		case ONEWAY:
			flags |= ALLOW_ONEWAY;
			break;
		default:
			break;
		}
	}

	/**
	 * @return EdgeKinds that are allowed
	 */
	public EdgeKind[] getAllowedKinds()
	{
		// Kinds come out in a fixed bit-check order (bidirectional, incoming, outgoing, oneway),
		// not in the order given to the constructor.
		ArrayList<EdgeKind> allowed = new ArrayList<EdgeKind>();
		
		if ((flags & ALLOW_BIDIRECTIONAL) != 0) 
			allowed.add(EdgeKind.BIDIRECTIONAL);
		if ((flags & ALLOW_INCOMING) != 0) 
			allowed.add(EdgeKind.INCOMING);
		if ((flags & ALLOW_OUTGOING) != 0) 
			allowed.add(EdgeKind.OUTGOING);
		if ((flags & ALLOW_ONEWAY) != 0) 
			allowed.add(EdgeKind.ONEWAY);
		
		return allowed.toArray(new EdgeKind[allowed.size()]);
	}
	
	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.EdgeTraversalPolicy(flags);
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer("Edges Allowed: ");
		if ((flags & ALLOW_BIDIRECTIONAL) != 0) 
			buff.append("Bidirectional ");
		if ((flags & ALLOW_INCOMING) != 0) 
			buff.append("Incoming ");
		if ((flags & ALLOW_OUTGOING) != 0) 
			buff.append("Outgoing ");
		if ((flags & ALLOW_ONEWAY) != 0) 
			buff.append("Oneway ");
		return buff.toString();
	}
	
	@Override
	protected String getKey() {
		return "EdgeTraversal";
	}

	@Override
	protected String getData()
	{
		return "Flags: "+Byte.toString(flags);
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		// Everything after the first "Flags: " is parsed as a signed byte, so "Flags: 12" yields
		// BIDIRECTIONAL and OUTGOING; text that is not a number throws NumberFormatException.
		String flagsStr = policyString.substring(policyString.indexOf("Flags: ")+"Flags: ".length());
		byte flags = Byte.parseByte(flagsStr);
		// Only the four known bits are read back, so any other bits in the parsed byte are
		// dropped.
		HashSet<EdgeKind> kinds = new HashSet<EdgeKind>();
		if ((flags & ALLOW_BIDIRECTIONAL) != 0) 
			kinds.add(EdgeKind.BIDIRECTIONAL);
		if ((flags & ALLOW_INCOMING) != 0) 
			kinds.add(EdgeKind.INCOMING);
		if ((flags & ALLOW_OUTGOING) != 0) 
			kinds.add(EdgeKind.OUTGOING);
		if ((flags & ALLOW_ONEWAY) != 0) 
			kinds.add(EdgeKind.ONEWAY);
		
		return new EdgeTraversalPolicy(kinds.toArray(new EdgeKind[kinds.size()]));
	}
}
