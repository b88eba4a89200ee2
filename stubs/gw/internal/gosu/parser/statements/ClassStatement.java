// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.statements;

import gw.internal.gosu.parser.GosuClass;
import gw.internal.gosu.parser.IGosuClassInternal;
import gw.internal.gosu.parser.ParsedElement;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.statements.IClassStatement;

/**
 * The root of a declared class's parse tree; its first child is the class declaration.
 */
public class ClassStatement extends ParsedElement implements IClassStatement
{
  private final GosuClass _gosuClass;
  private final ClassDeclaration _classDeclaration;

  public ClassStatement( GosuClass gosuClass )
  {
    _gosuClass = gosuClass;
    _classDeclaration = add( new ClassDeclaration( gosuClass.getTypeInfo() ) );
  }

  public IGosuClassInternal getGosuClass()
  {
    return _gosuClass;
  }

  public ClassDeclaration getClassDeclaration()
  {
    return _classDeclaration;
  }

  @Override
  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    return dispatch.dispatch( this );
  }
}
