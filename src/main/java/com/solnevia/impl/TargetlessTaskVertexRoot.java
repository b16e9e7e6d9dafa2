/*
 * Marker subclass of ObjectivityVertex adding no fields or behaviour.
 */
package com.solnevia.impl;

public class TargetlessTaskVertexRoot extends ObjectivityVertex
{
}
