/*
 * Reads a type's current state from the type system for the database: feature records from a walk
 * of the parse tree, direct inheritance edges from its supertype and interfaces, and a fingerprint
 * of its source. The walk recurses through visit with one shared stack of enclosing features and
 * one result set, filtering each record through the caller's predicate. findType turns a missing
 * class into null, so callers can treat an absent type as having nothing.
 */
package gw.internal.gosu.tidb;

import gw.internal.gosu.parser.IGosuClassInternal;
import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.parser.statements.ClassStatement;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.IParsedElementWithAtLeastOneDeclaration;
import gw.lang.parser.statements.IClassStatement;
import gw.lang.parser.statements.IFunctionStatement;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.TypeSystem;
import gw.lang.tidb.AllFeatureInfoRecordsPredicate;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.util.GosuExceptionUtil;
import gw.util.fingerprint.FP64;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

/**
 * Builds a type's records, inheritance records and fingerprint from the type system.
 */
class TypeInfoDatabaseUtil
{
  private TypeInfoDatabaseUtil()
  {
  }

  public static Set<IFeatureInfoRecord> visitParseTreeForType( IType type )
  {
    // Passes AllFeatureInfoRecordsPredicate.INSTANCE as the filter.
    return visitParseTreeForType( type, AllFeatureInfoRecordsPredicate.INSTANCE );
  }

  /**
   * A type without a parse tree has no records.
   */
  public static Set<IFeatureInfoRecord> visitParseTreeForType( IType type, Predicate<? super IFeatureInfoRecord> predicate )
  {
    // Null and any type that is not an IGosuClassInternal both fail this instanceof check.
    if( !(type instanceof IGosuClassInternal) )
    {
      return new HashSet<IFeatureInfoRecord>();
    }
    return visitParseTreeForType( ((IGosuClassInternal)type).getClassStatement(), predicate );
  }

  /**
   * Declarations give DECL records, other elements READ records. The stack holds the enclosing
   * features: the class's type info at the bottom, then the function's method info.
   */
  public static Set<IFeatureInfoRecord> visitParseTreeForType( IParsedElement parsedElement, Predicate<? super IFeatureInfoRecord> predicate )
  {
    Set<IFeatureInfoRecord> records = new HashSet<IFeatureInfoRecord>();
    // Starts from an empty stack; the first class statement reached pushes its own type info.
    visit( (ParsedElement)parsedElement, new Stack<IFeatureInfo>(), predicate, records );
    return records;
  }

  private static void visit( ParsedElement element, Stack<IFeatureInfo> enclosingFeatures, Predicate<? super IFeatureInfoRecord> predicate, Set<IFeatureInfoRecord> records )
  {
    if( element instanceof IParsedElementWithAtLeastOneDeclaration )
    {
      for( IFeatureInfoRecord record : ((IParsedElementWithAtLeastOneDeclaration)element).getFeatureInfoRecordsForRepresentativeDeclaration( enclosingFeatures ) )
      {
        addIfAccepted( record, predicate, records );
      }
    }
    else
    {
      // makeFeatureInfoRecord may return null; addIfAccepted drops it.
      addIfAccepted( element.makeFeatureInfoRecord( enclosingFeatures, IFeatureInfoRecord.DefUse.READ ), predicate, records );
    }

    IFeatureInfo enclosing = null;
    if( element instanceof IClassStatement )
    {
      // The element's own record is made before this push, so a class or function is recorded
      // under its outer features, and only its children see it as the enclosing feature.
      enclosing = ((ClassStatement)element).getGosuClass().getTypeInfo();
    }
    else if( element instanceof IFunctionStatement )
    {
      enclosing = ((IFunctionStatement)element).getDynamicFunctionSymbol().getMethodOrConstructorInfo();
    }
    if( enclosing != null )
    {
      enclosingFeatures.push( enclosing );
    }
    for( ParsedElement child : element.getChildren() )
    {
      visit( child, enclosingFeatures, predicate, records );
    }
    if( enclosing != null )
    {
      // Popping after the children restores the stack for the siblings, since one stack is shared
      // by the whole walk.
      enclosingFeatures.pop();
    }
  }

  private static void addIfAccepted( IFeatureInfoRecord record, Predicate<? super IFeatureInfoRecord> predicate, Set<IFeatureInfoRecord> records )
  {
    // Null records are dropped before the predicate is called.
    if( record != null && predicate.test( record ) )
    {
      records.add( record );
    }
  }

  /**
   * One record per supertype and interface.
   */
  public static Set<InheritanceRecord> getInheritanceRecords( IType type )
  {
    Set<InheritanceRecord> records = new HashSet<InheritanceRecord>();
    // A type with no supertype adds only its interface edges.
    if( type.getSupertype() != null )
    {
      records.add( new InheritanceRecord( type.getSupertype(), type ) );
    }
    for( IType iface : type.getInterfaces() )
    {
      records.add( new InheritanceRecord( iface, type ) );
    }
    return records;
  }

  /**
   * Null when the type is not found or not indexable.
   */
  public static FP64 getFingerprintFromTypeSystem( String fullyQualifiedTypeName )
  {
    IType type = findType( fullyQualifiedTypeName );
    // Both checks must pass; the FP64 is then computed over the class's source text.
    if( type instanceof IGosuClassInternal && SourceDiffHandlerImpl.isIndexable( type ) )
    {
      return new FP64( ((IGosuClassInternal)type).getSource() );
    }
    return null;
  }

  public static FP64 getFingerprintFromTypeSystem( ITypeInfo typeInfo )
  {
    // Goes through the owner type's name, so the type is looked up again by that name.
    return typeInfo == null ? null : getFingerprintFromTypeSystem( typeInfo.getOwnersType().getName() );
  }

  public static FP64 getFingerprintFromTypeSystem( IFeatureInfoId typeInfoID )
  {
    // Uses the id's feature name as the fully qualified type name, so typeInfoID must not be null.
    return getFingerprintFromTypeSystem( typeInfoID.getFeatureName().toString() );
  }

  /**
   * Null when no type has the name.
   */
  public static ITypeInfo getTypeInfoIfExists( CharSequence fullyQualifiedTypeName )
  {
    IType type = findType( fullyQualifiedTypeName.toString() );
    return type == null ? null : type.getTypeInfo();
  }

  private static IType findType( String fullyQualifiedTypeName )
  {
    try
    {
      return TypeSystem.getByFullName( fullyQualifiedTypeName );
    }
    catch( RuntimeException e )
    {
      // Only when GosuExceptionUtil.findExceptionCause returns a ClassNotFoundException is the
      // type treated as missing; any other failure is rethrown.
      if( GosuExceptionUtil.findExceptionCause( e ) instanceof ClassNotFoundException )
      {
        return null;
      }
      throw e;
    }
  }
}
