// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.config;

/**
 * Runtime services; the logger prints to stderr.
 */
public class CommonServices
{
  private static final EntityAccess ENTITY_ACCESS = new EntityAccess();

  public static EntityAccess getEntityAccess()
  {
    return ENTITY_ACCESS;
  }

  public static class EntityAccess
  {
    private final Logger _logger = new Logger();

    public Logger getLogger()
    {
      return _logger;
    }
  }

  public static class Logger
  {
    public void info( String message )
    {
      System.err.println( "INFO: " + message );
    }

    public void warn( String message )
    {
      System.err.println( "WARN: " + message );
    }

    public void error( String message )
    {
      System.err.println( "ERROR: " + message );
    }
  }
}
