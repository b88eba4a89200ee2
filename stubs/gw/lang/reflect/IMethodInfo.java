// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.reflect;

public interface IMethodInfo extends IFeatureInfo
{
  String getDisplayName();

  IParameterInfo[] getParameters();
}
