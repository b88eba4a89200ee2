// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.internal.gosu.parser.statements.ClassStatement;
import gw.lang.reflect.IType;

public interface IGosuClassInternal extends IType
{
  String getSource();

  ClassStatement getClassStatement();
}
