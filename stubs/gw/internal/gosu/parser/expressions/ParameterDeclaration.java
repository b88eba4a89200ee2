// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.GosuParameterInfo;
import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.tidb.FeatureInfoRecord;
import gw.lang.parser.IParsedElementWithAtLeastOneDeclaration;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.expressions.IParameterDeclaration;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * The declaration of a function's parameter.
 */
public class ParameterDeclaration extends ParsedElement implements IParameterDeclaration, IParsedElementWithAtLeastOneDeclaration
{
  private final GosuParameterInfo _parameter;

  public ParameterDeclaration( GosuParameterInfo parameter )
  {
    _parameter = parameter;
  }

  @Override
  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    return dispatch.dispatch( this );
  }

  @Override
  public FeatureInfoRecord makeFeatureInfoRecord( Stack<IFeatureInfo> enclosingFeatures, IFeatureInfoRecord.DefUse defUse )
  {
    return makeRecord( _parameter, enclosingFeatures, defUse );
  }

  public List<IFeatureInfoRecord> getFeatureInfoRecordsForRepresentativeDeclaration( Stack<IFeatureInfo> enclosingFeatures )
  {
    return Collections.<IFeatureInfoRecord>singletonList( makeFeatureInfoRecord( enclosingFeatures, IFeatureInfoRecord.DefUse.DECL ) );
  }
}
