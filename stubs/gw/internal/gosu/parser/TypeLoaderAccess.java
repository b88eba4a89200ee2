// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.util.IProgressCallback;

import java.util.Set;

public class TypeLoaderAccess
{
  private static final TypeLoaderAccess INSTANCE = new TypeLoaderAccess();

  public static TypeLoaderAccess instance()
  {
    return INSTANCE;
  }

  public Set<? extends CharSequence> getAllTypeNames( IProgressCallback progress, boolean includeAll )
  {
    return GosuClassTypeLoader.instance().getAllTypeNames();
  }

  /**
   * Declared classes are never stale, so there is nothing to refresh.
   */
  public void refresh( boolean clearCaches )
  {
  }
}
