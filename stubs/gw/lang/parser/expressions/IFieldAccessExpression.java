// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser.expressions;

import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * A read of a property on a root type.
 */
public interface IFieldAccessExpression extends IParsedElement
{
  IParsedElement getMemberExpression();

  String getMemberName();

  IType getRootType();

  IPropertyInfo getPropertyInfo();
}
