// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.util;

public class GosuExceptionUtil
{
  /**
   * The root of the cause chain.
   */
  public static Throwable findExceptionCause( Throwable t )
  {
    while( t.getCause() != null && t.getCause() != t )
    {
      t = t.getCause();
    }
    return t;
  }
}
