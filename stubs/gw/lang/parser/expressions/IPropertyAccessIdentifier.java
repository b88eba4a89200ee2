// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser.expressions;

public interface IPropertyAccessIdentifier extends IIdentifierExpression
{
}
