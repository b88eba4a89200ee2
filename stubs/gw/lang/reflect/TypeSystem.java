// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.reflect;

import gw.internal.gosu.parser.GosuClassTypeLoader;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Finds the classes the host declared through GosuClassTypeLoader, under one global lock.
 */
public class TypeSystem
{
  private static final ReentrantLock LOCK = new ReentrantLock();

  public static void lock()
  {
    LOCK.lock();
  }

  public static void unlock()
  {
    LOCK.unlock();
  }

  /**
   * Throws a RuntimeException caused by a ClassNotFoundException when no class has the name.
   */
  public static IType getByFullName( String fullyQualifiedName )
  {
    IType type = GosuClassTypeLoader.instance().findType( fullyQualifiedName );
    if( type == null )
    {
      throw new RuntimeException( new ClassNotFoundException( fullyQualifiedName ) );
    }
    return type;
  }

  /**
   * Does nothing in this stub, unlike Gosu's TypeSystem, whose refresh reloads its types.
   */
  public static void refresh()
  {
  }
}
