package com.solnevia.indexing.impl;

import com.solnevia.Element;
import com.solnevia.GraphException;
import com.solnevia.impl.SolneVia;
import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.impl.schema.SchemaUtilities;
import com.solnevia.indexing.IndexException;
import com.solnevia.indexing.IndexIterable;
import com.solnevia.indexing.LuceneIndex;
import com.objy.as.app.Class_Object;
import com.objy.as.app.Class_Position;
import com.objy.as.app.d_Attribute;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.db.ObjectNotPersistentException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldCollector;

/**
 * 
 * <b> This class represents a generic way to do Lucene Searches, and direct Lucene Indexing.</b>
 * <br>
 * <br>This class allows a user to perform indexing and searching through the use of the Apache Lucene Libraries.
 * Apache Lucene is an open source Full-feature text search engine library in Java which allows for anybody
 * to build the features they want through its API's.
 * <br>
 * <br> There are 2 forms of indexing allowed through this class, one is Persistent and the other is Virtual.
 * <br>
 * <br> Persistent indexing is the abilty to index the values off a persistent SolneVia Object as those
 * values are currently stored within the SolneVia Datastore
 * <br> Virtual indexing is the ability to index persistent Objects with values supplied by the caller.
 * 
 *
 */

public class LuceneIndexImpl<T extends Element> implements LuceneIndex<T>
{
	private String className;
	private String requestedClassName;
	private String[] fields;
	private String indexName;
	private LuceneTransaction luceneTx;
	
	
	private static final int SINGLE_LOOKUP_LIST_SIZE = 200;
	private int lookupMaxResults = SINGLE_LOOKUP_LIST_SIZE;
	private boolean checkExactBehavior = false;
	private TreeSet<String> nonAnalyzedFields = null;
	
	/**
	 * Registers the class and resolves the best class holding all fields. Then checks each field,
	 * creates the persistent record if absent and makes sure the index can be opened. Throws if
	 * Lucene has no transaction for indexName.
	 */
	protected LuceneIndexImpl(String indexName, String className, String ... fields) throws IndexException
	{
		try
		{
			Connection.current().registerClass(className);
		}
		catch(com.objy.db.ObjyRuntimeException e)
		{
			throw new IndexException("Error occured when registering class "+ className + ": " + e.getMessage(), e);
		}
		
		// Get actual type:
		String inClassName = className;
		requestedClassName = className;
		// this.className may differ from the requested name. In the rest of this constructor,
		// unqualified className is still the parameter.
		this.className = LuceneManager.getBestClassWithFields(className, fields);
	
		this.fields = fields;
		
		// get the field list from database for class, or super classes.
		List<String> propNames = SchemaUtilities.getPropertyNamesForType(SchemaManager.getTypeIdForClassName(className));
		// Fields are checked against the requested class's properties, including those of its
		// super classes.
		for(String fld : this.fields)
		{
			if(!propNames.contains(fld))
				throw new IndexException("Field \"" + fld + "\" not found in class " + this.className);
		}
		
		this.indexName = indexName;
		
		LuceneManager luceneMan = SolneVia.getSessionData(Session.getCurrent()).getSessionIndexData().getLuceneManager();
		luceneTx = luceneMan.getTransactionForIndexName(indexName);
		
		if (luceneTx == null)
			throw new IndexException("Lucene is not configured for index named " + indexName);
		
		LuceneIndexRecord indexRec = null;
		try
		{
			indexRec = IndexAdmin.getLuceneIndexRecordByName(indexName, null, className);
		}
		catch (IndexException e)
		{
			// Only this exact message means "no record yet". Any other IndexException propagates,
			// so this check depends on that text.
			if(e.getMessage().equals("Could not find LuceneIndex record"))
				indexRec = null;
			else
				throw e;
		}
		
		if(indexRec == null)
		{
			// Both class slots get the requested name here, since className is the parameter.
			indexRec = new LuceneIndexRecord(indexName, inClassName, className, fields);
			indexRec.persist();
		}
		
		try
		{
			// With no open writer, one is opened and closed at once. An already open writer is
			// left as is.
			if(luceneTx.iWriter == null)
			{
				luceneTx.openIndexWriter();
				luceneTx.closeIndexWriter();
			}
		}
		catch(IOException e)
		{
			throw new IndexException(e);
		}
	}
	
	/**
	 * Rebuilds the index from its stored record and starts a read transaction, which the other
	 * constructor does not do.
	 */
	protected LuceneIndexImpl(LuceneIndexRecord indexRecord) throws IndexException
	{
		className = indexRecord.getClassName();
		requestedClassName = indexRecord.getRequestedClassName();
		fields = indexRecord.getIndexedFields();
		indexName = indexRecord.getIndexName();
		
		LuceneManager luceneMan = SolneVia.getSessionData(Session.getCurrent()).getSessionIndexData().getLuceneManager();
		luceneTx = luceneMan.getTransactionForIndexName(indexName);
		
		if (luceneTx == null)
			throw new IndexException("Lucene is not configured for index named " + indexName);
		
		luceneTx.beginReadTransaction();
	}
	
	//--------------------------------Virtual indexing----------------------------------------------------------
	/**
	 * Adds the element to the index, using the given values for the indexed fields.
	 * @param element - Element object to index
	 * @param values
	 * 	- the array of values related to the fields in the lucene field
	 * 	- the values order MUST reflect the same order of the fields used in the lucene index
	 * @exception IndexException
	 */

	@Override
	public void put(T element, Object ... values) throws IndexException
	{
		// Writes need a writer opened beforehand. Values are matched to fields by position.
		if(luceneTx.iWriter == null)
			throw new IndexException("Attempted to change LuceneIndex without opening a Lucene writer." +
					" Ensure LuceneIndex.beginLuceneWriter() is called before using this method. ");
		
		ooObj obj = (ooObj) element;

		Document doc = IGDocument.VDocument(className, obj, fields, nonAnalyzedFields, values);
		
		try
		{
			luceneTx.iWriter.addDocument(doc, luceneTx.iAnalyzer);
		} 
		catch (CorruptIndexException e)
		{
			throw new IndexException("CorruptIndexException occured", e);
		} 
		catch (IOException e)
		{
			throw new IndexException("IOException occured", e);
		}
	}
	
	
	/**
	 * A method to query the lucene index and allow you to limit the number of results to return.
	 * @param defaultField that is to be searched against
	 * 	- will only accept a field that has been previously indexed.
	 * @param value to be searched for
	 * @param maxResults - the number of results to return
	 * @return List - of matching elements
	 * @throws CorruptIndexException
	 * @throws IOException
	 * @throws ParseException
	 */
	@Override
	public List<T> lookup(String defaultField, Object value, int maxResults, boolean checkExact) throws CorruptIndexException, IOException, ParseException
	{
		return lookup(defaultField, value, maxResults, checkExact, null, false, false);
	}
	
	/**
	 * A method to query the lucene index and allow you to limit the number of results to return.
	 * @param defaultField that is to be searched against
	 * 	- will only accept a field that has been previously indexed.
	 * @param value to be searched for
	 * @param maxResults - the number of results to return
	 * @param checkExact - if set to true will always check the objects indexed against the attribute values of the queried for value.
	 * @param sortField - if non-null this specifies a field to use for sorting the query results, an exception will be thrown if this field is invalid or not sortable
	 * @param sortReverse - true if the sort is to be done in reverse, false for normal forward order
	 * @param allowLeadingWildcard - true if a leading wildcard should be allowed in the query, false otherwise
	 * @return List - of matching elements
	 * @throws CorruptIndexException
	 * @throws IOException
	 * @throws ParseException
	 */
	@Override
	public List<T> lookup(String defaultField, Object value, int maxResults, boolean checkExact, String sortField, boolean sortReverse, boolean allowLeadingWildcard) throws CorruptIndexException, IOException, ParseException
	{
		// Every lookup begins a read transaction before searching.
		luceneTx.beginReadTransaction();
		
		String queryString = "";
		Query query;
		
		// A ready Query is used as is and queryString stays empty, so checkExact can only accept
		// attributes whose value is empty.
		if (value instanceof Query)
		{
			query = (Query)value;
		}
		else
		{
			QueryParser qp = new QueryParser(luceneTx.luceneVersion, defaultField, luceneTx.iAnalyzer);
			queryString =  IGDocument.getString(value);
	
			if (allowLeadingWildcard)
				qp.setAllowLeadingWildcard(true);	
			query = qp.parse(queryString);
		}
		
		ScoreDoc[] hits = null;
		
		if (sortField == null)
		{
			// No filter; returns at most maxResults hits, ranked by score.
			TopDocs hitDocs = luceneTx.iSearcher.search(query, null, maxResults);
			hits = hitDocs.scoreDocs;
		}
		else
		{
			// sorted query, by the type of the sort field in the schema; a field the schema cannot
			// type is sorted as text
			int sortType;
			try
			{
				sortType = getSortFieldType(SchemaUtilities.getTypeOfProperty(sortField, SchemaManager.getTypeIdForClassName(className)));
			}
			catch (GraphException e)
			{
				sortType = SortField.STRING;
			}
			
			SortField lucSortField = new SortField(sortField, sortType, sortReverse);
			Sort sort = new Sort(lucSortField);
			
			// Fills sort fields, skips score and max-score tracking, and assumes documents are
			// scored in order.
			TopFieldCollector topCollector = TopFieldCollector.create(sort, maxResults, true, false, false, true);
			luceneTx.iSearcher.search(query, topCollector);
			
			TopDocs hitDocs = topCollector.topDocs();
			hits = hitDocs.scoreDocs;
		}
		
		List<T> results = new ArrayList<T>();
		
		ooFDObj fd = Session.getCurrent().getFD();
		// Hits whose object cannot be resolved or is no longer valid are skipped, so fewer than
		// maxResults elements may come back.
		for (int i=0; i<hits.length; i++)
		{
			Document doc = luceneTx.iSearcher.doc(hits[i].doc);
			
			// A document may hold several IGOID values; the last one is used.
			String sOID = doc.getValues("IGOID")[doc.getValues("IGOID").length-1];
			
			ooObj previousKey = null;
			try
			{
				previousKey = (ooObj) fd.objectFrom(sOID);
			}
			catch (ObjyRuntimeException e)
			{
				//Swallow exception on the idea that the object wanted for retrieval may have been deleted
				//		in the store or changed in a significant way. So obtaining the object by OID and reading
				//		from it won't work anyways
				continue;
			}
			
			if (previousKey.isValid())
			{
				previousKey.fetch();
				
				if (checkExact)
				{	
					//Check the indexed extra field date against the current object's datastore data to verify if the object class's match
					//check between the indexed doc and the storage
					String docClassName;
					docClassName = doc.getValues("IGClassName")[doc.getValues("IGClassName").length-1];
					Class_Object co = new Class_Object(previousKey);
					d_Class dc = co.type_of();
	
					boolean classesMatch = false;
					
					// Classes match if the document's class equals the index class, the stored
					// object derives from the index class, or the index class derives from the
					// document's class.
					if (docClassName.equals(className))
						classesMatch = true;
					else if (dc.has_base_class(luceneTx.removeNameSpace(className)))
						classesMatch = true;
					else if (d_Module.top_level().resolve_class(className).has_base_class(luceneTx.removeNameSpace(docClassName)))
						classesMatch = true;
					
					if (classesMatch)
					{
						d_Attribute da = dc.attribute_at_position(luceneTx.getAttributePosition(previousKey, defaultField));
						
						String docvalue="";
						// Only string and basic attributes are read; other types leave docvalue
						// empty. The check is an exact text match against queryString.
						if (da.type_of().is_string_type())
							docvalue = co.get_string(luceneTx.getAttributePosition(previousKey, defaultField)).toString();
						else if (da.type_of().is_basic_type())
							docvalue = co.get_numeric(luceneTx.getAttributePosition(previousKey, defaultField)).toString();	
						
						//run the comparison on the information
						if (docvalue.equals(queryString))
							results.add((T) previousKey);
					}
				}
				else
				{
					results.add((T)previousKey);
				}
			}
		} 
		
		return results;
	}
	
	/**
	 * Fetches up to SINGLE_LOOKUP_LIST_SIZE hits and returns the first, or null when none pass the
	 * checks.
	 */
	private T lookup(String defaultField, Object value, boolean checkExact) throws CorruptIndexException, IOException, ParseException
	{
		List<T> list = lookup(defaultField, value, SINGLE_LOOKUP_LIST_SIZE, checkExact);
		
		if (list.size() > 0)
			return list.get(0);
		else
			return null;
	}

	/**
	 * Clears every document in the writer for this index name, then deletes all records with that
	 * name. Needs an open writer.
	 */
	protected static void removeIndexesForIndexName(String indexName) throws IndexException
	{
		LuceneManager luceneMan = SolneVia.getSessionData(Session.getCurrent()).getSessionIndexData().getLuceneManager();
		LuceneTransaction lt = luceneMan.getTransactionForIndexName(indexName);
		
		try
		{
			if (lt == null)
				throw new IndexException("Lucene is not configured");
			
			lt.iWriter.deleteAll();
		}
		catch (IOException e)
		{
			throw new IndexException(e);
		}
		
		List<LuceneIndexRecord> rcds = IndexAdmin.getAllLuceneIndexRecordForName(indexName);
		for (LuceneIndexRecord rcd : rcds)
		{
			rcd.delete();
		}
	}
	
	/**
	 * 
	 * Deletes the documents indexed for this index's class and removes the index record.
	 *  
	 */
	@Override
	public void drop() throws IndexException
	{
		try
		{
			if(luceneTx.iWriter == null)
				throw new IndexException("Attempted to change LuceneIndex without opening a Lucene writer. " +
						"Ensure LuceneIndex.beginLuceneWriter() is called before using this method. ");
			
			QueryParser qp = new QueryParser(luceneTx.luceneVersion, "IGClassName", luceneTx.iAnalyzer);
			
			// Escaping makes the class name match literally. Only documents whose IGClassName
			// matches are removed, and then this index's record.
			Query query = qp.parse(QueryParser.escape(className));
			luceneTx.iWriter.deleteDocuments(query);
			
			LuceneIndexRecord rcd = IndexAdmin.getLuceneIndexRecordByName(indexName, requestedClassName, null);
			rcd.fetch();
			rcd.delete();
		} 
		catch (IOException e)
		{
			throw new IndexException(e);
		} 
		catch (ParseException e)
		{
			throw new IndexException(e);
		}
	}

	/**
	 * Counts by walking get(), so the result is capped at lookupMaxResults, which is 200 by
	 * default.
	 */
	@Override
	public long count(String defaultField, Object value) throws IndexException
	{
		IndexIterable<T> i = get(defaultField, value);
		long count = 0;
		for (T el : i)
		{
			count++;
		}
		return count;
	}

	/**
	 * Uses this index's current max results and checkExact settings.
	 */
	@Override
	public IndexIterable<T> get(String defaultField, Object value) throws IndexException
	{
		IndexIterable<T> iterable = null;
		try
		{
			iterable = new LuceneIndexIterable<T>(lookup(defaultField, value, lookupMaxResults, checkExactBehavior));
		}
		catch (CorruptIndexException e)
		{
			throw new IndexException("CorruptIndexException occured", e);
		}
		catch (IOException e)
		{
			throw new IndexException("IOException occured", e);
		}
		catch (ParseException e)
		{
			throw new IndexException("ParseException occured", e);
		}

		return iterable;
	}

	@Override
	public IndexIterable<T> get(String defaultField, Object value, int maxResults, boolean checkExact) throws IndexException
	{
		IndexIterable<T> iterable = null;
		try
		{
			iterable = new LuceneIndexIterable<T>(lookup(defaultField, value, maxResults, checkExact));
		}
		catch (CorruptIndexException e)
		{
			throw new IndexException("CorruptIndexException occured", e);
		}
		catch (IOException e)
		{
			throw new IndexException("IOException occured", e);
		}
		catch (ParseException e)
		{
			throw new IndexException("ParseException occured", e);
		}
		return iterable;
	}

	@Override
	public Class<?> getIndexClass() throws ClassNotFoundException
	{
		// className must be a loadable Java class name.
		return Class.forName(this.className);
	}
	
	@Override
	public String getIndexedClassName()
	{
		return className;
	}

	@Override
	public String[] getIndexedFieldNames() throws IndexException
	{
		// Read from the persisted record, not from the fields held by this object.
		return IndexAdmin.getLuceneIndexRecordByName(indexName, requestedClassName, null).getIndexedFields();
	}

	@Override
	public String getIndexName()
	{
		return indexName;
	}
	
	@Override
	public T getSingleResult(String defaultField, Object value)	throws IndexException {
		T result = null;
		try
		{
			result = lookup(defaultField, value, checkExactBehavior);
		}
		catch (CorruptIndexException e)
		{
			throw new IndexException("CorruptIndexException occured", e);
		}
		catch (IOException e)
		{
			throw new IndexException("IOException occured", e);
		}
		catch (ParseException e)
		{
			throw new IndexException("ParseException occured", e);
		}
		return result;
	}
	
	@Override
	public T getSingleResult(String defaultField, Object value, boolean checkExact)	throws IndexException {
		T result = null;
		try
		{
			result = lookup(defaultField, value, checkExact);
		}
		catch (CorruptIndexException e)
		{
			throw new IndexException("CorruptIndexException occured", e);
		}
		catch (IOException e)
		{
			throw new IndexException("IOException occured", e);
		}
		catch (ParseException e)
		{
			throw new IndexException("ParseException occured", e);
		}
		return result;
	}
	
	@Override
	public void setMaxResults(int max) {
		this.lookupMaxResults = max;
	}
	
	@Override
	public int getMaxResults() {
		return lookupMaxResults;
	}
	
	@Override
	public void setCheckExactBehavior(boolean checkExact) {
		this.checkExactBehavior = checkExact;
	}
	
	@Override
	public boolean getCheckExactBehavior() {
		return checkExactBehavior;
	}

	//--------------------------------Persistent Indexing--------------------------------------------------------
	
	/**
	 * Adds the element to the index, using the values currently stored in its indexed fields.
	 * @param element
	 * @exception IndexException
	 * 
	 */
	@Override
	public void put(T element) throws IndexException 
	{
		if(luceneTx.iWriter == null)
			throw new IndexException("Attempted to change LuceneIndex without opening a Lucene writer." +
					" Ensure LuceneIndex.beginLuceneWriter() is called before using this method. ");
		
		ooObj obj = (ooObj) element;

		// Attribute positions are resolved for every field before the document is built. A
		// non-persistent element throws IndexException.
		Class_Position cp[] = new Class_Position[fields.length];
		try
		{
			for(int i=0;i < fields.length; i++)
				cp[i] = luceneTx.getAttributePosition(obj, fields[i]);
		}
		catch(ObjectNotPersistentException onpe)
		{
			throw new IndexException("Attempted operation on a nonpersistent object", onpe);
		}
		
		Document doc = IGDocument.PDocument(className, obj, fields, cp, nonAnalyzedFields);
		
		try
		{
			luceneTx.iWriter.addDocument(doc, luceneTx.iAnalyzer);
		} 
		catch (CorruptIndexException e)
		{
			throw new IndexException("CorruptIndexException occured", e);
		} 
		catch (IOException e)
		{
			throw new IndexException("IOException occured", e);
		}
	}
	
	/**
	 * Queues the Element for removal from the index.
	 * <br>Upon commiting, will remove the Element from the index.
	 * @param element
	 * @exception IndexException
	 */
	@Override
	public void remove(T element) throws IndexException
	{
		if(luceneTx.iWriter == null)
			throw new IndexException("Attempted to change LuceneIndex without opening a Lucene writer." +
					" Ensure LuceneIndex.beginLuceneWriter() is called before using this method. ");
		
		ooObj obj = (ooObj) element;
		
		QueryParser qp = new QueryParser(luceneTx.luceneVersion, "IGOID", luceneTx.iAnalyzer);
		
		try 
		{
			// Escaping makes the OID store string a single literal term in IGOID.
			Query query = qp.parse(QueryParser.escape(obj.getOid().getStoreString()));
			luceneTx.iWriter.deleteDocuments(query);
		} 
		catch (ParseException e)
		{
			throw new IndexException("ParseException occured", e);
		} 
		catch (CorruptIndexException e)
		{
			throw new IndexException("CorruptIndexException occured", e);
		} 
		catch (IOException e)
		{
			throw new IndexException("IOException occured", e);
		}
	}
	
	//helper method
	private static int getSortFieldType(String typeName) {
		
		if (String.class.getName().equals(typeName))
			return SortField.STRING;
		
		else if (Character.class.getName().equals(typeName))
			return SortField.STRING;
		
		else if (Boolean.class.getName().equals(typeName))
			return SortField.STRING;
			
		else if (Byte.class.getName().equals(typeName))
			return SortField.BYTE;
		else if (Short.class.getName().equals(typeName))
			return SortField.SHORT;
		else if (Integer.class.getName().equals(typeName))
			return SortField.INT;
		
		else if (Long.class.getName().equals(typeName))
			return SortField.LONG;
		
		else if (Float.class.getName().equals(typeName))
			return SortField.FLOAT;
		else if (Double.class.getName().equals(typeName))
			return SortField.DOUBLE;
		
		//default
		return SortField.STRING;
	}
	
	@Override
	public void setCustomAnalyzerForField(String fieldName, Analyzer fieldAnalyzer) {
		// Stored on the transaction for this index name rather than on this object.
		luceneTx.setCustomFieldAnalyzer(fieldName, fieldAnalyzer);
	}
	
	@Override
	public void setNonAnalyzedField(String fieldName) {
		
		// The set stays null until the first call, and only documents built afterwards use it.
		if (nonAnalyzedFields == null)
			nonAnalyzedFields = new TreeSet<String>();
		
		nonAnalyzedFields.add(fieldName);
	}
}
