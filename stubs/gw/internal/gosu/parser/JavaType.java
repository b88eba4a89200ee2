// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser;

import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.ITypeLoader;

import java.util.Collections;
import java.util.List;

/**
 * A type that is not a declared class (int, java.lang.String, ...): a name and nothing to index.
 */
public class JavaType implements IType
{
  private final String _name;

  public JavaType( String name )
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public IType getGenericType()
  {
    return this;
  }

  public boolean isParameterizedType()
  {
    return false;
  }

  /**
   * Null in this stub, unlike Gosu, which describes the Java type's members.
   */
  public ITypeInfo getTypeInfo()
  {
    return null;
  }

  public ITypeLoader getTypeLoader()
  {
    return null;
  }

  public boolean isValid()
  {
    return true;
  }

  public IType getSupertype()
  {
    return null;
  }

  public List<IType> getInterfaces()
  {
    return Collections.emptyList();
  }
}
