// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser.exceptions;

public class ParseException extends Exception
{
  public ParseException( String message )
  {
    super( message );
  }
}
