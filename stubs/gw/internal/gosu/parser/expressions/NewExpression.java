// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.tidb.FeatureInfoRecord;
import gw.lang.parser.CaseInsensitiveCharSequence;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.expressions.INewExpression;
import gw.lang.reflect.IConstructorInfo;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Stack;

/**
 * A construction through a constructor.
 */
public class NewExpression extends ParsedElement implements INewExpression
{
  private final IConstructorInfo _constructor;

  public NewExpression( IConstructorInfo constructor )
  {
    _constructor = constructor;
  }

  public IConstructorInfo getConstructor()
  {
    return _constructor;
  }

  /**
   * The feature that holds the constructed class: its type info's container.
   */
  public IFeatureInfo findQualifyingFeatureInfo( CaseInsensitiveCharSequence constructorName )
  {
    return _constructor.getType().getTypeInfo().getContainer();
  }

  @Override
  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    return dispatch.dispatch( this );
  }

  @Override
  public FeatureInfoRecord makeFeatureInfoRecord( Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse )
  {
    return makeRecord( _constructor, enclosingFeatures, defUse );
  }

  public static FeatureInfoRecord makeFeatureInfoForConstructor( NewExpression newExpression, IFeatureInfoRecord.DefUse defUse )
  {
    return newExpression.makeFeatureInfoRecord( new Stack<IFeatureInfo>(), defUse );
  }
}
