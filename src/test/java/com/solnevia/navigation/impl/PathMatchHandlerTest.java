/*
 * Checks that PathMatchHandler turns a textual path pattern into a PQL predicate held by the
 * listener it is given. The convert helper registers the pattern with the listener, then reads
 * back the PQLConverter stored for that same pattern text. One test compares the generated PQL
 * exactly. Another expects a NavigationException whose message names the malformed pattern. The
 * third expects the view listener to refuse any-length and AND patterns.
 */
package com.solnevia.navigation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.solnevia.NavigationException;
import com.solnevia.navigation.impl.declarative.PQLConverter;
import com.solnevia.navigation.impl.declarative.PathMatchNavigationListener;
import com.solnevia.navigation.impl.declarative.PathMatchViewListener;

public class PathMatchHandlerTest {

    /**
     * The handler fills the listener as a side effect. The second call looks the converter up with
     * the same pattern string, so both calls must pass identical text.
     */
    private static PQLConverter convert(PathMatchNavigationListener listener, String pattern) {
        new PathMatchHandler().getListenerFromMatchPattern(listener, pattern);
        return (PQLConverter) listener.getPathDetails(PQLConverter.class, pattern, false);
    }

    @Test
    public void patternBecomesPathPredicate() {
        String pql = convert(new PathMatchNavigationListener(new PathMatchHandler()), "[Vertex]-[Edge]->[Vertex]").getPQLTranslation(true);
        assertEquals("IS_TYPE(EDGES()[-1], CLASS:com.solnevia.impl.ObjectivityEdge) && "
                + "IS_TYPE(VERTICES()[-1], CLASS:com.solnevia.impl.ObjectivityVertex)", pql);
    }

    @Test
    public void malformedPatternIsRefused() {
        try {
            // The arrow lacks its dash ("-[Edge]>" rather than "-[Edge]->"), so parsing must fail.
            convert(new PathMatchNavigationListener(new PathMatchHandler()), "[Vertex]-[Edge]>[Vertex]");
            fail("malformed pattern accepted");
        } catch (NavigationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[Vertex]-[Edge]>[Vertex]"));
        }
    }

    @Test
    public void viewsRefuseAnyLengthAndConjunctions() {
        for (String pattern : new String[] { "[Vertex]...[Vertex]", "[Vertex] AND [Vertex]" }) {
            try {
                convert(new PathMatchViewListener(new PathMatchHandler()), pattern);
                fail(pattern);
            } catch (NavigationException e) {
                // The exact class is compared, so a subclass of NavigationException would fail
                // this test.
                assertEquals(NavigationException.class, e.getClass());
            }
        }
    }
}
