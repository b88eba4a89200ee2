// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.tidb.FeatureInfoRecord;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.expressions.IMethodCallExpression;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Stack;

/**
 * A call of a method without a receiver.
 */
public class MethodCallExpression extends ParsedElement implements IMethodCallExpression
{
  private final IMethodInfo _method;

  public MethodCallExpression( IMethodInfo method )
  {
    _method = method;
  }

  @Override
  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    return dispatch.dispatch( this );
  }

  @Override
  public FeatureInfoRecord makeFeatureInfoRecord( Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse )
  {
    return makeRecord( _method, enclosingFeatures, defUse );
  }
}
