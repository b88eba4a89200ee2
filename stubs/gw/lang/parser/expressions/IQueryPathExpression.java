// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser.expressions;

import gw.lang.parser.IParsedElement;

public interface IQueryPathExpression extends IParsedElement
{
}
