// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.config;

/**
 * Declares only the abstract init hook that subclasses implement.
 */
public abstract class BaseService
{
  protected abstract void doInit();
}
