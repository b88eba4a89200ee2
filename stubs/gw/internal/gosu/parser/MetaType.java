// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.lang.reflect.IType;

/**
 * The type of a type. The stand-in declares none.
 */
public abstract class MetaType implements IType
{
  public abstract IType getType();
}
