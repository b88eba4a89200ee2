// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.reflect.gs;

import gw.lang.reflect.IType;

public interface IGosuClass extends IType
{
}
