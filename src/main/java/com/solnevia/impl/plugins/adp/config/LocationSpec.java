/*
 * Parses one location property value, written as host::path, into a host, a path and flags for a
 * host-only entry, the default location or the local machine. ADPConfig calls fromConfig once per
 * location key, both to validate the value and to build or update persistent locations from
 * spec.host and spec.path.
 */
package com.solnevia.impl.plugins.adp.config;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.plugins.adp.Utilities;

class LocationSpec
{
    private final static String HOST_PATH_SEPARATOR = "::";
    private static final String LOCALHOST_HOSTNAME = "localhost";
    private static final String LOCALHOST_ADDRESS = "127.0.0.1";

    public String host = null;
    public String path = null;
    public boolean defaultLocation = false;
    public boolean hostOnly = false;
    public boolean isLocalHost = false;


    public static LocationSpec fromConfig(String value, String keyName)
        throws ConfigurationException
    {
        LocationSpec spec = new LocationSpec();

        // This property's values comes in the format of:
        // hostname::/path/to/directory/
        // or
        // ::

        String[] parsed = Utilities.getTrimmedTokens(value.split(LocationSpec.HOST_PATH_SEPARATOR));
        // The limit -1 split keeps trailing empty pieces, so "a::b::", which a plain split
        // shortens to two pieces, fails this test.
        if (parsed.length == 2 && value.split(LocationSpec.HOST_PATH_SEPARATOR, -1).length == 2) {
            // Host:Path pair
            spec.path = parsed[1];
            // A local host name, address or empty host is replaced with
            // the real name of the local machine.
            if (isLocalHost(parsed[0])) {
                spec.host = Utilities.getLocalHostname();
                spec.isLocalHost = true;
            }
            else {
                spec.host = parsed[0];
            }
        }
        else if (parsed.length == 1) {
            // Maybe it's just a hostname?
            if (parsed[0].isEmpty()) {
                spec.defaultLocation = true;
            }
            else {
                spec.host = parsed[0];
                spec.hostOnly = true;
            }
        }
        else {
            // maybe it's just the default?
            if (value.equals(HOST_PATH_SEPARATOR)) {
                // A bare "::" is accepted here as the default location, and host and path stay
                // null.
                spec.defaultLocation = true;
            }
            else {
                throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.Location." + keyName, null);
            }
        }

        return spec;
    }

    private static boolean isLocalHost(String value)
    {
        // The match ignores case, so "LOCALHOST" also counts, and an empty host, as in "::/data",
        // counts too.
        return (value.equalsIgnoreCase(LOCALHOST_HOSTNAME) ||
            value.equalsIgnoreCase(LOCALHOST_ADDRESS) ||
            value.isEmpty()
        );
    }
}
