/*
 * Maps parse tree elements, reflected features and stored records to the feature info records that
 * declare, use, override or enclose them. Each overload of findUsages and findDeclaration starts
 * from a different kind of element and ends in the same kind of stored record. The fingerprint
 * queries report per-type state instead of individual records.
 */
package gw.lang.tidb;

import gw.lang.parser.IParsedElement;
import gw.lang.parser.IParsedElementWithAtLeastOneDeclaration;
import gw.lang.parser.expressions.IBeanMethodCallExpression;
import gw.lang.parser.expressions.IFieldAccessExpression;
import gw.lang.parser.expressions.IIdentifierExpression;
import gw.lang.parser.expressions.IMethodCallExpression;
import gw.lang.parser.expressions.INewExpression;
import gw.lang.parser.expressions.IParameterDeclaration;
import gw.lang.parser.expressions.IQueryPathExpression;
import gw.lang.parser.expressions.ITypeLiteralExpression;
import gw.lang.parser.statements.IClassStatement;
import gw.lang.parser.statements.IFunctionStatement;
import gw.lang.reflect.IFeatureInfo;

import java.util.Set;

/**
 * Answers usage, declaration, override and source queries on the stored records.
 */
public interface FeatureInfoRecordFinder
{
  Set<IFeatureInfoRecord> findUsages( IParsedElement parsedElement );

  Set<IFeatureInfoRecord> findUsages( IIdentifierExpression identifier );

  Set<IFeatureInfoRecord> findUsages( IFieldAccessExpression memberAccess );

  Set<IFeatureInfoRecord> findUsages( IParameterDeclaration parameterDeclaration );

  Set<IFeatureInfoRecord> findUsages( IMethodCallExpression methodCallExpression );

  Set<IFeatureInfoRecord> findUsages( IBeanMethodCallExpression beanMethodCallExpression );

  Set<IFeatureInfoRecord> findUsages( INewExpression newExpression );

  Set<IFeatureInfoRecord> findUsages( IParsedElementWithAtLeastOneDeclaration statement );

  Set<IFeatureInfoRecord> findUsages( IFeatureInfoRecord key );

  Set<IFeatureInfoRecord> findUsages( IClassStatement classStatement );

  Set<IFeatureInfoRecord> findUsages( ITypeLiteralExpression typeLiteral );

  /**
   * Unlike the typed overloads, this returns a raw Set, so its elements arrive as Object and need
   * a cast.
   */
  Set findUsages( IFeatureInfo featureInfo );

  /**
   * The findMethodsThatOverrideThis overloads look down to overriding methods;
   * findMethodThatIsOverriddenByThis looks up and yields a single record.
   */
  Set<IFeatureInfoRecord> findMethodsThatOverrideThis( IFunctionStatement functionStatement );

  Set<IFeatureInfoRecord> findMethodsThatOverrideThis( IBeanMethodCallExpression beanMethodCall );

  Set<IFeatureInfoRecord> findMethodsThatOverrideThis( IMethodCallExpression methodCallExpression );

  Set<IFeatureInfoRecord> findMethodsThatOverrideThis( IFeatureInfo methodOrConstructorInfo );

  IFeatureInfoRecord findMethodThatIsOverriddenByThis( IFunctionStatement functionStatement );

  /**
   * The tests use this to list every declaration and read stored for one type's source.
   */
  Set findRecordsInSource( IFeatureInfoId typeInfoID );

  Set<IFeatureInfoRecord> findEnclosedRecords( IFeatureInfo enclosingFeatureInfo );

  Set<IFeatureInfoRecord> findEnclosedRecords( IFeatureInfoId enclosingFeatureInfoID, IFeatureInfoId qualifyingEnclosingFeatureInfoID );

  Set findOwnedRecords( IFeatureInfo owningFeatureInfo );

  IFeatureInfoRecord findDeclaration( IParsedElement parsedElement );

  IFeatureInfoRecord findDeclaration( IIdentifierExpression identifier );

  IFeatureInfoRecord findDeclaration( IFieldAccessExpression memberAccess );

  IFeatureInfoRecord findDeclaration( IParameterDeclaration parameterDeclaration );

  IFeatureInfoRecord findDeclaration( IMethodCallExpression methodCallExpression );

  IFeatureInfoRecord findDeclaration( IBeanMethodCallExpression beanMethodCallExpression );

  IFeatureInfoRecord findDeclaration( IQueryPathExpression queryPathExpression );

  IFeatureInfoRecord findDeclaration( INewExpression newExpression );

  IFeatureInfoRecord findDeclaration( ITypeLiteralExpression typeLiteral );

  IFeatureInfoRecord findDeclaration( IFeatureInfo featureInfo );

  IFeatureInfoRecord findDeclaration( IFeatureInfoRecord key );

  /**
   * Finds a declaration from names alone, for callers that hold no parse element or feature info.
   */
  IFeatureInfoRecord findDeclaration( String className, String methodName );

  /**
   * In the tests, the stored fingerprint is the hex string of an FP64 computed over the type's
   * source.
   */
  ITypeInfoFingerprintRecord findFingerprint( IFeatureInfoId typeInfoID );

  /**
   * The finder that the database service hands out diffs the marked types before it answers, so
   * the result can come back empty. It skips that diff inside runWithoutDiffing or when finder
   * diffing is turned off.
   */
  Set<ITypeInfoFingerprintRecord> findTypesThatNeedToBeDiffed();

  /**
   * A call made while the service's finder is already diffing does not start another diff.
   */
  Set<ITypeInfoFingerprintRecord> findErrantTypes();

  Set<IFeatureInfoRecord> findByName( String featureName );
}
