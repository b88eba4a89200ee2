// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.statements;

import gw.internal.gosu.parser.ParsedElement;
import gw.lang.parser.IParsedElementWithAtLeastOneDeclaration;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * The declaration of a property; its children are its accessor functions.
 */
public class PropertyStatement extends ParsedElement implements IParsedElementWithAtLeastOneDeclaration
{
  private final IPropertyInfo _property;

  public PropertyStatement( IPropertyInfo property )
  {
    _property = property;
  }

  public List<IFeatureInfoRecord> getFeatureInfoRecordsForRepresentativeDeclaration( Stack<IFeatureInfo> enclosingFeatures )
  {
    return Collections.<IFeatureInfoRecord>singletonList( makeRecord( _property, enclosingFeatures, IFeatureInfoRecord.DefUse.DECL ) );
  }
}
