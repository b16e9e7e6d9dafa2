/*
 * Static helpers for parsing configuration text and checking hosts. Token arrays are trimmed and,
 * in the cleaned forms, stripped of empty entries. Data sizes with a K, M or G suffix are
 * converted to kilobytes, and host names are tested against loopback, wildcard and local interface
 * addresses.
 */
package com.solnevia.impl.plugins.pwp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities
{
	private static final Logger logger = LoggerFactory.getLogger(Utilities.class);

	public static String[] getCleanedTokens(String[] tokens)
	{
		// Builds on the list form, so empty and whitespace-only tokens are dropped: {" a ", "",
		// "b"} gives {"a", "b"}.
		List<String> tokenList = getCleanedTokensAsList(tokens);
		return tokenList.toArray(new String[tokenList.size()]);
	}
	
	public static List<String> getCleanedTokensAsList(String[] tokens)
	{
	    List<String> tokenList = new ArrayList<String>();
	    
        for (String tok : tokens)
        {
            tok = tok.trim();
            if (!tok.isEmpty())
            {
                tokenList.add(tok);
            }
        }
        
        return tokenList;
	}
	
	public static String[] getTrimmedTokens(String[] tokens)
	{
	    List<String> tokenList = new ArrayList<String>();
	    
	    for (int i=0; i < tokens.length; i++)
	    {
	        // Unlike the cleaned forms, empty results are kept, so {" a ", " "} gives {"a", ""}. A
	        // null element throws NullPointerException at trim.
	        tokenList.add(tokens[i].trim());
	    }
	    
	    return tokenList.toArray(new String[tokenList.size()]);
	}


    public static int parseDataSizeInKB(final String value)
    {
        // The wildcard "*" returns 0 before any format check.
        if (value.equals("*"))
        {
            return 0;
        }

        // Accepts only digits followed by exactly one unit letter, so a bare number or "200MB" is
        // rejected. K leaves the multiplier at 1, M gives 1024 and G gives 1024*1024; for example
        // "2G" gives 2 * 1048576 = 2097152 KB.
        if (value.matches("[0-9]+[kKmMgG]"))
        {
            String value2 = value.substring(0, value.length() - 1);
            String letter = value.substring(value.length() - 1);
            int mult = 1;

            if (letter.matches("[m,M]"))
            {
                mult = 1024;
            }
            else if (letter.matches("[g,G]"))
            {
                mult = 1024 * 1024;
            }

            // Multiplying as long keeps the product exact before the range check. "2048G" gives
            // 2147483648, one past Integer.MAX_VALUE, and is rejected. A digit run too long for
            // int already fails in Integer.parseInt with NumberFormatException.
            long size = (long) Integer.parseInt(value2) * mult;
            if (size > Integer.MAX_VALUE)
            {
                throw new NumberFormatException("The data size specification {"+value+"} is too large.");
            }
            return (int) size;
        }
        else
        {
            throw new NumberFormatException("The data size specification {"+value+"} must be of form nnn[K,M,G]."
                                            + " Example 200MB would be configured as 200M");
        }
    }

    /**
     * Get the local hostname
     *
     * @return String host name
     */
    public static String getLocalHostname()
    {
        String result = null;
        try
        {
            result = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
        }
        finally
        {
            // Falls back to "localhost" when the local host name cannot be resolved.
            result = (result == null) ? "localhost" : result;
        }
        return result;
    }
    
    /**
     * Test if the host is a local host
     *
     * @param host as a hostname
     * @return boolean 
     */
    public static boolean isOnLocalHost(String host) 
    {
        NetworkInterface nif = null;
        InetAddress addr = null;

        try
        {
            addr = InetAddress.getByName(host);
        }
        catch (UnknownHostException ex)
        {
            logger.debug("Localhost test attempted for unresolvable host : {}", host);
            return false;
        }

        // Wildcard and loopback addresses count as local without looking at interfaces.
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
        {
            return true;
        }
        
        try
        {
            // Otherwise the host is local only if a local network interface is bound to its
            // address; getByInetAddress returns null when none is.
            nif = NetworkInterface.getByInetAddress(addr);
        }
        catch (SocketException e)
        {
            logger.debug("Localhost test failed, no network interface for host : {}", host);
            return false;
        }
        
        return (nif != null);
    }
}
