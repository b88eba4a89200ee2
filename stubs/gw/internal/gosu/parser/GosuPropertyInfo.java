// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;

public class GosuPropertyInfo implements IPropertyInfo
{
  private final ITypeInfo _container;
  private final String _name;
  private final IType _type;

  GosuPropertyInfo( ITypeInfo container, String name, IType type )
  {
    _container = container;
    _name = name;
    _type = type;
  }

  public CharSequence getName()
  {
    return _name;
  }

  public IType getFeatureType()
  {
    return _type;
  }

  public IFeatureInfo getContainer()
  {
    return _container;
  }

  public IType getOwnersType()
  {
    return _container.getOwnersType();
  }
}
