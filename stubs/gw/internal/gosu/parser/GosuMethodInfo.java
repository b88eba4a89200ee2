// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A method of a declared class; an accessor of property P is named "@P".
 */
public class GosuMethodInfo implements IMethodInfo
{
  private final ITypeInfo _container;
  private final String _name;
  private final List<GosuParameterInfo> _parameters = new ArrayList<GosuParameterInfo>();

  GosuMethodInfo( ITypeInfo container, String name )
  {
    _container = container;
    _name = name;
  }

  public GosuParameterInfo addParameter( String name, IType type )
  {
    GosuParameterInfo parameter = new GosuParameterInfo( this, name, type );
    _parameters.add( parameter );
    return parameter;
  }

  public String getDisplayName()
  {
    return _name;
  }

  public IParameterInfo[] getParameters()
  {
    return _parameters.toArray( new IParameterInfo[0] );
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
