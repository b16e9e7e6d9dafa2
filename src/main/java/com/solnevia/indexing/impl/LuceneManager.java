/*
 * Builds and holds two maps keyed by Lucene instance name: one from name to index directory path,
 * and one from name to an open LuceneTransaction. The properties constructor reads a
 * comma-separated list of instance names from the "Indexing.Lucene" scope and requires each name's
 * Path property to be an existing directory. The copy constructor opens new transactions for the
 * same paths, and addInstance adds one name at a time. Lookups return null or empty while nothing
 * is configured. A static helper walks a schema class's base classes to pick the most general one
 * that still holds all requested fields.
 */
package com.solnevia.indexing.impl;

import com.solnevia.ConfigurationException;
import com.solnevia.GraphRuntimeException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.indexing.IndexException;
import com.objy.as.app.d_Attribute;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Handles the initialization and configuration of the Lucene indexing
 * factories which are stored in the LuceneScope. Configuration of these
 * factories also checks directory information of the indexes to ensure
 * proper set up of the Instances that have attributes indexed by
 * Lucene.
 */
public class LuceneManager
{

	/**
	 * Set only by the properties constructor; stays null for managers made by copying.
	 */
	GraphProperties localProperties;
	private final static String LUCENE_SCOPE_NAME = "Indexing.Lucene";
	private final static String LUCENE_INSTANCE_NAME = "Instances";
	private final static String LUCENE_PATH_NAME = "Path";
	private boolean luceneConfigured = false;
	/**
	 * Stays null when copying an unconfigured manager, which is why the path getters check for
	 * null.
	 */
	private HashMap<String, String> instancePathMap;
	/**
	 * Can stay null while luceneConfigured is false, so every reader of this map checks that flag
	 * first.
	 */
	private HashMap<String, LuceneTransaction> instanceTransactionMap;

	public LuceneManager(LuceneManager inLuceneManager)
	{
		// When the source is unconfigured, both maps stay null and the flag stays false;
		// addInstance then creates the maps on its first call.
		if(inLuceneManager.isLuceneConfigured())
		{
			this.luceneConfigured = inLuceneManager.isLuceneConfigured();
			instancePathMap = new HashMap<String, String>();
			instancePathMap.putAll(inLuceneManager.getInstancePathMap());
	
			instanceTransactionMap = new HashMap<String, LuceneTransaction>();
			// Each copied path gets its own new LuceneTransaction, so the two managers do not
			// share searcher or writer objects.
			Iterator<String> itr = instancePathMap.keySet().iterator();
			String instanceName = null;
			LuceneTransaction luceneTransaction = null;
	
			while (itr.hasNext())
			{
				instanceName = itr.next();
				try
				{
					luceneTransaction = new LuceneTransaction(instancePathMap.get(instanceName));
				} catch (IOException e)
				{
					// Wrapped unchecked because this constructor declares no checked exception.
					throw new GraphRuntimeException("Lucene is not configured corrently.", e);
				}
				instanceTransactionMap.put(instanceName, luceneTransaction);
			}
		}
	}

	public void addInstance(String inInstance, String inPath)
	{
		// Maps are reset only while unconfigured; after the first successful add they are reused.
		if(!this.isLuceneConfigured())
		{
			instancePathMap = new HashMap<String, String>();
			instanceTransactionMap = new HashMap<String, LuceneTransaction>();
		}
		// A duplicate name is ignored, so the first path stays even when inPath differs.
		if (instancePathMap.containsKey(inInstance) == false)
		{
			LuceneTransaction luceneTransaction = null;
			try
			{
				luceneTransaction = new LuceneTransaction(inPath);
			} catch (IOException e)
			{
				throw new GraphRuntimeException("Lucene is not configured corrently.", e);
			}
			// Both maps change only after the transaction opened, so a failed open adds nothing.
			instancePathMap.put(inInstance, inPath);
			instanceTransactionMap.put(inInstance, luceneTransaction);
			this.luceneConfigured = true;
		}
	}

	public LuceneManager(GraphProperties inProperties) throws ConfigurationException
	{
		instancePathMap = new HashMap<String, String>();
		localProperties = inProperties.getScopedProperties(LUCENE_SCOPE_NAME);

		String instances = localProperties.getProperty(LUCENE_INSTANCE_NAME);

		if (instances != null)
		{
			//account for spaces or not that may be placed in configuration file.
			String[] tempArray = instances.replaceAll(" ", "").split(",");
			
			// For "a, b" the names are "a" and "b"; only spaces are removed, not tabs.
			for (String instanceName : tempArray)
			{
				// For instance "a" the key read is "a.Path".
				String path = localProperties.getProperty(instanceName + "." + LUCENE_PATH_NAME);
				if (path != null && new File(path).isDirectory())
				{
					String instanceKey = null;
					LuceneTransaction luceneTransaction = null;
					instancePathMap.put(instanceName, path);
					// The transaction map is recreated and refilled from the whole path map for
					// each valid name, so after the loop it holds one transaction per listed name.
					instanceTransactionMap = new HashMap<String, LuceneTransaction>();
					for (Iterator<String> itr = instancePathMap.keySet().iterator(); itr.hasNext();)
					{
						instanceKey = itr.next();
						try
						{
							luceneTransaction = new LuceneTransaction(instancePathMap.get(instanceKey));
						} catch (IOException e)
						{
							throw new ConfigurationException("Lucene is not configured corrently.", e);
						}
						instanceTransactionMap.put(instanceKey, luceneTransaction);
					}
					luceneConfigured = true;
				} else
				{
					// A missing or non-directory path for any one name aborts construction of the
					// whole manager.
					luceneConfigured = false;
					throw new ConfigurationException("Lucene is not configured correctly. "
							+ "Found no/invalid path for " + instanceName + " instance.");
				}
			}
		}
	}

	public boolean isLuceneConfigured()
	{
		return luceneConfigured;
	}

	public String getPathForInstance(String inInstanceName)
	{
		if (instancePathMap != null)
			return instancePathMap.get(inInstanceName);
		else
			return null;
	}

	public Set<String> getInstances()
	{
		if (instancePathMap != null)
			return instancePathMap.keySet();
		else
			return Collections.emptySet();
	}

	/**
	 * Returns the internal map itself, which is why the copy constructor copies it with putAll
	 * instead of keeping it.
	 */
	public Map<String, String> getInstancePathMap()
	{
		if (instancePathMap != null)
			return instancePathMap;
		else
			return Collections.emptyMap();
	}
	
	/**
	 * Close all transactions used by Lucene.
	 */
	public void endLuceneTransactions()
	{
		// The flag guards the map, which may be null while unconfigured.
		if (luceneConfigured)
		{
			for (Iterator<LuceneTransaction> itr = instanceTransactionMap.values().iterator(); itr.hasNext();)
			{
				LuceneTransaction luceneTx = itr.next();
				luceneTx.endTransaction();
			}
		}
	}
	
	/**
	 * Get Lucene transaction for an Lucene index name.
	 * @param inIndexName
	 * @return LuceneTransaction being used for the index name.
	 */
	public LuceneTransaction getTransactionForIndexName(String inIndexName)
	{
		if (luceneConfigured)
		{
			return instanceTransactionMap.get(inIndexName);
		}
		else
			return null;
	}
	
	/**
	 * The requested class is the starting answer and is not itself checked. Base classes are
	 * visited in iterator order, and the last one whose own and inherited attributes include every
	 * field wins; the first one missing a field stops the walk. Example: if the iterator yields B
	 * then A, and B has all the fields but A lacks one, B is returned. With an empty field array
	 * every base class qualifies.
	 */
	public static String getBestClassWithFields(String inClassName, String[] inFieldNames) throws IndexException
	{
		d_Class requestedClass = d_Module.top_level().resolve_class(inClassName);
		if (requestedClass == null)
		{
			throw new IndexException("Class named " + inClassName + " was not found in database schema.");
		} else
		{
			Iterator<d_Class> baseClassItr = requestedClass.base_classes_plus_inherited();
			d_Class baseClass = null;
			d_Class lastContainedClass = requestedClass;
			while (baseClassItr.hasNext())
			{
				boolean classContainsAllFields = true;
				baseClass = baseClassItr.next();
				ArrayList<String> baseClassAttributes = new ArrayList<String>();
				Iterator<d_Attribute> baseClassAttributeItr = baseClass.attributes_plus_inherited();
				while (baseClassAttributeItr.hasNext())
				{
					baseClassAttributes.add(baseClassAttributeItr.next().name());
				}
				for (String fieldName : inFieldNames)
				{
					if (!baseClassAttributes.contains(fieldName))
					{
						classContainsAllFields = false;
						break;
					}
				}
				if (classContainsAllFields == false)
				{
					break;
				} else
				{
					lastContainedClass = baseClass;
				}
			}

			String returnValue = null;
			String namespaceName = lastContainedClass.namespace_name();
			if(namespaceName == null)
			{
				returnValue = lastContainedClass.name();
			}
			else
			{
				// Underscores in the namespace become dots: namespace "x_y" with class "Item"
				// gives "x.y.Item".
				returnValue = namespaceName.replaceAll("_", ".") + "." + lastContainedClass.name();				
			}
			return returnValue;
		}
	}
	
}
