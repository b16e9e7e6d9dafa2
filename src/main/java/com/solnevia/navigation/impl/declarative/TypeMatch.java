/*
 * Holds one vertex or edge constraint from a pattern: a class name, an optional predicate, the
 * source index, the vertex or edge kind, any alternate types, and a current-target flag.
 * Converters read it, and QualifierConverter rewrites its predicate while merging.
 */
package com.solnevia.navigation.impl.declarative;

import java.util.Arrays;

public class TypeMatch {
    String className;
    String predicate;
    int index;
    boolean isVertex;
    /**
     * Starts empty, so hasAlternates is false and getAlternates returns an array until
     * addAlternates replaces it. addAlternates stores the given array itself, not a copy.
     */
    TypeMatch[] alternates = new TypeMatch[0];
    boolean isCurrent = false;


    public TypeMatch(int index, String className, String predicate, boolean vertexType) {
        this.index = index;
        this.className = className;
        this.predicate = predicate;
        this.isVertex = vertexType;
    }

    public String getClassName() {
        return className;
    }

    public String getPredicate() {
        return predicate;
    }

    public int getIndex() {
        return index;
    }

    public boolean isVertex() {
        return isVertex;
    }

    public boolean hasAlternates() {
        return alternates.length > 0;
    }

    public void addAlternates(TypeMatch[] alternates) {
        this.alternates = alternates;
    }

    public TypeMatch[] getAlternates() {
        return alternates;
    }

    public void setAsCurrent() {
        isCurrent = true;
    }

    public boolean isCurrentMatch() {
        return isCurrent;
    }

    protected void setPredicate(String predicate) {
        this.predicate = predicate;
    }

    /**
     * Compares the class name, the predicate with null handled, and the alternates element by
     * element through this same method. Index, kind and current flag are ignored.
     */
    public boolean equals(Object o) {
        if (o instanceof TypeMatch) {
            TypeMatch type = (TypeMatch) o;
            if (className.equals(type.getClassName()) &&
                    (predicate == type.getPredicate() || predicate != null && predicate.equals(type.getPredicate())) &&
                    Arrays.equals(alternates, type.getAlternates())) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return "Type [" + getClassName() + "] Predicate [" + getPredicate() + "]";
    }
}
