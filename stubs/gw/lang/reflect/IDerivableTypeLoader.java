// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.reflect;

import java.util.List;

public interface IDerivableTypeLoader extends ITypeLoader
{
  List<IType> getDerivedTypes( IType type );
}
