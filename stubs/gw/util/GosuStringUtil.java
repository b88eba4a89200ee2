// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.util;

public class GosuStringUtil
{
  public static String join( String separator, String[] parts )
  {
    return String.join( separator, parts );
  }

  /**
   * A count below one gives the empty string.
   */
  public static String repeat( String text, int count )
  {
    return count < 1 ? "" : text.repeat( count );
  }
}
