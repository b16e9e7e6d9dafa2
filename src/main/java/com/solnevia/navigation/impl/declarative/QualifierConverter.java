/*
 * Builds one vertex qualifier and one edge qualifier per path position, merging several matches at
 * the same position into a single predicate joined by a conjunction. It then turns them into
 * ObjectQualifier arrays using schema type ids. convert fills the slots as matches arrive, append
 * folds in another converter's slots, and the two getObjectQualifiers methods read the result.
 * Paths are capped at MAX_QUALIFIER_SIZE positions, and NOT is refused.
 */
package com.solnevia.navigation.impl.declarative;

import com.google.common.base.Objects;
import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.navigation.impl.PathMatchHandler;
import com.objy.query.ObjectQualifier;

import java.util.Arrays;

public class QualifierConverter extends PathConverter {
    /**
     * Vertex slot i receives the match for vertex index i+1, while edge slot i receives edge index
     * i.
     */
    private TypeMatch[] _vertexQualifiers = null;
    private TypeMatch[] _edgeQualifiers = null;
    /**
     * Used to join predicates when convert merges several matches into one slot; append uses its
     * own argument instead.
     */
    private String _defaultConjunction = "||";
    private static final String THIS = "THIS()";
    private static final String BASE_VERTEX = BaseVertex.class.getName();
    private static final String BASE_EDGE = BaseEdge.class.getName();
    private static final int MAX_QUALIFIER_SIZE = 20;

    public QualifierConverter(int pathLength, boolean exact) {
        super(pathLength, exact);
        if (pathLength > MAX_QUALIFIER_SIZE) {
            throw MatchPatternException.MAX_PATH_LENGTH_EXCEEDED(MAX_QUALIFIER_SIZE);
        }

        _vertexQualifiers = new TypeMatch[pathLength];
        _edgeQualifiers = new TypeMatch[pathLength];
    }

    @Override
    public void convert(int index, TypeMatch type) {
        // A current target vertex always goes to the last position. A negative index counts back
        // from the end, so with length 3 an index of -1 becomes 2.
        if (type.isCurrentMatch() && type.isVertex()) {
            index = _pathLength;
        } else if (index < 0) {
            index = _pathLength + index;
        }
        if (index > _vertexQualifiers.length) {
            throw MatchPatternException.MAX_PATH_LENGTH_EXCEEDED(_vertexQualifiers.length);
        }
        // A vertex at index 0 falls through both branches and is dropped.
        if (type.isVertex() && index > 0) {
            int vertexIndex = index - 1;
            _vertexQualifiers[vertexIndex] = getQualifierForIndex(vertexIndex, _vertexQualifiers[vertexIndex], type, _defaultConjunction);
        } else if (!type.isVertex()) {
            _edgeQualifiers[index] = getQualifierForIndex(index, _edgeQualifiers[index], type, _defaultConjunction);
        }
    }

    /**
     * Returns the merged qualifier for one slot. An empty slot takes the new match as is, with an
     * unknown type widened to the base class. With alternates, it becomes a base-class match whose
     * predicate tests each type, joined by "||". An occupied slot changes only if the class or
     * predicate differs. A specific class is first rewrapped as a base-class match with its own
     * type test, then merged by recursion.
     */
    private TypeMatch getQualifierForIndex(int index, TypeMatch qualification, TypeMatch newType, String conjunction) {
        String vertexOrEdge = newType.isVertex() ? BASE_VERTEX : BASE_EDGE;
        if (qualification == null) {
            if (newType.hasAlternates()) {
                String pql = getQualificationPQLStatement(THIS, newType.getClassName(), newType.getPredicate());
                qualification = new TypeMatch(index, vertexOrEdge, pql, newType.isVertex());
                TypeMatch[] alternates = newType.getAlternates();
                for (TypeMatch alternate : alternates) {
                    qualification = getQualifierForIndex(index, qualification, alternate, "||");
                }
            } else {
                String className = newType.getClassName().equals(PathMatchHandler.UNKNOWN_TYPE) ? vertexOrEdge : newType.getClassName();
                qualification = new TypeMatch(index, className, newType.getPredicate(), newType.isVertex());
            }
        } else {
            String newClassName = newType.getClassName();
            String newPred = newType.getPredicate();
            String oldPred = qualification.getPredicate();
            // Example: the slot holds Person with no predicate, and Account with "x > 1" arrives
            // under "&&". Person is rewrapped as base with "IS_TYPE(THIS(), CLASS:Person)", and
            // the recursive call yields "IS_TYPE(THIS(), CLASS:Person) && QUALIFY(THIS(),
            // CLASS:Account, x > 1)".
            if (!newClassName.equals(qualification.getClassName()) || (newPred != null || oldPred != null) && (newPred == null || !newPred.equals(oldPred))) {
                if (qualification.getClassName().equals(vertexOrEdge)) {
                    String clazz = newClassName.equals(vertexOrEdge) ? newPred : getQualificationPQLStatement(THIS, newClassName, newPred);
                    // With a conjunction other than "||", a missing new side leaves the old
                    // predicate as is, and a missing old side takes the new one.
                    if (oldPred != null && clazz != null) {
                        qualification.setPredicate(oldPred + " " + conjunction + " " + clazz);
                    } else if ("||".equals(conjunction.trim())) {
                        // A base-class side without a predicate already matches every object.
                        qualification.setPredicate(null);
                    } else if (oldPred == null) {
                        qualification.setPredicate(clazz);
                    }
                } else {
                    String pql = getQualificationPQLStatement(THIS, qualification.getClassName(), qualification.getPredicate());
                    qualification = getQualifierForIndex(index, new TypeMatch(index, vertexOrEdge, pql, newType.isVertex()), newType, conjunction);
                }
            }
        }
        return qualification;
    }

    public void setDefaultConjunction(String conjunction) {
        _defaultConjunction = conjunction;
    }

    public ObjectQualifier[] getVertexObjectQualifiers() {
        int maxIndex = _vertexQualifiers.length;
        ObjectQualifier[] vertices = new ObjectQualifier[maxIndex];
        for (int x = 0; x < maxIndex; x++) {
            TypeMatch match = _vertexQualifiers[x];
            if (match != null) {
                // Empty slots stay null. A base-class match uses a fixed id, and any other class
                // is looked up through SchemaManager.
                long id = match.getClassName().equals(BASE_VERTEX) ? 15011L : SchemaManager.getTypeIdForClassName(match.getClassName());
                vertices[x] = new ObjectQualifier(id, match.getPredicate());
            }
        }
        return vertices;
    }

    public ObjectQualifier[] getEdgeObjectQualifiers() {
        int maxIndex = _edgeQualifiers.length;
        ObjectQualifier[] edges = new ObjectQualifier[maxIndex];
        for (int x = 0; x < maxIndex; x++) {
            TypeMatch match = _edgeQualifiers[x];
            if (match != null) {
                long id = match.getClassName().equals(BASE_EDGE) ? 15009L : SchemaManager.getTypeIdForClassName(match.getClassName());
                edges[x] = new ObjectQualifier(id, match.getPredicate());
            }
        }
        return edges;
    }

    public TypeMatch[] getCurrentVertexMatches() {
        return _vertexQualifiers;
    }

    public TypeMatch[] getCurrentEdgeMatches() {
        return _edgeQualifiers;
    }

    /**
     * Grows both arrays with null slots when the other converter is longer, then merges each of
     * its filled slots into the same position with the given conjunction. The copies carry only
     * class, predicate and kind, so alternates and current flags are not carried over.
     */
    @Override
    public void append(PathConverter converter, String conjunction) {
        super.append(converter, conjunction);
        if (converter instanceof QualifierConverter) {
            QualifierConverter second = (QualifierConverter) converter;
            int second_size = second._pathLength;
            if (second._pathLength > _pathLength) {
                _vertexQualifiers = Arrays.copyOf(_vertexQualifiers, second_size);
                _edgeQualifiers = Arrays.copyOf(_edgeQualifiers, second_size);
            }
            TypeMatch[] vertexes = second.getCurrentVertexMatches();
            TypeMatch[] edges = second.getCurrentEdgeMatches();

            for (int x = 0; x < second_size; x++) {
                TypeMatch newMatch = vertexes[x];
                if (newMatch != null) {
                    TypeMatch temp = new TypeMatch(x, newMatch.getClassName(), newMatch.getPredicate(), true);
                    _vertexQualifiers[x] = getQualifierForIndex(x, _vertexQualifiers[x], temp, conjunction);
                }
                newMatch = edges[x];
                if (newMatch != null) {
                    TypeMatch temp = new TypeMatch(x, newMatch.getClassName(), newMatch.getPredicate(), false);
                    _edgeQualifiers[x] = getQualifierForIndex(x, _edgeQualifiers[x], temp, conjunction);
                }
            }
        }
    }

    @Override
    public void negate() {
        // Always throws, after exactness has been cleared.
        super.negate();
        throw MatchPatternException.INTERNAL_EXCEPTION_MESSAGE("Path Qualification using the NOT keyword is not currently supported.");
    }

    /**
     * Lists only filled slots, labelled by kind and position.
     */
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(QualifierConverter.class);

        for (int x = 0; x < _vertexQualifiers.length; x++) {
            if (_vertexQualifiers[x] != null) {
                helper.add("VertexQualifier[" + x + "]", _vertexQualifiers[x].toString());
            }
        }

        for (int x = 0; x < _edgeQualifiers.length; x++) {
            if (_edgeQualifiers[x] != null) {
                helper.add("EdgeQualifier[" + x + "]", _edgeQualifiers[x].toString());
            }
        }

        return helper.toString();
    }
}
