/*
 * Identifies a type, property, method or constructor by its kind and a case-insensitive name, plus
 * a numeric id that stays null until one is assigned. The static generateID overloads build
 * unnumbered ids from reflection info: types use their generic type's name, and methods and
 * constructors append a list of parameter type names. Equality and hashing use only kind and name,
 * so a freshly generated id matches a stored one of the same feature as a map key.
 */
package gw.internal.gosu.tidb;

import gw.internal.gosu.parser.MetaType;
import gw.lang.parser.CaseInsensitiveCharSequence;
import gw.lang.reflect.IConstructorInfo;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.tidb.ICustomIndexableFeatureInfo;
import gw.lang.tidb.IFeatureInfoId;

public final class FeatureInfoID
  implements IFeatureInfoId
{

  /**
   * Not final: setID fills it once the id has been looked up or created.
   */
  private Integer _id;
  private final FeatureType _featureType;
  private final CaseInsensitiveCharSequence _featureName;

  public FeatureInfoID(Integer id, FeatureType featureType, CharSequence featureName)
  {
    _id = id;
    _featureType = featureType;
    if (featureName == null)
    {
      _featureName = null;
    }
    else
    {
      // The name is held as a CaseInsensitiveCharSequence so that comparisons ignore case; a null
      // name stays null.
      _featureName = CaseInsensitiveCharSequence.get(featureName);
    }
  }

  /**
   * Only the number is set; kind and name stay null.
   */
  FeatureInfoID(Integer id)
  {
    this(id, null, null);
  }

  public FeatureInfoID(FeatureType featureType, CharSequence featureName)
  {
    this(null, featureType, featureName);
  }

  @Override
  public Integer getID()
  {
    return _id;
  }

  @Override
  public void setID(Integer id)
  {
    _id = id;
  }

  @Override
  public FeatureType getFeatureType()
  {
    return _featureType;
  }

  @Override
  public int getFeatureTypeValue()
  {
    return _featureType.getValue();
  }

  @Override
  public CaseInsensitiveCharSequence getFeatureName()
  {
    return _featureName;
  }

  @Override
  public String getRelativeFeatureName()
  {
    // With a '(' the text before it is kept, skipping a leading '@': "@Foo( int )" gives "Foo",
    // and "a.B.m()" gives "a.B.m" with its dots kept. Without '(' only the part after the last dot
    // is kept: "a.b.Foo" gives "Foo", while "@x" stays "@x". An empty name gives "".
    String name = getFeatureName().toString();
    int startIndex = 0;
    if (name.length() > 0 && name.charAt(0) == '@')
    {
      startIndex = 1;
    }
    // prune arguments
    int parenIndex = name.indexOf('(');
    if (parenIndex != -1)
    {
      name = name.substring(startIndex, parenIndex);
    }
    else
    {
      int lastDotIndex = name.lastIndexOf('.');
      name = name.substring(lastDotIndex == -1 ? 0 : lastDotIndex + 1);
    }
    return name;
  }

  public static IFeatureInfoId generateID(IFeatureInfo featureInfo)
  {
    // A null argument yields null rather than an exception, as in the typed overloads.
    if (featureInfo == null)
    {
      return null;
    }
    if (featureInfo instanceof ITypeInfo)
    {
      return generateID((ITypeInfo)featureInfo);
    }
    else if (featureInfo instanceof IPropertyInfo)
    {
      return generateID((IPropertyInfo)featureInfo);
    }
    else if (featureInfo instanceof IMethodInfo)
    {
      return generateID((IMethodInfo)featureInfo);
    }
    else if (featureInfo instanceof IConstructorInfo)
    {
      return generateID((IConstructorInfo)featureInfo);
    }
    else if (featureInfo instanceof ICustomIndexableFeatureInfo)
    {
      return generateID((ICustomIndexableFeatureInfo)featureInfo);
    }
    else
    {
      // Any other feature kind is rejected.
      throw new IllegalArgumentException("featureInfo of type " + featureInfo.getClass() + " not supported");
    }

  }

  public static FeatureInfoID generateID(IType type)
  {
    if (type == null)
    {
      return null;
    }
    return new FeatureInfoID(IFeatureInfoId.FeatureType.TYPEREF, getGenericType(type).getName());
  }

  public static FeatureInfoID generateID(ITypeInfo typeInfo)
  {
    if (typeInfo == null)
    {
      return null;
    }
    return new FeatureInfoID(IFeatureInfoId.FeatureType.TYPEREF, getGenericType(typeInfo.getOwnersType()).getName());
  }

  /**
   * A MetaType is unwrapped to the type it wraps, and a parameterized type is reduced to its
   * generic type, so every parameterization of one generic type shares one id.
   */
  private static IType getGenericType(IType type) {
    if (type instanceof MetaType) {
      type = ((MetaType) type).getType();
    }
    if (type.isParameterizedType()) {
      return type.getGenericType();
    }
    return type;
  }

  public static FeatureInfoID generateID(IPropertyInfo propertyInfo)
  {
    if (propertyInfo == null)
    {
      return null;
    }
    return new FeatureInfoID(IFeatureInfoId.FeatureType.PROPERTY, propertyInfo.getName());
  }

  public static FeatureInfoID generateID(IMethodInfo methodInfo)
  {
    if (methodInfo == null)
    {
      return null;
    }
    return new FeatureInfoID(IFeatureInfoId.FeatureType.METHOD, getMethodName(methodInfo));
  }

  public static FeatureInfoID generateID(IConstructorInfo constructorInfo)
  {
    if (constructorInfo == null)
    {
      return null;
    }
    return new FeatureInfoID(IFeatureInfoId.FeatureType.CTOR, getConstructorName(constructorInfo));
  }

  /**
   * Custom indexable features supply their own id instead of having one built from a name.
   */
  private static IFeatureInfoId generateID(ICustomIndexableFeatureInfo featureInfo) {
    return featureInfo.getBackingFeatureInfoID();
  }

  private static String getMethodName(IMethodInfo mi)
  {
    // The name is the display name followed by the parameter list, so overloads get distinct ids.
    return mi.getDisplayName() + getParameterDisplay(mi.getParameters());
  }

  private static String getConstructorName(IConstructorInfo ci)
  {
    return ci.getDisplayName() + getParameterDisplay(ci.getParameters());
  }

  private static String getParameterDisplay(IParameterInfo[] pds)
  {
    if (pds == null || pds.length == 0)
    {
      return "()";
    }

    // Parameters whose type names are A and B give "( A, B )"; no parameters, or a null array,
    // gives "()".
    String strParams = "( ";
    for (int i = 0; i < pds.length; i++)
    {
      strParams += (i == 0 ? "" : ", ") + pds[i].getFeatureType().getName();
    }
    strParams += " )";

    return strParams;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    FeatureInfoID id = (FeatureInfoID)o;

    // The numeric id is left out, so an id with a number equals one without it when kind and name
    // agree.
    if (!_featureName.equals(id._featureName))
    {
      return false;
    }
    //noinspection RedundantIfStatement
    if (_featureType != id._featureType)
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Built from the same two fields as equals, keeping hashing consistent with equality.
    int result = _featureType.getValue();
    result = 31 * result + _featureName.hashCode();
    return result;
  }

  @Override
  public String toString()
  {
    return "{" + getFeatureType() + "," + getFeatureName() + "}";
  }

}
