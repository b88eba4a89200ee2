// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.internal.gosu.tidb.FeatureInfoID;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IType;
import gw.lang.tidb.ICustomIndexableFeatureInfo;
import gw.lang.tidb.IFeatureInfoId;

/**
 * A parameter of a method or constructor. As a feature it is local to its function, which
 * contains it, and it supplies its own id.
 */
public class GosuParameterInfo implements IParameterInfo, ICustomIndexableFeatureInfo
{
  private final IFeatureInfo _function;
  private final String _name;
  private final IType _type;

  GosuParameterInfo( IFeatureInfo function, String name, IType type )
  {
    _function = function;
    _name = name;
    _type = type;
  }

  public IType getFeatureType()
  {
    return _type;
  }

  public IFeatureInfoId getBackingFeatureInfoID()
  {
    return new FeatureInfoID( IFeatureInfoId.FeatureType.PROPERTY, _name );
  }

  public IFeatureInfo getContainer()
  {
    return _function;
  }

  public IType getOwnersType()
  {
    return _function.getOwnersType();
  }
}
