/*
 * Wraps a path Qualifier as a vertex iteration filter: each vertex becomes a one-hop BasicPath,
 * and the qualifier's verdict on that path decides whether the vertex passes.
 */
package com.solnevia.navigation.impl;

import com.solnevia.VertexHandle;
import com.solnevia.impl.util.IterationFilter;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;

public class VertexQualifierFilter extends IterationFilter<VertexHandle>
{
   private Qualifier _qualifier = null;

   public VertexQualifierFilter(Qualifier qualifier)
   {
      _qualifier = qualifier;
   }

   @Override
   public boolean passes(VertexHandle object)
   {
      Path path = new BasicPath();
      path.add(new BasicHop(object));

      return _qualifier.qualify(path);

   }
}
