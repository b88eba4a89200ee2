// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.lang.reflect.IDerivableTypeLoader;
import gw.lang.reflect.IType;
import gw.lang.tidb.ITypeInfoDatabaseIndexableTypeLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the classes the host declared, by full name.
 */
public class GosuClassTypeLoader implements IDerivableTypeLoader, ITypeInfoDatabaseIndexableTypeLoader
{
  private static final GosuClassTypeLoader INSTANCE = new GosuClassTypeLoader();
  private final Map<String, GosuClass> _classes = new LinkedHashMap<String, GosuClass>();

  public static GosuClassTypeLoader instance()
  {
    return INSTANCE;
  }

  public synchronized void declare( GosuClass gosuClass )
  {
    _classes.put( gosuClass.getName(), gosuClass );
  }

  public synchronized void undeclare( String name )
  {
    _classes.remove( name );
  }

  public synchronized void clear()
  {
    _classes.clear();
  }

  public synchronized GosuClass findType( String name )
  {
    return _classes.get( name );
  }

  public synchronized Set<String> getAllTypeNames()
  {
    return new java.util.LinkedHashSet<String>( _classes.keySet() );
  }

  public synchronized boolean shouldIndex( String fullyQualifiedTypeName )
  {
    return _classes.containsKey( fullyQualifiedTypeName );
  }

  /**
   * The declared classes whose supertype or one of whose interfaces is the given type.
   */
  public synchronized List<IType> getDerivedTypes( IType type )
  {
    List<IType> derived = new ArrayList<IType>();
    for( GosuClass gosuClass : _classes.values() )
    {
      boolean derives = gosuClass.getSupertype() != null && gosuClass.getSupertype().getName().equals( type.getName() );
      for( IType iface : gosuClass.getInterfaces() )
      {
        derives |= iface.getName().equals( type.getName() );
      }
      if( derives )
      {
        derived.add( gosuClass );
      }
    }
    return derived;
  }
}
