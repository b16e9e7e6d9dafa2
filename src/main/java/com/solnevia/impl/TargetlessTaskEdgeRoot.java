/*
 * Marker subclass of ObjectivityEdge adding no fields or behaviour.
 */
package com.solnevia.impl;

public class TargetlessTaskEdgeRoot extends ObjectivityEdge
{
}
