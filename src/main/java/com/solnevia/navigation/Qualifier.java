package com.solnevia.navigation;

/**
 * A Qualifier is a filter for the Paths returned by the Navigator. It is used with two
 * separate methods of the Navigator object: the path qualifier and the result qualifier.
 */
public interface Qualifier
{
	public boolean qualify( Path inPath );
	
	/**
	 * ANY and FOREVER are both null, so receivers cannot tell them apart.
	 */
	public static final Qualifier ANY = null;
	
	public static final Qualifier FOREVER = null;
}
