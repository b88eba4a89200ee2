// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.tidb.FeatureInfoRecord;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.expressions.IBeanMethodCallExpression;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Stack;

/**
 * A call of a method on a receiver; the stand-in has no generic methods, so both descriptors are
 * the method called.
 */
public class BeanMethodCallExpression extends ParsedElement implements IBeanMethodCallExpression
{
  private final IMethodInfo _method;

  public BeanMethodCallExpression( IMethodInfo method )
  {
    _method = method;
  }

  public IMethodInfo getMethodDescriptor()
  {
    return _method;
  }

  public IMethodInfo getGenericMethodDescriptor()
  {
    return _method;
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
