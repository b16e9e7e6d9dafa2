/*
 * Creates one vertex, or updates it, from its class and primary key and value. The constructor
 * turns a VertexRepresentation into a class name, an encoded primary pair, one joined JSON
 * property string and bit flags, then clears that representation's property map. preProcess must
 * run before process, because it sets _targetVertex through the TargetFinder. process then either
 * builds, adds and reports a new vertex, optionally submitting a NameVertexTask, or applies the
 * update and add-to properties to the existing vertex when the update flag is set.
 */
package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.solnevia.BaseVertex;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphRuntimeException;
import com.solnevia.tasking.InvalidTaskException;
import com.solnevia.tasking.QueryTask;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TaskContext;
import com.solnevia.tasking.VertexProxy;
import com.solnevia.tasking.VertexRepresentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepresentSingleTask extends QueryTask
{
	// Logger
	private final static Logger logger = LoggerFactory.getLogger(RepresentSingleTask.class);
	
	private String _propertyValuesJsonString;
	private String _className;
	private String _primaryPair; // The primary key-value pair
	/**
	 * Holds UPDATE_FLAG and NAME_FLAG together, so a representation with both an update and a
	 * naming request gives 0x03.
	 */
	private byte _hasUpdateFlags = 0x0;
	/**
	 * Transient, so it is not kept when the task is serialized; only preProcess assigns it.
	 */
	protected transient VertexProxy _targetVertex;
	
	protected static final byte UPDATE_FLAG = 0x01;
	protected static final byte NAME_FLAG = 0x02;
	
	public RepresentSingleTask(VertexRepresentation vertexRep)
	{
		super(String.valueOf(vertexRep.getPrimaryValue()));
		
		setClassName(vertexRep.getTargetClass().getName());
		setPrimaryPair(TaskUtils.encodePrimary(vertexRep.getPrimaryKey(), vertexRep.getPrimaryValue()));
		setJsonProperties(vertexRep.getFormattedJsonProperties());
		
		if (vertexRep.hasUpdate())
			_hasUpdateFlags |= UPDATE_FLAG;
		if (vertexRep.shouldNameVertex())
			_hasUpdateFlags |= NAME_FLAG;
		
		// The property values now live only in the JSON string, so the representation's map is
		// emptied and any later reuse of it starts without them.
		vertexRep.clear();
	}
	
	@Override
	public void preProcess(TargetFinder tf, TaskContext tc)
	{
		@SuppressWarnings("rawtypes")
		Class c = TaskUtils.getClass(getClassName());
		
		Object[] pair = TaskUtils.decodePrimary(getPrimaryPair());
		
		// The type of the decoded value chooses the getVertexProxy overload; String and Integer
		// are tested first and everything else is cast to Long.
		if (pair[1] instanceof String)
			_targetVertex = tf.getVertexProxy(c, (String)pair[0], (String)pair[1]);
		else if (pair[1] instanceof Integer)
			_targetVertex = tf.getVertexProxy(c, (String)pair[0], ((Integer)pair[1]).intValue());
		else
			_targetVertex = tf.getVertexProxy(c, (String)pair[0], ((Long)pair[1]).longValue());
	}
	
	@Override
	public void process(TaskContext context)
	{
		GraphDatabase graphDb = context.getGraphDatabase();

		long newVertexId = 0;
		BaseVertex tmpVertex = null;

		// Always call fetch methods like this prior to getting each of
		// the variables the constructors sets in this class.
		String[] jsonArray = getJsonProperties();
		
		if (_targetVertex.requiresCreation())
		{
			@SuppressWarnings("rawtypes")
			Class c = TaskUtils.getClass(getClassName());
			try
			{
				tmpVertex = (BaseVertex)c.newInstance();
				
				// Now set the properties on create
				TaskUtils.setPropertiesOnCreate(tmpVertex, getPrimaryPair(),
					TaskUtils.getCreatePropertyMapFromJsonArray(jsonArray));

				// The returned id is kept only for the NameVertexTask below.
				newVertexId = graphDb.addVertex(tmpVertex);

				Object[] pair = TaskUtils.decodePrimary(getPrimaryPair());
				
				// Now add to local filter
				context.addToFilter(c, (String)pair[0], pair[1]);

				_targetVertex.set(tmpVertex);
				
				context.report(TaskContext.ProcessState.ADDED, tmpVertex);
				
				// Naming is requested only on this creation path; an existing vertex ignores
				// NAME_FLAG.
				if ((_hasUpdateFlags & NAME_FLAG) != 0)
					graphDb.submitTask(new NameVertexTask(getPrimaryFieldValue(), newVertexId));
			}
			catch (InstantiationException ie)
			{
				// newInstance needs an accessible no-argument constructor; a missing one surfaces
				// as InstantiationException.
				throw new InvalidTaskException(new GraphRuntimeException(String.format(
					"No default constructor found for %s, creation cannot proceed.", c.getName()), ie));
			}
			catch (IllegalAccessException iae)
			{
				throw new InvalidTaskException(new GraphRuntimeException(iae));
			}
		}
		else
		{
			// This vertex already exists, so the update is applied only if one has been set;
			// otherwise this method returns silently.
			if ((_hasUpdateFlags & UPDATE_FLAG) != 0)
			{
				// get may return null when the vertex cannot be obtained; otherwise fetch loads
				// its current state before the properties are changed.
				tmpVertex = (BaseVertex)_targetVertex.get();
				if (tmpVertex == null)
					throw new GraphRuntimeException("Vertex with id [" + _targetVertex.getId() + "] cannot be obtained.");
				else
					tmpVertex.fetch();

				TaskUtils.setPropertiesOnUpdate(tmpVertex,
					TaskUtils.getUpdatePropertyMapFromJsonArray(jsonArray),
					TaskUtils.getAddPropertyMapFromJsonArray(jsonArray));
				
				context.report(TaskContext.ProcessState.UPDATED, tmpVertex);
				
			}
		}
	}
	
	@Override
	public void onTaskFailure(Throwable cause)
	{
		logger.debug("[Single Represent Task]: [Primary ID]: " + getPrimaryFieldValue() + toString());
	}
	
	protected void setJsonProperties(String json)
	{
		// Each setter marks the task modified before storing the new value.
		markModified();
		_propertyValuesJsonString = json;
	}
	
	public String[] getJsonProperties()
	{
		fetch();
		// The string was joined by getFormattedJsonProperties from only the non-null sections, so
		// this gives one to three parts, or a single empty string when no section was present.
		return _propertyValuesJsonString.split("__IG_SEPARATOR__");
	}

    public String getPrimaryPair()
    {
        fetch();
        return _primaryPair;
    }
	
	private void setPrimaryPair(String encodedPair) 
	{
		markModified();
		_primaryPair = encodedPair;
	}

    public String getClassName()
    {
        fetch();
        return _className;
    }
	
	public void setClassName(String fullClassName)
	{
		markModified();
		_className = fullClassName;
	}
	
	protected boolean hasUpdate(byte action)
	{
		fetch();
		// Tests one flag, e.g. hasUpdate(NAME_FLAG) is true when the flags are 0x03.
		return (_hasUpdateFlags & action) != 0;
	}
	
	@Override
	public String toString()
	{
		return "\n\t" + getClassName() + " [Primary]" + getPrimaryPair() 
			+ " " + _propertyValuesJsonString;
				
	}


}
