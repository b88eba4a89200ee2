// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The features of a declared class. A top-level class has no container.
 */
public class GosuClassTypeInfo implements ITypeInfo
{
  private final GosuClass _owner;
  private final List<GosuPropertyInfo> _properties = new ArrayList<GosuPropertyInfo>();

  GosuClassTypeInfo( GosuClass owner )
  {
    _owner = owner;
  }

  public IFeatureInfo getContainer()
  {
    return null;
  }

  public IType getOwnersType()
  {
    return _owner;
  }

  public GosuPropertyInfo addProperty( String name, IType type )
  {
    GosuPropertyInfo property = new GosuPropertyInfo( this, name, type );
    _properties.add( property );
    return property;
  }

  public GosuMethodInfo addMethod( String name )
  {
    return new GosuMethodInfo( this, name );
  }

  public GosuConstructorInfo addConstructor()
  {
    return new GosuConstructorInfo( this );
  }

  /**
   * Looks in this class, then in its supertypes.
   */
  public IPropertyInfo getProperty( CharSequence propertyName )
  {
    for( GosuPropertyInfo property : _properties )
    {
      if( property.getName().toString().equalsIgnoreCase( propertyName.toString() ) )
      {
        return property;
      }
    }
    IType supertype = _owner.getSupertype();
    return supertype == null || supertype.getTypeInfo() == null ? null : supertype.getTypeInfo().getProperty( propertyName );
  }
}
