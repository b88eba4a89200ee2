// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.tidb.FeatureInfoRecord;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.expressions.IIdentifierExpression;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Stack;

/**
 * A bare name that reads a property or a parameter.
 */
public class Identifier extends ParsedElement implements IIdentifierExpression
{
  private final IFeatureInfo _feature;

  public Identifier( IFeatureInfo feature )
  {
    _feature = feature;
  }

  @Override
  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    return dispatch.dispatch( this );
  }

  @Override
  public FeatureInfoRecord makeFeatureInfoRecord( Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse )
  {
    return makeRecord( _feature, enclosingFeatures, defUse );
  }

  public static FeatureInfoRecord makeFeatureInfoRecordForFinder( QueryPathExpression queryPathExpression, IFeatureInfo symbol, IFeatureInfoRecord.DefUse defUse )
  {
    return queryPathExpression.makeRecord( symbol, new Stack<IFeatureInfo>(), defUse );
  }
}
