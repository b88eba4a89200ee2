// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser.statements;

import gw.lang.parser.IParsedElementWithAtLeastOneDeclaration;

public interface IClassDeclaration extends IParsedElementWithAtLeastOneDeclaration
{
}
