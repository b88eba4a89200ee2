// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.lang.reflect.IType;

public class TypeLord
{
  /**
   * Declared classes are all top-level, so a class is its own outermost class.
   */
  public static IType getOuterMostEnclosingClass( IType type )
  {
    return type;
  }
}
