package com.solnevia;

import com.solnevia.impl.ObjectivityEdge;

/**
 * The default and Base Edge implementation. This abstract class represents an Edge
 * type in the graph database. When defining an edge class that has been enhanced and
 * enables persistence it must extend this class.
 */
public abstract class BaseEdge extends ObjectivityEdge
{
}
