/*
 * Combines several qualifiers so that a path qualifies only when every one of them accepts it,
 * checking them in the order they were passed.
 */
package com.solnevia.navigation.qualifiers;

import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;

/**
 * Used to AND multiple qualifiers
 */
public class AND implements Qualifier {

    private Qualifier[] _qualifierList = null;

    /**
     * Null elements are rejected here so that qualify cannot fail partway through. The array is
     * kept as passed, and an empty array makes qualify return true.
     */
    public AND(Qualifier... qualifiers) {
        for (int i = 0; i < qualifiers.length; i++) {
            if (qualifiers[i] == null) {
                throw new IllegalArgumentException("Null qualifiers are not allowed");
            }
        }
        this._qualifierList = qualifiers;
    }

    @Override
    public boolean qualify(Path path) {
        for (int i = 0; i < _qualifierList.length; i++) {
            // Stops at the first refusal, so the remaining qualifiers are not evaluated.
            if (_qualifierList[i].qualify(path) == false) {
                return false;
            }
        }
        return true;
    }
}
