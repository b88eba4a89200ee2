// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.reflect;

import java.util.List;

public interface IType
{
  String getName();

  IType getGenericType();

  boolean isParameterizedType();

  ITypeInfo getTypeInfo();

  ITypeLoader getTypeLoader();

  boolean isValid();

  IType getSupertype();

  List<? extends IType> getInterfaces();
}
