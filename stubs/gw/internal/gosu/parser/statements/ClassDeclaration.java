// Stand-in: part of the plain stand-in for the compiler, type system and runtime services (stubs/).
package gw.internal.gosu.parser.statements;

import gw.internal.gosu.parser.ParsedElement;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.statements.IClassDeclaration;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.ITypeInfo;
import gw.lang.tidb.IFeatureInfoRecord;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * The name of a class where it is declared.
 */
public class ClassDeclaration extends ParsedElement implements IClassDeclaration
{
  private final ITypeInfo _typeInfo;

  public ClassDeclaration( ITypeInfo typeInfo )
  {
    _typeInfo = typeInfo;
  }

  @Override
  public <T> T dispatch( ParsedElementDispatch<T> dispatch )
  {
    return dispatch.dispatch( this );
  }

  public List<IFeatureInfoRecord> getFeatureInfoRecordsForRepresentativeDeclaration( Stack<IFeatureInfo> enclosingFeatures )
  {
    return Collections.<IFeatureInfoRecord>singletonList( makeRecord( _typeInfo, enclosingFeatures, IFeatureInfoRecord.DefUse.DECL ) );
  }
}
