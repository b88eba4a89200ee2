// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.tidb.FeatureInfoRecord;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.expressions.IQueryPathExpression;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Stack;

/**
 * A path to a property, naming the property it ends at.
 */
public class QueryPathExpression extends ParsedElement implements IQueryPathExpression
{
  private final IFeatureInfo _symbol;

  public QueryPathExpression( IFeatureInfo symbol )
  {
    _symbol = symbol;
  }

  public IFeatureInfo getSymbol()
  {
    return _symbol;
  }

  @Override
  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    return dispatch.dispatch( this );
  }

  @Override
  public FeatureInfoRecord makeFeatureInfoRecord( Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse )
  {
    return makeRecord( _symbol, enclosingFeatures, defUse );
  }
}
