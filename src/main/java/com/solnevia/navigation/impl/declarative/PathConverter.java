/*
 * Base for converters that turn matched path elements into navigation constraints. It holds the
 * state that subclasses and callers share: the target match, the path length, whether that length
 * is exact, and a completeness flag that append checks. Subclasses implement convert. A depth
 * policy is added only while the length is exact, and negate or ignorePathLength clear that flag.
 */
package com.solnevia.navigation.impl.declarative;

import com.objy.ra.navigation.policies.MaximumPathDepthPolicy;
import com.objy.ra.navigation.policies.NavigationPolicy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PathConverter {
    private static final Logger logger = LoggerFactory.getLogger(PathConverter.class);

    private TypeMatch _current = null;
    protected int _pathLength = 0;
    protected boolean _isExact = false;
    private boolean _complete = true;

    public PathConverter(int pathLength, boolean exact) {
        _pathLength = pathLength;
        _isExact = exact;
    }

    public abstract void convert(int index, TypeMatch type);

    /**
     * Adds a MaximumPathDepthPolicy of _pathLength only for an exact, positive length, and only if
     * the list holds no MaximumPathDepthPolicy yet, whatever its depth.
     */
    public void addPathDepthPolicy(List<NavigationPolicy> policies) {
        if (_isExact && _pathLength > 0) {
            boolean found = false;
            for (NavigationPolicy policy : policies) {
                if (policy instanceof MaximumPathDepthPolicy) {
                    found = true;
                }
            }
            if (!found) {
                logger.debug("Adding MaximumPathDepthPolicy for length [{}].", _pathLength);
                policies.add(new MaximumPathDepthPolicy(_pathLength));
            }
        }
    }

    public void ignorePathLength() {
        _isExact = false;
    }

    /**
     * Only checks preconditions: a null converter or two complete ones return quietly, and
     * anything else throws. Subclasses do the merging.
     */
    public void append(PathConverter converter, String conjunction) {
        if (converter == null) {
            return;
        } else if (isComplete() && converter.isComplete()) {
            return;
        }
        throw MatchPatternException.INTERNAL_EXCEPTION_MESSAGE("Cannot append two converters if one or both are not complete.");
    }

    public void negate() {
        ignorePathLength();
    }

    /**
     * Flags the match itself; the converter's own current match is set separately through
     * setMatchAsCurrent.
     */
    public void verifyCurrentMatch(TypeMatch match) throws MatchPatternException {
        match.setAsCurrent();
    }

    /**
     * A blank predicate counts as none. With var "THIS()" and class "Person", a null predicate
     * gives "IS_TYPE(THIS(), CLASS:Person)" and "age > 3" gives "QUALIFY(THIS(), CLASS:Person, age
     * > 3)".
     */
    protected static String getQualificationPQLStatement(String var, String classname, String predicate) {
        if (predicate == null || predicate.trim().isEmpty()) {
            return "IS_TYPE(" + var + ", CLASS:" + classname + ")";
        }
        return "QUALIFY(" + var + ", CLASS:" + classname + ", " + predicate + ")";
    }

    public TypeMatch getCurrent() {
        return _current;
    }

    public void setMatchAsCurrent(TypeMatch match) {
        _current = match;
    }

    public void markAsIncomplete() {
        _complete = false;
    }

    public boolean isComplete() {
        return _complete;
    }
}
