// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.tidb.FeatureInfoRecord;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.expressions.ITypeLiteralExpression;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IType;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Stack;

/**
 * A type named in source, such as a parameter's type.
 */
public class TypeLiteral extends ParsedElement implements ITypeLiteralExpression
{
  private final IType _type;

  public TypeLiteral( IType type )
  {
    _type = type;
  }

  @Override
  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    return dispatch.dispatch( this );
  }

  @Override
  public FeatureInfoRecord makeFeatureInfoRecord( Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse )
  {
    return makeRecord( _type.getTypeInfo(), enclosingFeatures, defUse );
  }
}
