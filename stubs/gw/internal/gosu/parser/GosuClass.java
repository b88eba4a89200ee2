// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.internal.gosu.parser.statements.ClassStatement;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeLoader;
import gw.lang.tidb.ITypeInfoDatabaseIndexableType;

import java.util.Arrays;
import java.util.List;

/**
 * A class the host declares: its name, supertype, interfaces, source text, valid flag, type info
 * and parse tree. Declaring another class of the same name replaces it, which is how the host
 * edits a source.
 */
public class GosuClass implements IGosuClassInternal, ITypeInfoDatabaseIndexableType
{
  private final String _name;
  private final IType _supertype;
  private final List<IType> _interfaces;
  private final String _source;
  private boolean _valid = true;
  private final GosuClassTypeInfo _typeInfo;
  private final ClassStatement _classStatement;

  public GosuClass( String name, IType supertype, String source, IType... interfaces )
  {
    _name = name;
    _supertype = supertype;
    _interfaces = Arrays.asList( interfaces );
    _source = source;
    _typeInfo = new GosuClassTypeInfo( this );
    _classStatement = new ClassStatement( this );
  }

  public String getName()
  {
    return _name;
  }

  public String getRelativeName()
  {
    return _name.substring( _name.lastIndexOf( '.' ) + 1 );
  }

  public IType getGenericType()
  {
    return this;
  }

  public boolean isParameterizedType()
  {
    return false;
  }

  public GosuClassTypeInfo getTypeInfo()
  {
    return _typeInfo;
  }

  public ITypeLoader getTypeLoader()
  {
    return GosuClassTypeLoader.instance();
  }

  public boolean isValid()
  {
    return _valid;
  }

  public void setValid( boolean valid )
  {
    _valid = valid;
  }

  public IType getSupertype()
  {
    return _supertype;
  }

  public List<IType> getInterfaces()
  {
    return _interfaces;
  }

  public String getSource()
  {
    return _source;
  }

  public ClassStatement getClassStatement()
  {
    return _classStatement;
  }

  /**
   * Places the element at the nth (1-based) occurrence of token in the source.
   */
  public <E extends ParsedElement> E at( String token, int nth, E element )
  {
    int offset = -1;
    for( int i = 0; i < nth; i++ )
    {
      offset = _source.indexOf( token, offset + 1 );
      if( offset < 0 )
      {
        throw new IllegalArgumentException( "No occurrence " + nth + " of \"" + token + "\" in " + _name );
      }
    }
    int line = 1;
    for( int i = 0; i < offset; i++ )
    {
      if( _source.charAt( i ) == '\n' )
      {
        line++;
      }
    }
    element.setLocation( offset, token.length(), line, offset - _source.lastIndexOf( '\n', offset - 1 ) );
    return element;
  }

  @Override
  public String toString()
  {
    return _name;
  }
}
