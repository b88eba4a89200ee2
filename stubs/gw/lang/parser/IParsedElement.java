// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser;

public interface IParsedElement
{
  <T> T dispatch( ParsedElementDispatch<T> dispatch );

  IParsedElement getParent();

  IParsedElement findAncestorParsedElementByType( Class type );
}
