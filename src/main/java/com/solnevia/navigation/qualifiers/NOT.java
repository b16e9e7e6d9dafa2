/*
 * Inverts the wrapped qualifier, accepting a path exactly when that qualifier refuses it, so it
 * can wrap AND or OR to build compound conditions.
 */
package com.solnevia.navigation.qualifiers;

import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;

/**
 * Negates the result of another qualifier.
 */
public class NOT implements Qualifier {

    private Qualifier _qualifier = null;

    public NOT(Qualifier qualifier) {
        _qualifier = qualifier;
    }

    @Override
    public boolean qualify(Path path) {
        if (this._qualifier.qualify(path)) {
            return false;
        }
        return true;
    }
}
