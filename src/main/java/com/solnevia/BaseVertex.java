package com.solnevia;

import com.solnevia.impl.ObjectivityVertex;

/**
 * The default and Base Vertex implementation. This abstract class represents a Vertex
 * type in the graph database. When defining a vertex class that has been enhanced and
 * enables persistence it must extend this class.
 */
public abstract class BaseVertex extends ObjectivityVertex
{
}
