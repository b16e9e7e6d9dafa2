package com.solnevia.impl;

import com.solnevia.ConfigurationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphProperties extends Properties {

    /**
     * Keeps file keys of the form ig.<key> or ig{<instance>}.<key> that apply to graphName,
     * rewrites both to ig.<key>, and trims their values. Programmatic entries are then added with
     * lower-cased keys and replace file values. Only keys under "ig." survive, returned with that
     * prefix removed. Example: "IG{Sales}.Placement.PmdFilePath" for graph "sales" ends up as
     * "placement.pmdfilepath".
     */
    public static GraphProperties loadFromFile(String graphName, String propertyFilePath, Map<String, String> props) throws ConfigurationException
    {
        // Records, per base key, the instance scope that last set it, so a narrower scope is not
        // replaced by a broader one.
        Map<String, String> warnings = new HashMap<>();
        GraphProperties fileProperties = new GraphProperties();
        // Load from file if provided
        if (propertyFilePath != null)
        {
            fileProperties.loadFromFile(propertyFilePath);
        }

        GraphProperties result = new GraphProperties();

        // Filter fileProperties selecting only the id related ones if
        // applicable according to graphName

        if (!fileProperties.isEmpty())
        {
            Enumeration<?> eProps = fileProperties.propertyNames();

            while (eProps.hasMoreElements())
            {
                String key = (String) eProps.nextElement();
                ScopedKey scopedKey = new ScopedKey(key);

                // Is the key valid and does the scoped key apply to this
                // instance
                if (scopedKey.isValid() && scopedKey.overridesInstanceScope(graphName, warnings.get(scopedKey.getKey())))
                {
                    warnings.put(scopedKey.getKey(), scopedKey.getInstanceScope());

                    String tmpValue = (String) fileProperties.get(key);
                    if (tmpValue != null)
                    {
                        tmpValue = tmpValue.trim();
                    }

                    result.put(scopedKey.getKey(), tmpValue);
                }
            }
        }

        if (props != null)
        {
            // Add the programmatically set property options
            for (String key : props.keySet())
            {
                // Keys are lower-cased here because getProperty looks them up in lower case.
                result.put(key.toLowerCase(), props.get(key));
            }
        }

        // Only return properties that have our prefix
        return result.getScopedProperties("ig");
    }

    /**
     * Confirm that required properties are present
     * @param required list of strings representing required property keys. Key must be correct case
     * @throws ConfigurationException
     */
    public void assertRequiredProperties(String[] required) throws ConfigurationException {
        for (String property : required) {
            if (getProperty(property.toLowerCase()) == null) {
                // Required property is missing.
                throw ConfigurationException.MISSING_PROPERTY(property);
            }
        }
    }

    /**
	 * Returns a new GraphProperties object that only contains the properties
	 * having the specified property prefix.
	 * 
	 * @param propertyPrefix
	 * @return a GraphProperties containing the filtered property set.
	 */
    public GraphProperties getScopedProperties(String propertyPrefix)
    {
        if (propertyPrefix != null) // allow null for blanks
        {
            propertyPrefix = propertyPrefix.toLowerCase();
        }

        // Only return properties that have our prefix
        GraphProperties result = new GraphProperties();

        if (!this.isEmpty())
        {
            Enumeration<?> eProps = this.propertyNames();

            while (eProps.hasMoreElements())
            {
                String key = (String) eProps.nextElement();
                // Stored keys are compared as they are, so only lower-case keys match. Example:
                // prefix "Placement" turns "placement.pmdfilepath" into "pmdfilepath".
                if (key.startsWith(propertyPrefix + "."))
                {
                    result.put(key.substring(propertyPrefix.length() + 1), this.getProperty(key));
                }
            }
        }

        return result;
    }

    /**
     * Get an integer representation of a graph property
     * 
     * @param key property key
     * @param defaultVal default value to set for the provided key is none is found
     * @return integer value of provided property key
     * @throws ConfigurationException  The property had the wrong format or type. Unable to parse the property as an int.
     */
    public int getIntegerProperty(String key, String defaultVal) throws ConfigurationException
    {
        try
        {
            if (key != null)
            {
                key = key.toLowerCase();
            }
            
            // A missing key falls back to defaultVal. A non-numeric value becomes a
            // BAD_FORMAT_VALUE error.
            return Integer.parseInt(this.getProperty(key, defaultVal));
        }
        catch (NumberFormatException ex)
        {
            throw ConfigurationException.BAD_FORMAT_VALUE(key, ex);
        }
    }

    /**
     * Get a boolean representation of a graph property
     *
     * @param key property key
     * @param defaultVal default value to set for the provided key is none is found
     * @return boolean value of provided property key
     * @throws ConfigurationException  The property had the wrong format or type. Unable to parse the property as an boolean.
     */
    public boolean getBooleanProperty(String key, String defaultVal) throws ConfigurationException
    {
        try
        {
            if (key != null)
            {
                key = key.toLowerCase();
            }

            // parseBoolean never fails: anything other than "true", ignoring case, gives false.
            return Boolean.parseBoolean(this.getProperty(key, defaultVal));
        }
        catch (NumberFormatException ex)
        {
            throw ConfigurationException.BAD_FORMAT_VALUE(key, ex);
        }
    }

    /**
	 * Returns a set of unique scope names/prefixes that exist within this
	 * GraphProperties object. In order for a graph property to be considered
	 * scoped it must be in a <prefix>.<property>=<property value> format (same
	 * as getScopedProperties()).
	 * 
	 * @return a list of all scope names
	 */
	public List<String> getUniqueKeyPrefixes() {
		// Gather all property keys
		Enumeration<?> eProps = this.propertyNames();
		List<String> uniquePrefixes = new ArrayList<String>();

		while (eProps.hasMoreElements()) {
			// The prefix is the text before the first dot, or the whole key if there is none; e.g.
			// "ig.placement.x" gives "ig". First-seen order is kept.
			String[] curKeyParts = ((String) eProps.nextElement()).split("\\.");
			if (curKeyParts.length > 0 && !uniquePrefixes.contains(curKeyParts[0])) {
				uniquePrefixes.add(curKeyParts[0]);
			}
		}
		return uniquePrefixes;
	}

    private void loadFromFile(String propertyFilePath) throws ConfigurationException
    {
        try (FileInputStream propStream = new FileInputStream(propertyFilePath))
        {
            this.load(propStream);
        }
        catch (InvalidPropertiesFormatException fpfe)
        {
            throw new ConfigurationException("Invalid properties file format", fpfe);
        }
        catch (IOException ioe)
        {
            throw new ConfigurationException("Failed to open property file", ioe);
        }
    }

    /**
	 * The properties passed in will allow case insensitivity. So when we get
	 * properties, load them and set all keys to lower case, and search for all
	 * keys in lower case.
	 * 
	 * In ScopedKey all scope names will be set and compared as lowercase, so
	 * that additional handling required to allow case insensitivity does not
	 * need to take place.
	 * 
	 * NOTE: For this to apply to the property file, all interactions with the
	 * property set need to be through the appropriate settings for this class.
	 * (Put, get, etc...)
	 * 
	 * @param key
	 * @return the property value, or null if the value is not found, or
	 *         key==null
	 */
    @Override
    public String getProperty(String key)
    {
        if (key == null)
        {
            return null;
        }

        // Lookups are lower-cased but put is not, so entries stored with upper-case keys cannot be
        // found.
        return super.getProperty(key.toLowerCase());
    }

    @Override
    public String getProperty(String key, String defaultValue)
    {
        if (key == null)
        {
            return super.getProperty(key, defaultValue);
        }

        return super.getProperty(key.toLowerCase(), defaultValue);
    }

    /**
     * Keys are stored lower-cased, so a name is looked up lower-cased too.
     */
    @Override
    public boolean containsKey(Object key)
    {
        return super.containsKey(key instanceof String ? ((String) key).toLowerCase() : key);
    }


    /**
     * Convert a k-format byte setting to a decimal byte representation
     *
     * @param key name of the setting being converted
     * @param value the value to convert (K notation)
     * @return decimal representation of the byte value
     * @throws ConfigurationException invalid format/value
     */
    public static String convertKtoBytes(String key, String value) throws ConfigurationException {
        // Plain digits pass through unchanged, and null or empty is returned as is. A K suffix,
        // with optional B, is allowed only for 1, 2, 4, 8, 16, 32 or 64; e.g. "8K" or "8 kb"
        // becomes "8192". Anything else throws.
        String result = null;

        if ((value != null) && !(value.isEmpty())) {
            // Check if simple integer with no suffix
            if (value.matches("^\\d+$")) {
                result = value;
            } else {
                Pattern pattern = Pattern.compile("^(\\d+)\\s*[kK][bB]?$");

                Matcher match = pattern.matcher(value);
                if (match.matches()) {
                    String number = match.group(1);
                    if (number.equals("1")) {
                        result = String.valueOf(1 * 1024);
                    } else if (number.equals("2")) {
                        result = String.valueOf(2 * 1024);
                    } else if (number.equals("4")) {
                        result = String.valueOf(4 * 1024);
                    } else if (number.equals("8")) {
                        result = String.valueOf(8 * 1024);
                    } else if (number.equals("16")) {
                        result = String.valueOf(16 * 1024);
                    } else if (number.equals("32")) {
                        result = String.valueOf(32 * 1024);
                    } else if (number.equals("64")) {
                        result = String.valueOf(64 * 1024);
                    } else {
                        throw ConfigurationException.BAD_PROPERTY_VALUE(key, value);
                    }
                } else {
                    throw ConfigurationException.BAD_PROPERTY_VALUE(key, value);
                }
            }
        } else {
            // Just return input
            result = value;
        }

        return result;
    }

    // Used for processing majority of options
    private static class ScopedKey
    {
        private static final String GLOBAL_PROPERTY_SCOPE = "ig";
        private static final String GLOBAL_PROPERTY_PREFIX = GLOBAL_PROPERTY_SCOPE + ".";
        private static final String INSTANCED_PROPERTY_PREFIX = GLOBAL_PROPERTY_SCOPE + "{";
        private static final String INSTANCED_PROPERTY_SUFFIX = "}.";

        private String _instanceScope = null;
        private String _baseKey = null;

        /**
         * "ig.x" gets an empty scope and keeps its key; "ig{name}.x" gets scope "name" and key
         * "ig.x". Any other key leaves the base key null and is invalid. Everything is
         * lower-cased, so scopes compare case-insensitively.
         */
        public ScopedKey(String key)
        {
            String lkey = key.toLowerCase();
            if (lkey.startsWith(GLOBAL_PROPERTY_PREFIX))
            {
                _instanceScope = "";
                _baseKey = lkey;
            }
            else
            {
                // This is an instance scale override
                // Convert to the default IG graph property to simplify conversion
                int end = lkey.indexOf(INSTANCED_PROPERTY_SUFFIX);
                if (end != -1 && lkey.startsWith(INSTANCED_PROPERTY_PREFIX))
                {
                    _instanceScope = lkey.substring(INSTANCED_PROPERTY_PREFIX.length(), end);
                    _baseKey = GLOBAL_PROPERTY_SCOPE + "." + lkey.substring(end + INSTANCED_PROPERTY_SUFFIX.length());
                }
            }
        }

        /**
         * An exact scope match always applies. The global scope, or a parent scope (the instance
         * name starts with scope plus "."), applies only if no key has set it yet or the earlier
         * scope is no longer. Equal lengths let the later key win. Example: for graph "a.b",
         * "ig{a}.k" replaces a global "ig.k" but not "ig{a.b}.k".
         */
        public boolean overridesInstanceScope(String instanceName, String overrideInstance)
        {
            // Setting null will have the same effect as the empty string
            // Convert to lowercase so compare will be insensitive
            if (instanceName == null)
            {
                instanceName = "";
            }

            instanceName = instanceName.toLowerCase();
            boolean result = false;

            if (isValid())
            {
                if (instanceName.equals(_instanceScope))
                {
                    result = true;
                }
                else if (_instanceScope.isEmpty() || instanceName.startsWith(_instanceScope + "."))
                {
                    // Only override if the new setting does not match a setting that has a
                    // longer instance name has precedence.
                    if (overrideInstance == null || _instanceScope.length() >= overrideInstance.length())
                    {
                        result = true;
                    }
                }
            }

            return result;
        }

        public boolean isValid()
        {
            return (_baseKey != null);
        }

        public String getInstanceScope()
        {
            return _instanceScope;
        }

        public String getKey()
        {
            return _baseKey;
        }
    }

}
