// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.debugger;

public abstract class AbstractDebugManager
{
  private static volatile boolean _debuggable;

  public static boolean isDebuggable()
  {
    return _debuggable;
  }

  public static void setDebuggable( boolean debuggable )
  {
    _debuggable = debuggable;
  }
}
