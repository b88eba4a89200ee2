// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.statements;

import gw.internal.gosu.parser.ParsedElement;
import gw.lang.parser.IDynamicFunctionSymbol;
import gw.lang.parser.IParsedElementWithAtLeastOneDeclaration;
import gw.lang.parser.statements.IFunctionStatement;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * The declaration of a method or constructor; its children are its parameters and body.
 */
public class FunctionStatement extends ParsedElement implements IFunctionStatement, IParsedElementWithAtLeastOneDeclaration
{
  private final IFeatureInfo _methodOrConstructor;

  public FunctionStatement( IFeatureInfo methodOrConstructor )
  {
    _methodOrConstructor = methodOrConstructor;
  }

  public IDynamicFunctionSymbol getDynamicFunctionSymbol()
  {
    return () -> _methodOrConstructor;
  }

  public List<IFeatureInfoRecord> getFeatureInfoRecordsForRepresentativeDeclaration( Stack<IFeatureInfo> enclosingFeatures )
  {
    return Collections.<IFeatureInfoRecord>singletonList( makeRecord( _methodOrConstructor, enclosingFeatures, IFeatureInfoRecord.DefUse.DECL ) );
  }
}
