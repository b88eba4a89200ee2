// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.lang.reflect.IConstructorInfo;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A constructor of a declared class, named after the class's relative name.
 */
public class GosuConstructorInfo implements IConstructorInfo
{
  private final ITypeInfo _container;
  private final List<GosuParameterInfo> _parameters = new ArrayList<GosuParameterInfo>();

  GosuConstructorInfo( ITypeInfo container )
  {
    _container = container;
  }

  public GosuParameterInfo addParameter( String name, IType type )
  {
    GosuParameterInfo parameter = new GosuParameterInfo( this, name, type );
    _parameters.add( parameter );
    return parameter;
  }

  public String getDisplayName()
  {
    return ((GosuClass)getType()).getRelativeName();
  }

  public IParameterInfo[] getParameters()
  {
    return _parameters.toArray( new IParameterInfo[0] );
  }

  public IType getType()
  {
    return _container.getOwnersType();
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
