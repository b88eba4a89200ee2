// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser;

import gw.lang.reflect.IFeatureInfo;

public interface IDynamicFunctionSymbol
{
  IFeatureInfo getMethodOrConstructorInfo();
}
