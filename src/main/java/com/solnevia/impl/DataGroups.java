/*
 * Names of the vertex, edge, connector and default data groups.
 */
package com.solnevia.impl;

public final class DataGroups {

    public static String VERTEX = "VertexGroup";
    public static String EDGE = "EdgeGroup";
    public static String CONNECTOR = "ConnectorGroup";
    public static String DEFAULT = "DefaultGroup";

}
