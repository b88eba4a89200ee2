// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser.statements;

import gw.lang.parser.IParsedElement;

public interface IClassStatement extends IParsedElement
{
  IClassDeclaration getClassDeclaration();
}
