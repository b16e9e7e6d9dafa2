package com.solnevia.indexing.impl;

import com.solnevia.GraphRuntimeException;
import com.objy.as.app.Class_Object;
import com.objy.as.app.Class_Position;
import com.objy.db.app.ooObj;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

/**
 * Represents a connection to a Lucene database for performing transactional operations.
 */
public class LuceneTransaction
{
	public Directory luceneDir;
	public IndexWriter iWriter;
	public IndexSearcher iSearcher;
	public PerFieldAnalyzerWrapper iAnalyzer;
	/**
	 * The default StandardAnalyzer is built with this version.
	 */
	public Version luceneVersion = Version.LUCENE_30;
	public Map<String, Class_Position> attributePositionMap;

	/**
	 * Creates a Lucene transaction that opens a connection to the provided directory path
	 * @param inDirectoryPath
	 * @throws IOException
	 */
	public LuceneTransaction(String inDirectoryPath) throws IOException
	{
		setDirectory(inDirectoryPath);
		setDefaultAnalyzer(new StandardAnalyzer(this.luceneVersion));
		this.attributePositionMap = new HashMap<String, Class_Position>();
	}

	/**
	 * Creates a Lucene transaction that opens a connection to the provided directory path
	 * using the given default analyzer (a StandardAnalyzer when none is given).
	 * @param inDirectoryPath
	 * @param inDefaultAnalyzer
	 * @throws IOException
	 */
	public LuceneTransaction(String inDirectoryPath, Analyzer inDefaultAnalyzer) throws IOException
	{
		setDirectory(inDirectoryPath);
		// A null analyzer falls back to StandardAnalyzer, as in the one-argument constructor.
		setDefaultAnalyzer(inDefaultAnalyzer != null ? inDefaultAnalyzer : new StandardAnalyzer(this.luceneVersion));
		this.attributePositionMap = new HashMap<String, Class_Position>();
	}

	/**
	 * Adds a custom analyzer used to describe how a field should be searched, indexed, stored.
	 * @param inFieldName
	 * @param inAnalyzer
	 */
	public void setCustomFieldAnalyzer(String inFieldName, Analyzer inAnalyzer)
	{
		iAnalyzer.addAnalyzer(inFieldName, inAnalyzer);
	}

	/**
	 * Set the default analyzer, with Keyword analyzers for the IGOID and IGClassName fields.
	 * @param inAnalyzer
	 */
	private void setDefaultAnalyzer(Analyzer inAnalyzer)
	{
		// KeywordAnalyzer indexes IGOID and IGClassName as one untokenized term each, so
		// exact-match lookups on them do not depend on the default analyzer.
		iAnalyzer = new PerFieldAnalyzerWrapper(inAnalyzer);
		iAnalyzer.addAnalyzer("IGOID", new KeywordAnalyzer());
		iAnalyzer.addAnalyzer("IGClassName", new KeywordAnalyzer());
	}

	/**
	 * Set directory of index to use.
	 * @param inDirectoryPath
	 * @throws IOException
	 */
	public void setDirectory(String inDirectoryPath) throws IOException
	{
		luceneDir = FSDirectory.open(new File(inDirectoryPath));
	}

	/**
	 * Open an IndexWriter for this LuceneTransaction.
	 * @throws CorruptIndexException
	 * @throws LockObtainFailedException
	 * @throws IOException
	 */
	public void openIndexWriter() throws CorruptIndexException,
			LockObtainFailedException, IOException
	{
		// Does nothing when no directory is set or a writer is already open, so repeated calls
		// reuse one writer.
		if (luceneDir != null)
		{
			if (iWriter == null)
			{
				// UNLIMITED indexes every token of a field instead of truncating long values.
				iWriter = new IndexWriter(luceneDir, iAnalyzer,
						IndexWriter.MaxFieldLength.UNLIMITED);
			}
		}
	}

	/**
	 * Close an IndexWriter for this LuceneTransaction.
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	public void closeIndexWriter() throws CorruptIndexException, IOException
	{
		if (iWriter != null)
		{
			iWriter.close();
			// Cleared so the next openIndexWriter creates a new writer.
			iWriter = null;
		}
	}

	/**
	 * Open an IndexSearcher for this LuceneTransaction.
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	public void openIndexSearcher(boolean readOnly) throws CorruptIndexException, IOException
	{
		// readOnly only takes effect when a new searcher is created. An open searcher is reused as
		// it is.
		if (iSearcher == null)
		{
			iSearcher = new IndexSearcher(luceneDir, readOnly);
		}
	}

	/**
	 * Close an IndexSearcher for this LuceneTransaction.
	 * @throws IOException
	 */
	public void closeIndexSearcher() throws IOException
	{
		if (iSearcher != null)
		{
			iSearcher.close();
			iSearcher = null;
		}
	}
	
	/**
	 * A cache for getting the position information for fields inside the OI object.
	 * @param inObject
	 * @param inFieldName
	 * @return Class_Position of the provided field in the inObject
	 */
	public Class_Position getAttributePosition(ooObj inObject, String inFieldName)
	{
		// The key is the runtime class name plus the field, e.g. com.x.Person.name, so each
		// subclass gets its own entry.
		String key = inObject.getClass().getName() + "."+inFieldName;
		if(attributePositionMap.containsKey(key))
		{
			return attributePositionMap.get(key);
		}
		else
		{
			Class_Object obj = new Class_Object(inObject);
			Class_Position pos = obj.position_in_class(inFieldName);
			this.attributePositionMap.put(key,pos);
			return pos;
		}
	}
	
	/**
	 * 
	 * @param inFullyQualifiedName - a fully qualified name, e.g., aa.bb.cc.dd.ee.EmployeeRecord
	 * @return the part of the name after the last dot
	 */
	public String removeNameSpace( String inFullyQualifiedName)
	{
		// For example aa.bb.EmployeeRecord gives EmployeeRecord, and a name without dots is
		// returned unchanged.
		int lastDot = inFullyQualifiedName.lastIndexOf('.');
		if (lastDot == -1)
			return inFullyQualifiedName;
		
		return inFullyQualifiedName.substring(lastDot+1);
	}
	
	public void beginReadTransaction()
	{
		try
		{
			this.openIndexSearcher(true);
		}
		catch (CorruptIndexException e)
		{
			throw new GraphRuntimeException("Could not begin interaction with Lucene database: " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new GraphRuntimeException("Could not begin interaction with Lucene database: " + e.getMessage(), e);
		}
	}
	
	public void endTransaction()
	{
		try
		{
			// The searcher closes before the writer. If that close throws, the writer stays open.
			this.closeIndexSearcher();
			this.closeIndexWriter();
		}
		catch (CorruptIndexException e)
		{
			throw new GraphRuntimeException("Could not end interaction with Lucene database: " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new GraphRuntimeException("Could not end interaction with Lucene database: " + e.getMessage(), e);
		}
	}

}
