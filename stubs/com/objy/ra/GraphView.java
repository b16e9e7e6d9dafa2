// Stand-in for the host object-database API: the classes a navigation may see, by inclusion and exclusion.
package com.objy.ra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.db.ObjyRuntimeException;
import com.objy.query.ObjectQualifier;

/**
 * A list of include and exclude operations, each a schema type number (subclasses included) and an
 * optional predicate, which may use the path functions (THIS(), VERTICES()[i], EDGES()[i], PATH_LENGTH()).
 * <p>
 * An element (vertex or edge) is visible when
 * <ul>
 * <li>no include names a class of its kind (vertex or edge), or one of those includes matches it; and</li>
 * <li>no exclude matches it.</li>
 * </ul>
 * An operation whose class is neither a vertex nor an edge class (or is unknown) counts for both kinds.
 * The navigation checks each step's edge and vertex; a step with a hidden element is not taken.
 * The origin of a navigation is not checked.
 */
public class GraphView
{
    private static final int VERTEX = 1;
    private static final int EDGE = 2;
    private static final int BOTH = VERTEX | EDGE;

    private final List<Operation> operations;
    private boolean closed = false;

    public GraphView()
    {
        operations = new ArrayList<Operation>();
    }

    /** A copy of view's operations; later changes to either do not reach the other. */
    public GraphView(GraphView view)
    {
        operations = new ArrayList<Operation>();
        for (Operation operation : view.operations)
            operations.add(new Operation(operation.include, operation.typeNumber, operation.predicate));
    }

    public void includeClass(long typeNumber, String predicate)
    {
        checkOpen();
        operations.add(new Operation(true, typeNumber, predicate));
    }

    public void excludeClass(long typeNumber, String predicate)
    {
        checkOpen();
        operations.add(new Operation(false, typeNumber, predicate));
    }

    public void close()
    {
        closed = true;
        operations.clear();
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Stand-in extra, used by the navigation: whether element may be traversed. vertices and edges are the
     * path up to and including element's step (vertices start with the origin), for the path functions.
     */
    public boolean isVisible(Object element, boolean isVertex, List<?> vertices, List<?> edges)
    {
        checkOpen();
        if (operations.isEmpty())
            return true;
        int kind = isVertex ? VERTEX : EDGE;
        boolean hasInclude = false;
        boolean included = false;
        for (Operation operation : operations)
        {
            if (!operation.include || (operation.kind() & kind) == 0)
                continue;
            hasInclude = true;
            if (!included && operation.matches(element, vertices, edges))
                included = true;
        }
        if (hasInclude && !included)
            return false;
        for (Operation operation : operations)
        {
            if (!operation.include && operation.matches(element, vertices, edges))
                return false;
        }
        return true;
    }

    private void checkOpen()
    {
        if (closed)
            throw new ObjyRuntimeException("The graph view is closed.");
    }

    /** The kinds of element a class number stands for, by its place under the vertex and edge base classes. */
    private static int kindOf(long typeNumber)
    {
        Integer known = KINDS.get(typeNumber);
        if (known != null)
            return known;
        int kind = BOTH;
        try
        {
            d_Class type = d_Module.top_level().resolve_class(typeNumber);
            if (type != null)
            {
                boolean vertex = type.has_base_class(BASE_VERTEX) || type.has_base_class(OBJECTIVITY_VERTEX);
                boolean edge = type.has_base_class(BASE_EDGE) || type.has_base_class(OBJECTIVITY_EDGE);
                if (vertex && !edge)
                    kind = VERTEX;
                else if (edge && !vertex)
                    kind = EDGE;
            }
        }
        catch (RuntimeException unknown)
        {
            kind = BOTH;
        }
        return kind;
    }

    private static final String BASE_VERTEX = "solnevia.BaseVertex";
    private static final String OBJECTIVITY_VERTEX = "solnevia_impl.ObjectivityVertex";
    private static final String BASE_EDGE = "solnevia.BaseEdge";
    private static final String OBJECTIVITY_EDGE = "solnevia_impl.ObjectivityEdge";

    /** The graph model's own base classes (their numbers are fixed by the core schema). */
    private static final Map<Long, Integer> KINDS = new HashMap<Long, Integer>();
    static
    {
        KINDS.put(15008L, EDGE);
        KINDS.put(15009L, EDGE);
        KINDS.put(15010L, VERTEX);
        KINDS.put(15011L, VERTEX);
    }

    private static final class Operation
    {
        final boolean include;
        final long typeNumber;
        final String predicate;
        private ObjectQualifier qualifier;
        private int kind = -1;

        Operation(boolean include, long typeNumber, String predicate)
        {
            this.include = include;
            this.typeNumber = typeNumber;
            this.predicate = predicate;
        }

        int kind()
        {
            if (kind < 0)
                kind = kindOf(typeNumber);
            return kind;
        }

        boolean matches(Object element, List<?> vertices, List<?> edges)
        {
            if (qualifier == null)
            {
                String text = (predicate == null || predicate.trim().isEmpty()) ? null : predicate;
                qualifier = new ObjectQualifier(typeNumber, text);
            }
            return qualifier.doesQualify(element, vertices, edges);
        }
    }
}
