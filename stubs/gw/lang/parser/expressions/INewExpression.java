// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser.expressions;

import gw.lang.parser.CaseInsensitiveCharSequence;
import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IConstructorInfo;
import gw.lang.reflect.IFeatureInfo;

public interface INewExpression extends IParsedElement
{
  IConstructorInfo getConstructor();

  IFeatureInfo findQualifyingFeatureInfo( CaseInsensitiveCharSequence constructorName );
}
