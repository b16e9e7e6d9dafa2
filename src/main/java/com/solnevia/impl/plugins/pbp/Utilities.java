package com.solnevia.impl.plugins.pbp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General purpose utilities for use throughout the plugin
 *
 * Narrowly scoped to the plugin - add additional utilities as required.
 */
public class Utilities {

    private final static Logger logger = LoggerFactory.getLogger(Utilities.class);

    // Token utilities

    /**
     * Utility method to remove blank/empty tokens left by split expressions which combine
     * seperators (such as comma or space) into a single expression.
     *
     * e.g. "a, ,b" -> "a:b"  where ":" is the separator
     *
     * @param tokens an array of tokens produced by a split expression
     * @return a cleaned array
     */
    public static String[] getCleanedTokens(String[] tokens) {
        List<String> cleanedTokens = getCleanedTokensAsList(tokens);
        return cleanedTokens.toArray(new String[cleanedTokens.size()]);
    }

    /**
     * Utility method used internally and exposed to allow use of the list instead of an array
     * @param tokens an array of tokens produced by a split expression
     * @return a cleaned list
     */
    public static List<String> getCleanedTokensAsList(String[] tokens) {
        List<String> cleanedTokens = new ArrayList<>();
        // An empty array gives an empty list, and a null token throws NullPointerException.
        for (String s : tokens) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                cleanedTokens.add(trimmed);
            }
        }
        return cleanedTokens;
    }

    /**
     * Utility method to trim each token produced by a split expression, retaining blank
     * tokens such as an empty path in "/dir1::/dir2"
     *
     * @param tokens an array of tokens produced by a split expression
     * @return a trimmed array
     */
    public static String[] getTrimmedTokens(String[] tokens)  {
        List<String> trimmedTokens = new ArrayList<>();
        for (String s : tokens) {
            trimmedTokens.add(s.trim());
        }
        return trimmedTokens.toArray(new String[trimmedTokens.size()]);
    }

    //Node utilities

    /**
     * Convert a size specification to KB
     * @param sizeSpec a number with a suffix [K, M, G], or "*" for 0
     * @return size in KB
     * @throws NumberFormatException if the sizeSpec is malformed
     */
    public static int parseDataSizeInKB(String sizeSpec) {
        // "*" means 0. A null sizeSpec throws NullPointerException.
        if (sizeSpec.equals("*")) {
            return 0;
        } else if (!sizeSpec.matches("[0-9]+[kKmMgG]")) {
            throw new NumberFormatException("The data size specification {" + sizeSpec + "} must be of form nnn[K,M,G]. Example 200MB would be configured as 200M");
        }

        // nnn[kKmMgG] is the only remaining expression allowed so extract both
        String value = sizeSpec.substring(0, sizeSpec.length() - 1);
        String suffix = sizeSpec.substring(sizeSpec.length() - 1);
        // default to K, but adjust depending on the suffix [K,M,G]
        int unit = 1;
        if (suffix.matches("[m,M]")) {
            unit = 1024;
        } else if (suffix.matches("[g,G]")) {
            unit = 1024 * 1024;
        }
        // For example, 512M gives 512 * 1024 = 524288 KB. A digit string too long for an int, or a
        // product too large for one, throws NumberFormatException.
        long size = (long) Integer.parseInt(value) * unit;
        if (size > Integer.MAX_VALUE) {
            throw new NumberFormatException("The data size specification {" + sizeSpec + "} is too large.");
        }
        return (int) size;
    }

    /**
     * Utility to get the name of the local host we are running on.
     * @return the local host name, or "localhost" if it cannot be resolved
     */
    public static String getLocalHostname() {
        String hostname = null;
        try {
            // The result is never null, because unresolvable names fall back to "localhost".
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            //ignore, means name not resolvable
        } finally {
            if (hostname == null) {
                hostname = "localhost";
            }
        }
        return hostname;
    }

    /**
     * Test if the node hostname resolves as locally hosted, that is, a loopback or wildcard
     * address or an address of a local network interface
     * @param nodeHostname a hostname or IP address
     * @return true if the node is locally hosted and false in all other cases (remote or unknown)
     */
    public static boolean isOnLocalHost(String nodeHostname) {
        InetAddress addr = null;
        try {
            // A literal IP address is parsed without a lookup, and a null name resolves to the
            // loopback address.
            addr = InetAddress.getByName(nodeHostname);
        } catch (UnknownHostException ex) {
            // node hostname is invalid
            logger.debug("Localhost test attempted for unresolvable host : {}", nodeHostname);
            return false;
        }
        try {
            // Wildcard and loopback addresses count as local without checking any interface.
            boolean isLoopback = addr.isAnyLocalAddress() || addr.isLoopbackAddress();
            if (isLoopback) {
                // loopback alias
                return true;
            }
            // Returns null when no local interface has this address.
            NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
            return (ni != null);
        } catch (SocketException e) {
            //network interface lookup failed
            logger.debug("Localhost test failed, no network interface for host : {}", nodeHostname);
        }
        return false;
    }
}
