/*
 * Feeds a vertex identity into a Guava hashing sink: the schema type id of the vertex class, then
 * the primary field name, then the primary value. Putting the type id first means the same field
 * name and value under two different classes give different byte streams.
 */
package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;
import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.tasking.RepresentVertexId;

import java.nio.charset.Charset;

public class RepresentFunnel implements Funnel<RepresentVertexId>
{
	private static final long serialVersionUID = 7782962508695810794L;

	@Override
	public void funnel(RepresentVertexId from, PrimitiveSink into)
	{
		long typeId = SchemaManager.getTypeIdForClassName(from.getVertexClass().getName());
		Object val = from.getPrimaryFieldValue();
		if (val instanceof String)
		{
			into.putLong(typeId).putString(from.getPrimaryFieldName(), Charset.forName("ISO-8859-1"))
				.putString((String)val, Charset.forName("ISO-8859-1"));
		}
		else if (val instanceof Integer)
		{
			into.putLong(typeId).putString(from.getPrimaryFieldName(), Charset.forName("ISO-8859-1"))
				.putInt((Integer)val);
		}
		else
		{
			// Any value that is neither a String nor an Integer is cast to Long here, so the
			// primary value must be one of these three types.
			into.putLong(typeId).putString(from.getPrimaryFieldName(), Charset.forName("ISO-8859-1"))
				.putLong((Long)val);
		}
	}

}
