package com.solnevia.tools.placement;

import com.solnevia.ConfigurationException;
import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityTools;
import com.objy.db.internal.tools.ToolParameters;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placement set-up steps run while a graph is created, through the Objectivity/DB placement
 * tools.
 */
public class PlacementTools
{
    private static final Logger logger = LoggerFactory.getLogger(PlacementTools.class);

    private static final String POOL_SIZE_PROPERTY = "Placement.PreAllocContainerCount";
    private static final String PMD_FILE_PROPERTY = "Placement.PmdFilePath";

    private PlacementTools()
    {
    }

    /**
     * Creates poolSize containers up front for each default placer of the imported placement
     * model, by running "createcontainers -count poolSize -bootfile bootFile". Without an
     * objectplacer switch the tool works on the default placers. A pool size of 0 does nothing.
     *
     * @param bootFile boot file of the graph.
     * @param poolSize the PreAllocContainerCount property as written.
     * @throws ConfigurationException if poolSize is not a whole number of 0 or more.
     */
    public static void preCreateContainersForDefaultPlacers(String bootFile, String poolSize) throws ConfigurationException
    {
        int count;
        try
        {
            count = Integer.parseInt(poolSize.trim());
        }
        catch (NumberFormatException e)
        {
            throw ConfigurationException.BAD_FORMAT_VALUE(POOL_SIZE_PROPERTY, e);
        }
        if (count < 0)
        {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE(POOL_SIZE_PROPERTY, poolSize);
        }
        if (count == 0)
        {
            return;
        }

        logger.debug("Pre-creating {} containers for the default placers of {}", count, bootFile);

        ToolParameters params = new ToolParameters();
        params.add(ObjectivityTools.SWITCH_COUNT, Integer.toString(count));
        params.add(ObjectivityTools.SWITCH_BOOT, bootFile);
        ObjectivityTools.executeUTICommand(ObjectivityTools.COMMAND_CREATE_CONTAINERS, params);
    }

    /**
     * Imports the user's placement model on top of the default one, by running
     * "importplacement -infile pmdFilePath -bootfile bootFile".
     *
     * @param bootFile boot file of the graph.
     * @param pmdFilePath the PmdFilePath property: path of the user's placement model file.
     * @throws ConfigurationException if the model file does not exist.
     * @throws StorageException (unchecked) if the import fails.
     */
    public static void loadUserModel(String bootFile, String pmdFilePath) throws ConfigurationException
    {
        if (!new File(pmdFilePath).isFile())
        {
            throw ConfigurationException.BAD_PROPERTY_VALUE(PMD_FILE_PROPERTY, pmdFilePath + " (no such file)");
        }

        logger.debug("Importing placement model {} into {}", pmdFilePath, bootFile);

        try
        {
            ToolParameters params = new ToolParameters();
            params.add(ObjectivityTools.SWITCH_INFILE, pmdFilePath);
            params.add(ObjectivityTools.SWITCH_BOOT, bootFile);
            ObjectivityTools.executeUTICommand(ObjectivityTools.COMMAND_PMD_TO_FD, params);
        }
        catch (StorageException e)
        {
            throw StorageException.ON_MODEL_LOAD_ERROR(pmdFilePath, e);
        }
    }
}
