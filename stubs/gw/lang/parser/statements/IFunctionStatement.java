// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser.statements;

import gw.lang.parser.IDynamicFunctionSymbol;
import gw.lang.parser.IParsedElement;

public interface IFunctionStatement extends IParsedElement
{
  IDynamicFunctionSymbol getDynamicFunctionSymbol();
}
