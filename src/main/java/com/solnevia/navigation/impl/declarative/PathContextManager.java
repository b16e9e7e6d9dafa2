/*
 * Picks the converter class chosen at construction and answers the per-converter questions the
 * expression transform asks: which converter to build, whether unknown-length intervals must be
 * checked, and whether the last interval is skipped. Only PQLConverter and QualifierConverter are
 * recognised.
 */
package com.solnevia.navigation.impl.declarative;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathContextManager {
    private static final Logger logger = LoggerFactory.getLogger(PathContextManager.class);

    private Class<? extends PathConverter> converterClass;

    public PathContextManager(Class<? extends PathConverter> converterClass) {
        this.converterClass = converterClass;
    }

    /**
     * The checkOrdering flag reaches only PQLConverter, and any other class throws
     * MatchPatternException.
     */
    public PathConverter createConverter(int pathDepth, boolean useTotalPathLength, boolean checkOrdering) {
        PathConverter converter = null;
        if (converterClass.equals(PQLConverter.class)) {
            converter = new PQLConverter(pathDepth, useTotalPathLength, checkOrdering);
        } else if (converterClass.equals(QualifierConverter.class)) {
            converter = new QualifierConverter(pathDepth, useTotalPathLength);
        } else {
            throw new MatchPatternException("Cannot create converter.");
        }
        return converter;
    }

    /**
     * Does nothing for any class other than PQLConverter.
     */
    public void verifyUnknownInterval(boolean isFirst, boolean isMiddle, boolean isLast) {
        if (converterClass.equals(PQLConverter.class)) {
            PQLConverter.verifyUnknownInterval(isFirst, isMiddle, isLast);
        }
    }

    public boolean shouldSkipLastInterval() {
        if (converterClass.equals(QualifierConverter.class)) {
            return true;
        }
        return false;
    }
}
