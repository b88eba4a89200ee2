// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.lang.parser.exceptions.ParseException;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

public class BeanAccess
{
  /**
   * Looks the property up in the root type's type info; the last three arguments are unused.
   */
  public static IPropertyInfo getPropertyInfo( IType rootType, String memberName, Object a, Object b, Object c ) throws ParseException
  {
    IPropertyInfo property = rootType.getTypeInfo() == null ? null : rootType.getTypeInfo().getProperty( memberName );
    if( property == null )
    {
      throw new ParseException( "No property " + memberName + " on " + rootType.getName() );
    }
    return property;
  }
}
