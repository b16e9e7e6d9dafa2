/*
 * Turns the ContainerRange, ContainerSize and ContainerGrowth strings of one named storage
 * specification into container counts, sizes in KB and a growth percentage. Each field starts from
 * its Definitions default, and a setting overrides it only when it parses. The finished values are
 * then checked together against sign and count limits, and any failure is raised as a
 * ConfigurationException naming the property.
 */
package com.solnevia.impl.plugins.adp.config;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.plugins.adp.Definitions;
import com.solnevia.impl.plugins.adp.Utilities;

class StorageSpec
{
    public int initialContainers = Definitions.DEFAULT_INITIAL_CONTAINERS;
    /**
     * The default, 65530, is also the largest maximum accepted below.
     */
    public int maximumContainers = Definitions.DEFAULT_MAXIMUM_CONTAINERS;
    public int initialContainerSizeKB = Definitions.DEFAULT_INITIAL_CONTAINER_SIZEKB;
    public int maxContainerSizeKB = Definitions.DEFAULT_MAXIMUM_CONTAINER_SIZEKB;
    public short containerGrowthPercentage = Definitions.DEFAULT_CONTAINER_GROWTH;

    public static StorageSpec fromConfig(String name, String containerRange, String containerSize, String containerGrowth)
        throws ConfigurationException
    {
        StorageSpec spec = new StorageSpec();

        // Values come in the format <value>:[*|<value>]
        String[] components = Utilities.getCleanedTokens(containerRange.split(":"));
        // A range is used only when it yields exactly two cleaned tokens, so "4:*" sets four
        // initial containers and keeps the default maximum, while an empty or one-token value
        // leaves both defaults unchanged.
        if (components.length == 2) {
            try {
                spec.initialContainers = Integer.parseInt(components[0]);
                if (!components[1].equals("*")) {
                    spec.maximumContainers = Integer.parseInt(components[1]);
                }
            }
            catch (Exception e) {
                throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.StorageSpec." + name + "." + "ContainerRange", e);
            }
        }

        // Extract the Container Size settings
        // Values come in the format [*|<value>]:[*|<value>]
        components = Utilities.getCleanedTokens(containerSize.split(":"));
        // Either side may be "*" to keep its default size. Other sides go through
        // Utilities.parseDataSizeInKB, and any parse failure is reported against ContainerSize.
        if (components.length == 2) {
            try {
                if (!components[0].equals("*")) {
                    spec.initialContainerSizeKB = Utilities.parseDataSizeInKB(components[0]);
                }
                if (!components[1].equals("*")) {
                    spec.maxContainerSizeKB = Utilities.parseDataSizeInKB(components[1]);
                }
            }
            catch (Exception e) {
                throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.StorageSpec." + name + "." + "ContainerSize", e);
            }
        }

        // Extract Container Growth percentage
        String growth = containerGrowth.trim();
        if (!growth.isEmpty() && !growth.equals("*")) {
            try {
                // Short.parseShort throws for values above 32767 or for non-numbers, and these
                // become a ContainerGrowth format error.
                spec.containerGrowthPercentage = Short.parseShort(growth);
            }
            catch (Exception e) {
                throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.StorageSpec." + name + "." + "ContainerGrowth", e);
            }
        }

        // Make sure the values are within range
        if (spec.initialContainerSizeKB < 0 || spec.maxContainerSizeKB < 0 || spec.maximumContainers < 0 || spec.containerGrowthPercentage < 0) {
            // parseInt and parseShort accept a leading minus, so negative values are caught here
            // rather than as format errors.
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.StorageSpec." + name, "Container size settings cannot be negative");
        }

        // Check additional range limitations
        if (spec.initialContainers < 0) {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.StorageSpec." + name, "Initial container count cannot be negative");
        }

        // This is checked before the upper limit, so "10:5" fails here because the initial count
        // exceeds the maximum.
        if (spec.initialContainers > spec.maximumContainers) {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.StorageSpec." + name, "Initial containers cannot exceed maximum");
        }

        // 0xFFFA is 65530, so a range of "1:70000" passes the earlier checks and is rejected here.
        if (spec.maximumContainers > 0xFFFA) {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.StorageSpec." + name, "Container count must not exceed 65530");
        }

        return spec;
    }
}
