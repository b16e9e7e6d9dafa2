package com.solnevia.indexing.impl;

/**
*<b>A persistent Lucene Index Record class.</b>
*<br>
*<br>A persistent index lucene record is a regular IndexRecord which serves as a book-keeping of all the lucene indexes registered
*<br>and extended to incorporate details pertaining to the lucene indexes.
 *
 */

public class LuceneIndexRecord extends IndexRecord
{
    private String requestedClassName;	
	
	/**
	 * Fields are stored in the field name, joined by commas; for example {"name","age"} becomes
	 * "name,age". The IndexRecord type check does not run here, so the field type stays 0.
	 */
	public LuceneIndexRecord(String indexName, String requestedClassName, String className, String[] indexedFields)
	{
		String rcd = "";
		
		int i=0;
		for (String s : indexedFields)
		{
			// only use comma as delimiter if there are more than 1 field being indexed
			if (i==0)
				rcd = s;
			else
				rcd += "," + s;
			i++;
		}
		
		rcd = rcd.trim();
		
		setClassName(className);
		setFieldName(rcd);
		setIndexName(indexName);
		this.requestedClassName = requestedClassName;
	}
	
	public String[] getIndexedFields()
	{
		fetch();
		String rcd = getFieldName();
		// A field name containing a comma would be split apart here.
		return rcd.split(",");
	}

	public String getRequestedClassName()
	{
		fetch();
		return requestedClassName;
	}

	public void setRequestedClassName(String requestedClassName)
	{
		markModified();
		this.requestedClassName = requestedClassName;
	}


}
