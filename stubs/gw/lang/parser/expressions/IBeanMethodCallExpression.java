// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser.expressions;

import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Stack;

/**
 * A call of a method on a receiver.
 */
public interface IBeanMethodCallExpression extends IParsedElement
{
  IMethodInfo getMethodDescriptor();

  IMethodInfo getGenericMethodDescriptor();

  IFeatureInfoRecord makeFeatureInfoRecord( Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse );
}
