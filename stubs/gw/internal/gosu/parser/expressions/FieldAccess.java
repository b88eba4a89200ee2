// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.tidb.FeatureInfoRecord;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.expressions.IFieldAccessExpression;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Stack;

/**
 * A read of a named property on a root type. The stand-in builds no member expressions.
 */
public class FieldAccess extends ParsedElement implements IFieldAccessExpression
{
  private final IType _rootType;
  private final String _memberName;

  public FieldAccess( IType rootType, String memberName )
  {
    _rootType = rootType;
    _memberName = memberName;
  }

  public IParsedElement getMemberExpression()
  {
    return null;
  }

  public String getMemberName()
  {
    return _memberName;
  }

  public IType getRootType()
  {
    return _rootType;
  }

  public IPropertyInfo getPropertyInfo()
  {
    return _rootType.getTypeInfo() == null ? null : _rootType.getTypeInfo().getProperty( _memberName );
  }

  @Override
  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    return dispatch.dispatch( this );
  }

  @Override
  public FeatureInfoRecord makeFeatureInfoRecord( Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse )
  {
    return makeRecord( getPropertyInfo(), enclosingFeatures, defUse );
  }
}
