// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.reflect;

/**
 * The stand-in type system never goes stale, so its refresher does nothing.
 */
public class TypeSystemRefresher implements ITypeSystemRefresher
{
  private static final TypeSystemRefresher INSTANCE = new TypeSystemRefresher();

  public static ITypeSystemRefresher getInstance()
  {
    return INSTANCE;
  }

  public void start()
  {
  }

  public void stop()
  {
  }

  public void maybeRefresh()
  {
  }
}
