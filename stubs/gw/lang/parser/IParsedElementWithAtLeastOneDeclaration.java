// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.lang.parser;

import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.List;
import java.util.Stack;

public interface IParsedElementWithAtLeastOneDeclaration extends IParsedElement
{
  List<IFeatureInfoRecord> getFeatureInfoRecordsForRepresentativeDeclaration( Stack<IFeatureInfo> enclosingFeatures );
}
