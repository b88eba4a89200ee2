// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.reflect;

public interface ITypeInfo extends IFeatureInfo
{
  IPropertyInfo getProperty( CharSequence propertyName );
}
