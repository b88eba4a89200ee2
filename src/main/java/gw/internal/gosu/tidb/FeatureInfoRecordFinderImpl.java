/*
 * Answers queries against the type info database: where features (methods, properties,
 * constructors, types, parameters) are used and declared, which methods override or are
 * overridden, which records a feature encloses or owns, and which fingerprint records exist.
 * Parsed elements are first turned into FeatureInfoRecord keys, through typed overloads or a
 * dispatch visitor for a generic element. The keys then go to findUsages(IFeatureInfoRecord) or
 * findDeclaration(IFeatureInfoRecord). Before any query reaches the record DB handler, each id is
 * swapped for its persisted form; an id with no persisted form means nothing is stored, and the
 * query yields empty or null. Method usage searches are widened across the inheritance hierarchy
 * unless the calling thread is marked as a source-diff thread, and the main lookups hold
 * TypeSystem.lock() until their finally block.
 */
package gw.internal.gosu.tidb;

import gw.internal.gosu.parser.BeanAccess;
import gw.internal.gosu.parser.GosuClassTypeInfo;
import gw.internal.gosu.parser.IGosuClassInternal;
import gw.internal.gosu.parser.InnerClassNotFoundException;
import gw.internal.gosu.parser.expressions.Identifier;
import gw.internal.gosu.parser.expressions.MethodCallExpression;
import gw.internal.gosu.parser.expressions.NewExpression;
import gw.internal.gosu.parser.expressions.ParameterDeclaration;
import gw.internal.gosu.parser.expressions.QueryPathExpression;
import gw.internal.gosu.parser.expressions.TypeLiteral;
import gw.internal.gosu.parser.statements.ClassStatement;
import gw.internal.gosu.parser.statements.PropertyStatement;
import gw.lang.parser.IDynamicFunctionSymbol;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.IParsedElementWithAtLeastOneDeclaration;
import gw.lang.parser.ParsedElementDispatch;
import gw.lang.parser.exceptions.ParseException;
import gw.lang.parser.expressions.IBeanMethodCallExpression;
import gw.lang.parser.expressions.IFieldAccessExpression;
import gw.lang.parser.expressions.IIdentifierExpression;
import gw.lang.parser.expressions.IMethodCallExpression;
import gw.lang.parser.expressions.INewExpression;
import gw.lang.parser.expressions.IParameterDeclaration;
import gw.lang.parser.expressions.IPropertyAccessIdentifier;
import gw.lang.parser.expressions.IQueryPathExpression;
import gw.lang.parser.expressions.ITypeLiteralExpression;
import gw.lang.parser.expressions.ITypeVariableDefinitionExpression;
import gw.lang.parser.statements.IClassDeclaration;
import gw.lang.parser.statements.IClassStatement;
import gw.lang.parser.statements.IFunctionStatement;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.ITypeInfoDatabase;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.util.GosuExceptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Holds no per-query state; apart from the per-thread source-diff flag, every field is fixed at
 * construction and shared by all calls.
 */
public final class FeatureInfoRecordFinderImpl implements FeatureInfoRecordFinder {
  private final TypeInfoDatabaseImplH2 _database;
  /**
   * Per-thread flag that is null until markSourceDiffThread runs on the thread; when it is true,
   * method usage searches keep only the directly owning type.
   */
  private final ThreadLocal<Boolean> _isSourceDiffThread;
  /**
   * Supplies the supertype and derived-type records used to widen searches up and down the
   * hierarchy.
   */
  private final InheritanceInfoRecordFinderImpl _inheritanceFinder;
  /**
   * Taken from the database so that ids are resolved to their persisted rows through the same
   * finder the database uses.
   */
  private final FeatureInfoIDFinder _featureInfoIDFinder;

  public FeatureInfoRecordFinderImpl(ITypeInfoDatabase database) {
    // The cast makes construction throw ClassCastException for any other ITypeInfoDatabase
    // implementation.
    _database = (TypeInfoDatabaseImplH2) database;
    _isSourceDiffThread = new ThreadLocal<Boolean>();
    _inheritanceFinder = new InheritanceInfoRecordFinderImpl(database);
    _featureInfoIDFinder = _database.getFeatureInfoIDFinder();
  }


  public void markSourceDiffThread() {
    // Only the calling thread is affected; other threads still get hierarchy-widened method
    // searches.
    _isSourceDiffThread.set(true);
  }


  @Override
  public Set<IFeatureInfoRecord> findUsages(IParsedElement parsedElement) {
    try {
      return parsedElement.dispatch(new ParsedElementDispatch<Set<IFeatureInfoRecord>>() {
        @Override
        public Set<IFeatureInfoRecord> dispatch(IIdentifierExpression pe) {
          return findUsages(pe);
        }

        @Override
        public Set<IFeatureInfoRecord> dispatch(IFieldAccessExpression pe) {
          return findUsages(pe);
        }

        @Override
        public Set<IFeatureInfoRecord> dispatch(IParameterDeclaration pe) {
          return findUsages(pe);
        }

        @Override
        public Set<IFeatureInfoRecord> dispatch(IMethodCallExpression pe) {
          return findUsages(pe);
        }

        @Override
        public Set<IFeatureInfoRecord> dispatch(IBeanMethodCallExpression pe) {
          return findUsages(pe);
        }

        @Override
        public Set<IFeatureInfoRecord> dispatch(INewExpression pe) {
          return findUsages(pe);
        }

        @Override
        public Set<IFeatureInfoRecord> dispatch(IClassStatement pe) {
          return findUsages(pe);
        }

        @Override
        public Set<IFeatureInfoRecord> dispatch(IClassDeclaration pe) {
          return findUsages(pe);
        }

        @Override
        public Set<IFeatureInfoRecord> dispatch(ITypeVariableDefinitionExpression pe) {
          return findUsages(pe);
        }

        @Override
        public Set<IFeatureInfoRecord> dispatch(ITypeLiteralExpression pe) {
          return findUsages(pe);
        }

      });
    } catch (ParsedElementDispatch.NoDispatchDefinedException e) {
      // Statements that declare something have no dedicated dispatch, so their representative
      // declarations become the search keys.
      if (parsedElement instanceof IParsedElementWithAtLeastOneDeclaration) {
        return findUsages((IParsedElementWithAtLeastOneDeclaration) parsedElement);
      } else {
        return null;
      }
    }
  }


  @Override
  public Set<IFeatureInfoRecord> findUsages(IIdentifierExpression identifier) {
    // The identifier builds its own READ key; if it returns null, findUsages(IFeatureInfoRecord)
    // passes that null back.
    FeatureInfoRecord key = makeFeatureInfoRecord((Identifier)identifier, IFeatureInfoRecord.DefUse.READ);

    return findUsages(key);
  }

  @Override
  public Set<IFeatureInfoRecord> findUsages(IFieldAccessExpression memberAccess) {
    IPropertyInfo propertyInfo = null;
    try {
      // A RuntimeException from resolving the property leaves propertyInfo null, and the
      // IFeatureInfo overload turns null into an empty set.
      propertyInfo = memberAccess.getPropertyInfo();
    } catch (RuntimeException ex) {

    }
    return findUsages(propertyInfo);
  }

  @Override
  public Set<IFeatureInfoRecord> findUsages(IParameterDeclaration parameterDeclaration) {
    FeatureInfoRecord key = makeFeatureInfoRecord((ParameterDeclaration) parameterDeclaration, IFeatureInfoRecord.DefUse.READ);
    return findUsages(key);
  }

  @Override
  public Set<IFeatureInfoRecord> findUsages(IMethodCallExpression methodCallExpression) {
    // Unlike the identifier path, a null key here gives an empty set instead of null.
    FeatureInfoRecord key = makeFeatureInfoRecord((MethodCallExpression) methodCallExpression, IFeatureInfoRecord.DefUse.READ);
    if (key != null) {
      return findUsages(key);
    }
    return Collections.emptySet();
  }

  @Override
  public Set<IFeatureInfoRecord> findUsages(IBeanMethodCallExpression beanMethodCallExpression) {
    // The bean call builds its READ key from a fresh, empty feature-info stack.
    return findUsages(beanMethodCallExpression.makeFeatureInfoRecord(new Stack<IFeatureInfo>(), IFeatureInfoRecord.DefUse.READ));
  }

  @Override
  public Set<IFeatureInfoRecord> findUsages(INewExpression newExpression) {
    FeatureInfoRecord key = makeFeatureInfoRecord((NewExpression) newExpression, IFeatureInfoRecord.DefUse.READ);
    return findUsages(key);
  }


  @Override
  public Set<IFeatureInfoRecord> findUsages(IParsedElementWithAtLeastOneDeclaration statement) {
    // One statement can produce several keys, for example one per declared name, so the result is
    // the union of the usages for each key.
    List<IFeatureInfoRecord> keys = statement.getFeatureInfoRecordsForRepresentativeDeclaration(new Stack<IFeatureInfo>());
    Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
    for (IFeatureInfoRecord key : keys) {
      usages.addAll(findUsages(key));
    }
    return usages;
  }

  @Override
  public Set<IFeatureInfoRecord> findUsages(IClassStatement classStatement) {
    return findUsages(classStatement.getClassDeclaration());
  }

  @Override
  public Set<IFeatureInfoRecord> findUsages(ITypeLiteralExpression typeLiteral) {
    IFeatureInfoRecord key = makeFeatureInfoRecord((TypeLiteral)typeLiteral, IFeatureInfoRecord.DefUse.READ);
    return findUsages(key);
  }

  @Override
  public Set<IFeatureInfoRecord> findUsages(IFeatureInfo featureInfo) {
    if (featureInfo == null)
    {
      return Collections.emptySet();
    }
    if (featureInfo != null) {
      // Builds a lookup key with the generated id and the feature's container as owner; the four
      // -1 values are positions, which do not matter for a usage search.
      FeatureInfoRecord key = new FeatureInfoRecord(FeatureInfoID.generateID(featureInfo), featureInfo.getContainer(), null, null, -1, -1, -1, -1, IFeatureInfoRecord.DefUse.READ, null);
      return findUsages(key);
    } else {
      return Collections.emptySet();
    }
  }


  @Override
  public Set<IFeatureInfoRecord> findUsages(IFeatureInfoRecord key) {
    // Parent records are always searched from this entry point, so method lookups go through the
    // grandest-parent widening below.
    return key == null ? null : findUsages(key.getFeatureInfoID(), key.getOwningFeatureInfoID(), true);
  }

  /**
   * Core usage search. The feature is persisted first, and an unknown feature gives an empty set.
   * The owning-type set starts with the persisted owner and is widened for methods. Related
   * accessor or property ids are added to a separate list, which the DB handler searches alongside
   * the main feature.
   */
  private Set<IFeatureInfoRecord> findUsages(IFeatureInfoId feature, IFeatureInfoId owningType, boolean searchParentRecords) {
    TypeSystem.lock();
    try {
      feature = _featureInfoIDFinder.getPersistedFeatureInfoID(feature);
      if (feature == null || feature.getID() == null) {
        return Collections.emptySet();
      }
      Set<IFeatureInfoId> owningTypes = new HashSet<IFeatureInfoId>();
      owningType = _featureInfoIDFinder.getPersistedFeatureInfoID(owningType);
      if (owningType != null) {
        owningTypes.add(owningType);
      }
      List<IFeatureInfoId> additionalFeaturesToSearch = new ArrayList<IFeatureInfoId>();
      String featureName = feature.getFeatureName().toString();
      if (feature.getFeatureType() == IFeatureInfoId.FeatureType.METHOD) {

        // An unset flag counts as false. Only source-diff threads skip the hierarchy widening
        // below, and so does an owning type that was never persisted.
        if (owningType != null && ((_isSourceDiffThread.get() == null) || (_isSourceDiffThread.get() == false))) {
          Set<FeatureInfoRecord> records = null;
          if (searchParentRecords) {


            // Finds the topmost supertypes that declare the method. For example, if the query is
            // on C, where C extends B extends A and A declares the method, the record for A is
            // returned, so owners A and all of A's subtypes are searched.
            records = findAllGrandestParentsImplementingFeature(feature.getFeatureType(), featureName, owningType);

          } else {
            // Reached only when a caller passes false; the public entry passes true. Without
            // parent search, the record names just the owning type, so only it and its subtypes
            // are searched.
            records = new HashSet<FeatureInfoRecord>();
            records.add(
                new FeatureInfoRecord(
                    new FeatureInfoID(feature.getFeatureType(), featureName),
                    new FeatureInfoID(IFeatureInfoId.FeatureType.TYPEREF, owningType.getFeatureName().toString()), null, null,
                    IFeatureInfoRecord.DefUse.DECL, null));
          }

          for (FeatureInfoRecord record : records) {
            owningTypes.add(_featureInfoIDFinder.getPersistedFeatureInfoID(record.getOwningFeatureInfoID()));
            // Each record's owner and every class derived from it are added, so a call made
            // through any type in the hierarchy counts as a usage.
            Set<InheritanceRecord> derivedClasses = _inheritanceFinder.findDerivedClasses(record.getOwningFeatureInfoID(), true);
            for (InheritanceRecord derivedClass : derivedClasses) {
              owningTypes.add(_featureInfoIDFinder.getPersistedFeatureInfoID(derivedClass.getSubtypeTypeInfoID()));
            }
          }
        }

        // Names starting with '@' are property accessors. For "@Name()", the text between the '@'
        // and the first '(' is "Name", so the PROPERTY id Name is searched too if it is persisted.
        if (featureName.charAt(0) == '@') {
          FeatureInfoID featureInfoID = new FeatureInfoID(IFeatureInfoId.FeatureType.PROPERTY, featureName.substring(1, featureName.indexOf("(")));
          featureInfoID = _featureInfoIDFinder.getPersistedFeatureInfoID(featureInfoID);
          if (featureInfoID != null) {
            additionalFeaturesToSearch.add(featureInfoID);
          }
        }
      } else if (feature.getFeatureType() == IFeatureInfoId.FeatureType.PROPERTY && owningType != null) {

        // The raw Collection cast lets the FeatureInfoID-typed helper add to this IFeatureInfoId
        // list.
        addIDsForPropertyMethods(featureName, owningType.getFeatureName().toString(), (Collection) additionalFeaturesToSearch);
      }
      return _database.getFeatureInfoRecordDBHandler().findUsages(feature, owningTypes, additionalFeaturesToSearch);
    } finally {
      // The unlock sits in finally so that the early empty-set return and any exception still
      // release the type system lock.
      TypeSystem.unlock();
    }
  }

  private void addIDsForPropertyMethods(String featureName, String owningType, Collection<FeatureInfoID> additionalFeaturesToSearch) {
    FeatureInfoID getFeature = _featureInfoIDFinder.getPersistedFeatureInfoID(new FeatureInfoID(IFeatureInfoId.FeatureType.METHOD,
          "@" + featureName + "()"));
    if (getFeature != null) {
      additionalFeaturesToSearch.add(getFeature);
    }
    try {
      IType intrinsicType = TypeSystem.getByFullName(owningType);
      if (intrinsicType instanceof IGosuClassInternal) {
        IGosuClassInternal gosuClass = (IGosuClassInternal) intrinsicType;
        IPropertyInfo propertyInfo = gosuClass.getTypeInfo().getProperty(featureName);
        if (propertyInfo != null) {

          FeatureInfoID setFeature = _featureInfoIDFinder.getPersistedFeatureInfoID(
              new FeatureInfoID(IFeatureInfoId.FeatureType.METHOD,
                  "@" + featureName + "( " + propertyInfo.getFeatureType().getName() + " )"));

          if (setFeature != null) {
            additionalFeaturesToSearch.add(setFeature);
          }
        }
      }


    } catch (RuntimeException e) {
      if (!(GosuExceptionUtil.findExceptionCause(e) instanceof ClassNotFoundException)) {
        throw e;
      }
    }
  }

  /**
   * Collects every stored supertype of the owner plus the owner itself, fetches the method's
   * records on all of those types, and keeps only the topmost declarers. The feature id is
   * resolved by name and type alone, so it does not depend on the owner.
   */
  private Set<FeatureInfoRecord> findAllGrandestParentsImplementingFeature(IFeatureInfoId.FeatureType featureType, String featureName, IFeatureInfoId primaryOwningType) {
    Set<InheritanceRecord> superTypeRecordsFromDisk = _inheritanceFinder.findSupertypes(primaryOwningType.getFeatureName().toString());
    Set<IFeatureInfoId> superTypes = new HashSet<IFeatureInfoId>();

    for (InheritanceRecord supertype : superTypeRecordsFromDisk) {
      superTypes.add(_featureInfoIDFinder.getPersistedFeatureInfoID(supertype.getSupertypeTypeInfoID()));
    }

    superTypes.add(primaryOwningType);

    FeatureInfoID mainFeatureInfoID = _featureInfoIDFinder.getPersistedFeatureInfoID(featureName, featureType);

    if ((mainFeatureInfoID != null) && (mainFeatureInfoID.getID() != null)) {
      // The empty extra-feature list limits this query to the method itself on the given owners.
      Set<IFeatureInfoRecord> recordSet = _database.getFeatureInfoRecordDBHandler().findUsages(mainFeatureInfoID, superTypes, Collections.emptyList());
      Map<String, FeatureInfoRecord> firMap = createFIRMap(recordSet);
      Map<String, List<String>> inheritanceMap = buildInheritanceMap(superTypeRecordsFromDisk);
      return findRecordsForGrandestParents(primaryOwningType.getFeatureName().toString(), inheritanceMap, firMap);
    } else {
      return Collections.emptySet();
    }


  }

  /**
   * Recursive walk up the inheritance map from currentType. Results from all supertypes are
   * collected first, and the current type's own record is used only when nothing was found above
   * it. Example: for C→B→A with records on A and B, A returns {A}, B skips its own record because
   * {A} is non-empty, and C gets {A}. If only B had a record, A would return {} and B and C would
   * return {B}.
   */
  Set<FeatureInfoRecord> findRecordsForGrandestParents(String currentType, Map<String, List<String>> inheritanceMap, Map<String, FeatureInfoRecord> firMap) {
    List<String> superTypes = inheritanceMap.get(currentType);
    Set<FeatureInfoRecord> ret = new HashSet<FeatureInfoRecord>();

    // A type with no entry in the map is a root of the walk, so only its own record can apply.
    if (superTypes != null) {
      for (String superType : superTypes) {
        ret.addAll(findRecordsForGrandestParents(superType, inheritanceMap, firMap));
      }
    }

    if (ret.isEmpty()) {
      FeatureInfoRecord infoRecord = firMap.get(currentType);
      if (infoRecord != null) {
        ret.add(infoRecord);
      }
    }

    return ret;
  }

  /**
   * Maps each subtype name to the list of its direct supertype names, in the order the records are
   * iterated; a subtype with several supertypes gets one list holding all of them.
   */
  private Map<String, List<String>> buildInheritanceMap(Set<InheritanceRecord> records) {
    Map<String, List<String>> ret = new HashMap<String, List<String>>();
    for (InheritanceRecord record : records) {
      List<String> supertypeNames = ret.get(record.getSubtypeTypeInfoID().getFeatureName().toString());
      if (supertypeNames == null) {
        supertypeNames = new ArrayList<String>();
        ret.put(record.getSubtypeTypeInfoID().getFeatureName().toString(), supertypeNames);
      }
      supertypeNames.add(record.getSupertypeTypeInfoID().getFeatureName().toString());
    }
    return ret;
  }

  private Map<String, FeatureInfoRecord> createFIRMap(Set<IFeatureInfoRecord> recordSet) {
    Map<String, FeatureInfoRecord> ret = new HashMap<String, FeatureInfoRecord>();
    for (IFeatureInfoRecord featureInfoRecord : recordSet) {
      // Keyed by owning type name; if two records share an owner, the one iterated last replaces
      // the earlier one.
      ret.put(featureInfoRecord.getOwningFeatureInfoID().getFeatureName().toString(), (FeatureInfoRecord) featureInfoRecord);
    }
    return ret;
  }


  @Override
  public Set<IFeatureInfoRecord> findMethodsThatOverrideThis(IFunctionStatement functionStatement) {
    // Only functions nested somewhere inside a class statement are handled; a missing symbol, a
    // missing method info or an InnerClassNotFoundException all end in an empty set.
    IParsedElement ancestor = functionStatement.findAncestorParsedElementByType(ClassStatement.class);
    if (ancestor != null) {
      try {
        IDynamicFunctionSymbol dfs = functionStatement.getDynamicFunctionSymbol();
        if (dfs != null) {
          IFeatureInfo methodOrConstructorInfo = dfs.getMethodOrConstructorInfo();
          if (methodOrConstructorInfo != null) {
            return findMethodsThatOverrideThis(methodOrConstructorInfo);
          }
        }
      }
      catch (InnerClassNotFoundException e) {
        // Ignored; an empty result is returned below
      }
    }
    return Collections.emptySet();
  }

  @Override
  public Set<IFeatureInfoRecord> findMethodsThatOverrideThis(IFeatureInfo methodOrConstructorInfo) {
    // The owner's type info is cast to GosuClassTypeInfo, so a non-Gosu owner throws
    // ClassCastException. Passing false leaves the declaring type out, so only declarations on
    // subclasses are returned.
    GosuClassTypeInfo gosuClassTypeInfo = (GosuClassTypeInfo) methodOrConstructorInfo.getOwnersType().getTypeInfo();

    IFeatureInfoId methodOrConstructorInfoID = FeatureInfoID.generateID(methodOrConstructorInfo);
    IFeatureInfoId typeInfoID = FeatureInfoID.generateID(gosuClassTypeInfo);
    return findDeclarationsOnThisTypeAndSubclasses(methodOrConstructorInfoID, typeInfoID, false);
  }


  @Override
  public Set<IFeatureInfoRecord> findMethodsThatOverrideThis(IBeanMethodCallExpression beanMethodCall) {
    // A null call or an unresolved method descriptor returns null, not an empty set. Here the
    // declaring type is included with its subclasses.
    if (beanMethodCall != null) {
      IMethodInfo methodInfo = beanMethodCall.getMethodDescriptor();
      if (methodInfo != null) {
        IFeatureInfoId methodOrConstructorInfoID = FeatureInfoID.generateID(methodInfo);
        IFeatureInfoId typeInfoID = FeatureInfoID.generateID((IFeatureInfo) methodInfo.getContainer());
        return findDeclarationsOnThisTypeAndSubclasses(methodOrConstructorInfoID, typeInfoID, true);
      }
    }
    return null;
  }

  @Override
  public Set<IFeatureInfoRecord> findMethodsThatOverrideThis(IMethodCallExpression methodCallExpression) {
    // The call's DECL record supplies both the method id and its owning type, and the owning type
    // is included in the search.
    FeatureInfoRecord featureInfoRecord = makeFeatureInfoRecord((MethodCallExpression) methodCallExpression, IFeatureInfoRecord.DefUse.DECL);
    if (featureInfoRecord == null) {
      return Collections.emptySet();
    }
    return findDeclarationsOnThisTypeAndSubclasses(featureInfoRecord.getFeatureInfoID(), featureInfoRecord.getOwningFeatureInfoID(), true);
  }

  @Override
  public FeatureInfoRecord findMethodThatIsOverriddenByThis(IFunctionStatement functionStatement) {
    // Accessor functions sit inside a property statement, so the class may be one level further
    // up. Any other placement, or an unresolved function symbol, yields null.
    IParsedElement parent = functionStatement.getParent();
    IGosuClassInternal gosuClass = null;
    if (parent instanceof ClassStatement) {
      gosuClass = ((ClassStatement) parent).getGosuClass();
    } else if (parent instanceof PropertyStatement && parent.getParent() instanceof ClassStatement) {
      gosuClass = ((ClassStatement) parent.getParent()).getGosuClass();
    }
    if (gosuClass == null || functionStatement.getDynamicFunctionSymbol() == null
        || functionStatement.getDynamicFunctionSymbol().getMethodOrConstructorInfo() == null) {
      return null;
    } else {
      // Ids for the method and for the enclosing class's type info; the search begins at the
      // class's direct supertypes, not at the class itself.
      IFeatureInfoId methodOrConstructorInfoID = FeatureInfoID.generateID((IFeatureInfo) functionStatement.getDynamicFunctionSymbol().getMethodOrConstructorInfo());
      IFeatureInfoId typeInfoID = FeatureInfoID.generateID(gosuClass.getTypeInfo());
      return findMethodThatIsOverriddenByThis(methodOrConstructorInfoID, typeInfoID);
    }
  }

  /**
   * Depth-first climb. Each direct supertype is checked for a declaration of the same method id,
   * then its own ancestors, before the next sibling is tried, and the first hit wins. Example: for
   * C extends B extends A with only A declaring the method, B yields nothing, then the recursion
   * from B finds A.
   */
  private FeatureInfoRecord findMethodThatIsOverriddenByThis(IFeatureInfoId methodOrConstructorInfoID, IFeatureInfoId typeInfoID) {
    Set<InheritanceRecord> supertypes = _inheritanceFinder.findDirectSupertypes(typeInfoID);
    for (InheritanceRecord supertype : supertypes) {
      FeatureInfoID supertypeTypeInfoID = supertype.getSupertypeTypeInfoID();
      FeatureInfoRecord key = new FeatureInfoRecord(methodOrConstructorInfoID, supertypeTypeInfoID, null, null, IFeatureInfoRecord.DefUse.DECL, null);
      FeatureInfoRecord declaration = findDeclaration(key);
      if (declaration != null) {
        return declaration;
      }
      declaration = findMethodThatIsOverriddenByThis(methodOrConstructorInfoID, supertypeTypeInfoID);
      if (declaration != null) {
        return declaration;
      }
    }
    return null;
  }


  /**
   * The TYPEREF assertion only runs with assertions enabled; without it, any persisted id is
   * passed through to the handler.
   */
  @Override
  public Set<IFeatureInfoRecord> findRecordsInSource(IFeatureInfoId typeInfoID) {
    // Only type ids are accepted here
    assert (IFeatureInfoId.FeatureType.TYPEREF == typeInfoID.getFeatureType());
    typeInfoID = _featureInfoIDFinder.getPersistedFeatureInfoID(typeInfoID);

    if ((typeInfoID == null) || (typeInfoID.getID() == null)) {
      return Collections.emptySet();
    }

    return _database.getFeatureInfoRecordDBHandler().findRecordsInSource(typeInfoID);
  }


  @Override
  public Set<IFeatureInfoRecord> findEnclosedRecords(IFeatureInfo enclosingFeatureInfo) {
    // The enclosing feature's owner type info is used as the qualifying id.
    return findEnclosedRecords(FeatureInfoID.generateID(enclosingFeatureInfo), FeatureInfoID.generateID(enclosingFeatureInfo.getOwnersType().getTypeInfo()));
  }


  @Override
  public Set<IFeatureInfoRecord> findEnclosedRecords(IFeatureInfoId enclosingFeatureInfoID, IFeatureInfoId qualifyingEnclosingFeatureInfoID) {
    assert (enclosingFeatureInfoID != null);
    assert (qualifyingEnclosingFeatureInfoID != null);

    TypeSystem.lock();
    try {
      // Both ids must be persisted; if either is not, nothing can be enclosed, and the result is
      // an empty set.
      enclosingFeatureInfoID = _featureInfoIDFinder.getPersistedFeatureInfoID(enclosingFeatureInfoID);
      qualifyingEnclosingFeatureInfoID = _featureInfoIDFinder.getPersistedFeatureInfoID(qualifyingEnclosingFeatureInfoID);
      if (enclosingFeatureInfoID == null || qualifyingEnclosingFeatureInfoID == null) {
        return Collections.emptySet();
      }

      return _database.getFeatureInfoRecordDBHandler().findEnclosedRecords(enclosingFeatureInfoID, qualifyingEnclosingFeatureInfoID);
    } finally {
      TypeSystem.unlock();
    }
  }


  @Override
  public Set<IFeatureInfoRecord> findOwnedRecords(IFeatureInfo owningFeatureInfo) {
    // The owner id is generated from the feature info and then persisted inside the type system
    // lock, like the other lookups.
    IFeatureInfoId owningFeatureInfoID = FeatureInfoID.generateID(owningFeatureInfo);

    assert (owningFeatureInfoID != null);
    TypeSystem.lock();
    try {
      owningFeatureInfoID = _featureInfoIDFinder.getPersistedFeatureInfoID(owningFeatureInfoID);
      if (owningFeatureInfoID == null) {
        return Collections.emptySet();
      }
      return _database.getFeatureInfoRecordDBHandler().findOwnedRecords(owningFeatureInfoID);
    } finally {
      TypeSystem.unlock();
    }
  }

  @Override
  public FeatureInfoRecord findDeclaration(IParsedElement parsedElement) {
    try {
      return parsedElement.dispatch(new ParsedElementDispatch<FeatureInfoRecord>() {
        @Override
        public FeatureInfoRecord dispatch(IPropertyAccessIdentifier pe) {
          return findDeclaration(pe);
        }

        @Override
        public FeatureInfoRecord dispatch(IIdentifierExpression pe) {
          return findDeclaration(pe);
        }

        @Override
        public FeatureInfoRecord dispatch(IFieldAccessExpression pe) {
          return findDeclaration(pe);
        }

        @Override
        public FeatureInfoRecord dispatch(IParameterDeclaration pe) {
          return findDeclaration(pe);
        }

        @Override
        public FeatureInfoRecord dispatch(IMethodCallExpression pe) {
          return findDeclaration(pe);
        }

        @Override
        public FeatureInfoRecord dispatch(IBeanMethodCallExpression pe) {
          return findDeclaration(pe);
        }

        @Override
        public FeatureInfoRecord dispatch(IQueryPathExpression pe) {
          return findDeclaration(pe);
        }

        @Override
        public FeatureInfoRecord dispatch(INewExpression pe) {
          return findDeclaration(pe);
        }

        @Override
        public FeatureInfoRecord dispatch(ITypeLiteralExpression pe) {
          return findDeclaration(pe);
        }
      });
    } catch (ParsedElementDispatch.NoDispatchDefinedException e) {
      return null;
    }
  }

  public FeatureInfoRecord findDeclaration(IPropertyAccessIdentifier identifier) {
    // A property access identifier is handled as a plain Identifier, so it builds its DECL record
    // the same way.
    return findDeclaration((Identifier) identifier);
  }


  @Override
  public FeatureInfoRecord findDeclaration(IIdentifierExpression identifier) {
    // A null record from the identifier returns null from findDeclaration(IFeatureInfoRecord).
    FeatureInfoRecord featureInfoRecord = makeFeatureInfoRecord((Identifier)identifier, IFeatureInfoRecord.DefUse.DECL);
    return findDeclaration(featureInfoRecord);
  }

  @Override
  public FeatureInfoRecord findDeclaration(IFieldAccessExpression memberAccess) {
    // Only a bare member access (no member expression, but a name) is resolved, as a property on
    // the root type; a ParseException or any other shape gives null.
    if ((memberAccess.getMemberExpression() == null) && (memberAccess.getMemberName() != null)) {
      IPropertyInfo propertyInfo;
      try {
        propertyInfo = BeanAccess.getPropertyInfo(memberAccess.getRootType(), memberAccess.getMemberName(), null, null, null);
      } catch (ParseException e) {
        propertyInfo = null;
      }

      if (propertyInfo != null) {
        return findDeclaration(propertyInfo);
      }
    }

    return null;
  }

  @Override
  public FeatureInfoRecord findDeclaration(IParameterDeclaration parameterDeclaration) {
    FeatureInfoRecord featureInfoRecord = makeFeatureInfoRecord((ParameterDeclaration) parameterDeclaration, IFeatureInfoRecord.DefUse.DECL);
    if (featureInfoRecord != null) {
      return findDeclaration(featureInfoRecord);
    }
    return null;
  }

  @Override
  public FeatureInfoRecord findDeclaration(IMethodCallExpression methodCallExpression) {
    FeatureInfoRecord featureInfoRecord = makeFeatureInfoRecord((MethodCallExpression) methodCallExpression, IFeatureInfoRecord.DefUse.DECL);
    if (featureInfoRecord != null) {
      return findDeclaration(featureInfoRecord);
    }
    return null;
  }

  @Override
  public FeatureInfoRecord findDeclaration(IBeanMethodCallExpression beanMethodCallExpression) {
    // Uses the generic method descriptor rather than getMethodDescriptor, which the override
    // lookup uses.
    return findDeclaration(beanMethodCallExpression.getGenericMethodDescriptor());
  }

  @Override
  public FeatureInfoRecord findDeclaration(IQueryPathExpression queryPathExpression) {
    FeatureInfoRecord featureInfoRecord = makeFeatureInfoRecord((QueryPathExpression)queryPathExpression, IFeatureInfoRecord.DefUse.DECL);
    // Query paths have no builder of their own; the static Identifier helper builds the record
    // from the expression's symbol.
    return findDeclaration(featureInfoRecord);
  }

  @Override
  public FeatureInfoRecord findDeclaration(INewExpression newExpression) {
    FeatureInfoRecord declaration = null;
    // A new expression with no resolved constructor gives null without building a record.
    if (newExpression.getConstructor() != null) {
      FeatureInfoRecord featureInfoRecord = makeFeatureInfoRecord((NewExpression) newExpression, IFeatureInfoRecord.DefUse.DECL);
      declaration = findDeclaration(featureInfoRecord);

      // No declaration found for a no-argument constructor: retry with a key built from
      // the constructor's type and the qualifying feature info.
      if (declaration == null) {
        FeatureInfoID featureInfoID = featureInfoRecord.getFeatureInfoID();
        // The retry applies only to constructor ids whose name contains "()" after its first
        // character. For a name like "Foo()", indexOf gives 3 > 0, so the key becomes the
        // constructor type's own id, owned by the qualifying feature info found for that name.
        if ((featureInfoID.getFeatureType() == IFeatureInfoId.FeatureType.CTOR) && (featureInfoID.getFeatureName().toString().indexOf("()") > 0)) {
          FeatureInfoRecord key = new FeatureInfoRecord(FeatureInfoID.generateID(newExpression.getConstructor().getType().getTypeInfo()), FeatureInfoID.generateID((IFeatureInfo) newExpression.findQualifyingFeatureInfo(featureInfoID.getFeatureName())), null, null, IFeatureInfoRecord.DefUse.DECL, null);
          declaration = findDeclaration(key);
        }
      }
    }
    return declaration;
  }


  @Override
  public FeatureInfoRecord findDeclaration(ITypeLiteralExpression typeLiteral) {
    FeatureInfoRecord key = makeFeatureInfoRecord((TypeLiteral)typeLiteral, IFeatureInfoRecord.DefUse.DECL);
    return findDeclaration(key);
  }

  @Override
  public FeatureInfoRecord findDeclaration(IFeatureInfo featureInfo) {
    if (featureInfo == null) {
      return null;
    }

    // This record is built from the feature info itself rather than a pre-generated id; the -1
    // positions are not used by a declaration search.
    FeatureInfoRecord record = new FeatureInfoRecord(featureInfo, featureInfo.getContainer(), null, null,-1, -1, -1, -1, IFeatureInfoRecord.DefUse.DECL, null);

    return findDeclaration(record);
  }


  @Override
  public FeatureInfoRecord findDeclaration(IFeatureInfoRecord key) {
    // The lock is taken before the null check, and the finally block releases it on the early
    // return as well.
    TypeSystem.lock();
    try {
      if (key == null) {
        return null;
      }

      // An unpersisted owner stays null and is passed to the handler as null.
      IFeatureInfoId owningType = _featureInfoIDFinder.getPersistedFeatureInfoID(key.getOwningFeatureInfoID());
      FeatureInfoID feature = _featureInfoIDFinder.getPersistedFeatureInfoID(key.getFeatureInfoID());

      Set<FeatureInfoID> featuresToFind = new HashSet<FeatureInfoID>();
      // The feature itself is only searched once it has a persisted id. For a property key, the
      // accessor ids are added too, so a property Name can match a declaration stored as "@Name()"
      // or its setter.
      if ((feature != null) && (feature.getID() != null)) {
        featuresToFind.add(feature);
      }

      if (key.getFeatureInfoID().getFeatureType() == IFeatureInfoId.FeatureType.PROPERTY && key.getOwningFeatureInfoID() != null) {
        addIDsForPropertyMethods(key.getFeatureInfoID().getFeatureName().toString(), key.getOwningFeatureInfoID().getFeatureName().toString(), featuresToFind);
      }

      // The raw Set cast lets the FeatureInfoID set pass as the handler's parameter type, and the
      // handler's single result is cast back to FeatureInfoRecord.
      return (FeatureInfoRecord) _database.getFeatureInfoRecordDBHandler().findDeclarations(owningType, (Set) featuresToFind);
    } finally {
      TypeSystem.unlock();
    }
  }


  @Override
  public FeatureInfoRecord findDeclaration(String className, String methodName) {
    // className must resolve through TypeSystem.getByFullName, and methodName is used verbatim as
    // the METHOD id name, so it must match the stored name exactly.
    FeatureInfoRecord key = new FeatureInfoRecord(new FeatureInfoID(IFeatureInfoId.FeatureType.METHOD, methodName), FeatureInfoID.generateID(TypeSystem.getByFullName(className).getTypeInfo()), null, null, IFeatureInfoRecord.DefUse.DECL, null);

    return findDeclaration(key);
  }


  @Override
  public Set<IFeatureInfoRecord> findByName(String featureName) {
    // Every id stored under this name, whatever its feature type, is looked up for declarations;
    // this path takes no type system lock.
    Set<FeatureInfoID> infoIDSet = _featureInfoIDFinder.findFeatureInfoIds(featureName);
    return _database.getFeatureInfoRecordDBHandler().findDeclByFeatureID((Set) infoIDSet);
  }

  /**
   * Each builder gets a fresh empty feature-info stack, so records built for separate queries
   * share no stack state.
   */
  private FeatureInfoRecord makeFeatureInfoRecord(TypeLiteral typeLiteral, IFeatureInfoRecord.DefUse defUse) {
    return typeLiteral.makeFeatureInfoRecord(new Stack<IFeatureInfo>(), defUse);
  }

  private FeatureInfoRecord makeFeatureInfoRecord(Identifier identifier, IFeatureInfoRecord.DefUse defUse) {
    return identifier.makeFeatureInfoRecord(new Stack<IFeatureInfo>(), defUse);
  }

  private FeatureInfoRecord makeFeatureInfoRecord(ParameterDeclaration parameterDeclaration, IFeatureInfoRecord.DefUse defUse) {
    return parameterDeclaration.makeFeatureInfoRecord(new Stack<IFeatureInfo>(), defUse);
  }

  private FeatureInfoRecord makeFeatureInfoRecord(MethodCallExpression methodCallExpression, IFeatureInfoRecord.DefUse defUse) {
    return methodCallExpression.makeFeatureInfoRecord(new Stack<IFeatureInfo>(), defUse);
  }

  private FeatureInfoRecord makeFeatureInfoRecord(QueryPathExpression queryPathExpression, IFeatureInfoRecord.DefUse defUse) {
    // The record is keyed by the query path's symbol, not built by the expression itself.
    return Identifier.makeFeatureInfoRecordForFinder(queryPathExpression, queryPathExpression.getSymbol(), defUse);
  }

  private FeatureInfoRecord makeFeatureInfoRecord(NewExpression newExpression, IFeatureInfoRecord.DefUse defUse) {
    // Constructor records come from NewExpression's static builder rather than from an instance
    // method.
    return NewExpression.makeFeatureInfoForConstructor(newExpression, defUse);
  }

  @Override
  public TypeInfoFingerprintRecord findFingerprint(IFeatureInfoId typeInfoID) {
    // Fingerprint queries go straight to the fingerprint handler, without id persistence or
    // locking.
    return _database.getFingerprintDBHandler().findFingerprint(typeInfoID);
  }

  @Override
  public Set<ITypeInfoFingerprintRecord> findTypesThatNeedToBeDiffed() {
    return _database.getFingerprintDBHandler().findTypesThatNeedToBeDiffed();
  }

  @Override
  public Set<ITypeInfoFingerprintRecord> findErrantTypes() {
    return _database.getFingerprintDBHandler().findErrantTypes();
  }

  /**
   * Gathers the persisted ids of every class derived from typeID, plus typeID itself when
   * addThisType is set, and asks for the feature's declarations on those types. Derived classes
   * are looked up with the id as passed in, before it is persisted. An unpersisted feature or an
   * empty owner set gives an empty set, for example a class with no subclasses when addThisType is
   * false.
   */
  private Set<IFeatureInfoRecord> findDeclarationsOnThisTypeAndSubclasses(IFeatureInfoId featureInfoID, IFeatureInfoId typeID, boolean addThisType) {
    Set<InheritanceRecord> derivedClasses = _inheritanceFinder.findDerivedClasses(typeID, true);

    Set<IFeatureInfoId> owningTypes = new HashSet<IFeatureInfoId>();
    if (addThisType) {
      typeID = _featureInfoIDFinder.getPersistedFeatureInfoID(typeID);
      assert (typeID != null);
      owningTypes.add(typeID);
    }

    for (InheritanceRecord derivedClass : derivedClasses) {
      FeatureInfoID owningType = _featureInfoIDFinder.getPersistedFeatureInfoID(derivedClass.getSubtypeTypeInfoID());
      assert (owningType != null);
      owningTypes.add(owningType);
    }

    featureInfoID = _featureInfoIDFinder.getPersistedFeatureInfoID(featureInfoID);
    if (featureInfoID == null || owningTypes.isEmpty()) {
      return Collections.emptySet();
    }

    return _database.getFeatureInfoRecordDBHandler().findDeclarationsOnTypes(featureInfoID, owningTypes);
  }
}
