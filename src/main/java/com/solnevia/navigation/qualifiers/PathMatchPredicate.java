package com.solnevia.navigation.qualifiers;

import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.navigation.impl.NavigatorFactory;
import com.solnevia.navigation.impl.PathMatchHandler;
import com.solnevia.navigation.impl.declarative.PQLConverter;
import com.solnevia.navigation.impl.declarative.PathConverter;
import com.solnevia.navigation.impl.declarative.PathMatchNavigationListener;
import com.solnevia.navigation.impl.declarative.TypeMatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PathMatchPredicate is a path predicate built from a path match pattern.
 * The matching {@link PathConverter} is retrieved through
 * {@link #getConverter(Class, boolean)}.
 * 
 * <p>
 * To release the resources held by the match listener, the
 * {@link #close()} function must be invoked.
 * 
 */
public class PathMatchPredicate extends PathPredicate {

    private PathMatchNavigationListener _listener;
    private String _match;

    private static final Logger logger = LoggerFactory.getLogger(PathMatchPredicate.class);

    /**
     * Constructor.
     * 
     * @param matchPattern The path match operator
     */
    public PathMatchPredicate(String matchPattern) {
        // The type id starts as the PathPredicate default and the predicate starts as null;
        // getConverter may replace both.
        super(null);

        _match = matchPattern;
        // The listener is filled from the pattern here, at construction, and holds resources until
        // close() clears it.
        PathMatchHandler pmh = NavigatorFactory.getMatchHandler();
        _listener = new PathMatchNavigationListener(pmh);
        pmh.getListenerFromMatchPattern(_listener, matchPattern);
    }

    /**
     * Retrieves the {@link PathConverter} of the requested class that matched
     * the path match operator.
     * 
     * <p>
     * If the converter is a {@link PQLConverter}, its PQL translation is used
     * to set the type id and predicate of this qualifier.
     * 
     * @param converterClass The requested PathConverter class
     * @param autoDescribe Passed to {@link PQLConverter#getPQLTranslation}.
     * @return The matching PathConverter, or null if there was none.
     */
    public PathConverter getConverter(Class<? extends PathConverter> converterClass, boolean autoDescribe) {
        // VertexPredicate builds its ObjectQualifier on the first qualify call. Type and predicate
        // changes made here after that call reach only getRAQualifier, not qualify.
        PathConverter pc = _listener.getPathDetails(converterClass, _match, true);
        // Only a PQLConverter updates the type id and predicate. Any other converter, or null,
        // leaves them unchanged.
        if ((pc != null) && (pc instanceof PQLConverter)) {
            String thisPred = ((PQLConverter) pc).getPQLTranslation(autoDescribe);
            TypeMatch tm = pc.getCurrent();
            if (tm != null) {
                _typeId = SchemaManager.getTypeIdForClassName(tm.getClassName());
                if (tm.getPredicate() != null) {
                    if (thisPred.isEmpty()) {
                        _predicate = tm.getPredicate();
                    } else {
                        // Both parts are joined with AND. For example, "a > 1" and "b < 2" give "a
                        // > 1 && b < 2".
                        _predicate = tm.getPredicate() + " && " + thisPred;
                    }
                } else {
                    // An empty translation with no type predicate leaves no predicate at all,
                    // rather than an empty string.
                    _predicate = (thisPred.isEmpty() ? null : thisPred);
                }
            } else {
                // Without a TypeMatch the type id keeps its previous value; only the predicate is
                // replaced.
                _predicate = (thisPred.isEmpty() ? null : thisPred);
            }
            logger.debug("Match pattern [{}] for type [{}] and predicate [{}]", new Object[] { _match, _typeId, _predicate });

        } else {
            logger.debug("Match pattern [{}] for type [{}] has the following path converter [{}]",
                    new Object[] { _match, _typeId, pc });
        }
        return pc;
    }

    /**
     * Clears the match listener used by this predicate.
     */
    public void close() {
        _listener.clear();
    }
}
