package com.solnevia.impl.plugins.adp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a common place for miscellaneous methods and functions
 * used by placement group configuration contexts.
 * 
 *
 */
public class Utilities
{
    private static final Logger logger = LoggerFactory.getLogger(Utilities.class);

    /**
     * Trims each token and drops empty ones, keeping the input order.
     */
    public static String[] getCleanedTokens(String[] tokens)
    {
        List<String> tokenList = getCleanedTokensAsList(tokens);
        return tokenList.toArray(new String[tokenList.size()]);
    }

    public static List<String> getCleanedTokensAsList(String[] tokens)
    {
        List<String> tokenList = new ArrayList<>();
        for(String token : tokens)
        {
            String cleanToken = token.trim();
            if(!cleanToken.isEmpty())
            {
                tokenList.add(cleanToken);
            }
        }
        return tokenList;
    }

    /**
     * Unlike getCleanedTokens, empty tokens are kept, so the output has the same length as the
     * input.
     */
    public static String[] getTrimmedTokens(String[] tokens)
    {
        List<String> trimmedTokens = new ArrayList<String>();
        for(String token : tokens)
        {
            trimmedTokens.add(token.trim());
        }
        return trimmedTokens.toArray(new String[trimmedTokens.size()]);
    }
    
    /**
     * Converts a size like "200M" to kilobytes: 200 * 1024 = 204800. "2G" gives 2097152 and "5K"
     * gives 5.
     */
    public static int parseDataSizeInKB(String sizeDefinition)
    {
        int MegsPerK = 1024;
        int GigsPerK = 1024 * 1024;
        
        // Handle system maximum
        if(sizeDefinition.equals("*"))
        {
            // "*" means the system maximum and is returned as 0.
            return 0;
        }
        
        // A unit suffix is required; a bare number such as "200" is rejected.
        if(!sizeDefinition.matches("[0-9]+[kKmMgG]"))
        {
            throw new NumberFormatException("The data size specification {" + sizeDefinition + "} must be of form nnn[K,M,G]. Example 200MB would be configured as 200M");
        }
        
        String suffix = sizeDefinition.substring(sizeDefinition.length() - 1);
        String number = sizeDefinition.substring(0, sizeDefinition.length() - 1);
    
        // A K suffix keeps factor 1, since the result is already in kilobytes.
        int factor = 1;
        if(suffix.matches("[m,M]"))
        {
            factor = MegsPerK;
        }
        else if(suffix.matches("[g,G]"))
        {
            factor = GigsPerK;
        }
        
        long size = (long) Integer.parseInt(number) * factor;
        if(size > Integer.MAX_VALUE)
        {
            throw new NumberFormatException("The data size specification {" + sizeDefinition + "} is too large.");
        }
        return (int) size;
    }
    
    /**
     * Get a string representation of the hostname for the localhost. If the
     * hostname cannot be determined "localhost" will be returned.
     * 
     * @return The hostname for the localhost.
     */
    public static String getLocalHostname()
    {
        String name = null;
        try
        {
            name = InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException ignore)
        {
            // ignore
        }
        finally
        {
            // Placed in finally so any null name falls back to "localhost".
            if(name == null)
            {
                // default to localhost as the name of the current machine
                name = "localhost";
            }
        }
        
        return name;
    }
    
    /**
     * Test if the supplied hostname is actually on the current local host
     *
     * @param hostname the server to test
     * @return true if the hostname is on local host, false otherwise
     */
    public static boolean isOnLocalHost(String hostname)
    {
        InetAddress address = null;
        
        try
        {
            // Accepts a host name or a literal address; an unresolvable name gives false.
            address = InetAddress.getByName(hostname);
        }
        catch (UnknownHostException e)
        {
            logger.debug("Localhost test attempted for unresolvable host : {}", hostname);
            return false;
        }
        
        // Wildcard and loopback addresses count as local without checking interfaces.
        if(address.isAnyLocalAddress() || address.isLoopbackAddress())
        {
            return true;
        }

        try
        {
            // True only if a network interface on this machine holds the address.
            return NetworkInterface.getByInetAddress(address) != null;
        }
        catch (SocketException e)
        {
            logger.debug("Localhost test failed, no network interface for host : {}", hostname);
            return false;
        }
    }
}
