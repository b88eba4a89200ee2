// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser;

import gw.lang.parser.expressions.IBeanMethodCallExpression;
import gw.lang.parser.expressions.IFieldAccessExpression;
import gw.lang.parser.expressions.IIdentifierExpression;
import gw.lang.parser.expressions.IMethodCallExpression;
import gw.lang.parser.expressions.INewExpression;
import gw.lang.parser.expressions.IParameterDeclaration;
import gw.lang.parser.expressions.IPropertyAccessIdentifier;
import gw.lang.parser.expressions.IQueryPathExpression;
import gw.lang.parser.expressions.ITypeLiteralExpression;
import gw.lang.parser.expressions.ITypeVariableDefinitionExpression;
import gw.lang.parser.statements.IClassDeclaration;
import gw.lang.parser.statements.IClassStatement;

/**
 * A parsed element calls the overload of its own kind; an overload that is not overridden throws.
 */
public abstract class ParsedElementDispatch<T>
{
  public static class NoDispatchDefinedException extends RuntimeException
  {
  }

  public T dispatch( IIdentifierExpression pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( IPropertyAccessIdentifier pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( IFieldAccessExpression pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( IParameterDeclaration pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( IMethodCallExpression pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( IBeanMethodCallExpression pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( INewExpression pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( IQueryPathExpression pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( ITypeLiteralExpression pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( IClassStatement pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( IClassDeclaration pe )
  {
    throw new NoDispatchDefinedException();
  }

  public T dispatch( ITypeVariableDefinitionExpression pe )
  {
    throw new NoDispatchDefinedException();
  }
}
