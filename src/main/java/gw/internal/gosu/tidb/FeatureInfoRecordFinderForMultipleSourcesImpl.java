/*
 * Presents several FeatureInfoRecordFinder delegates as a single finder by forwarding every
 * supported query to each delegate in array order. Queries that return a set merge the delegates'
 * answers into a fresh HashSet, so a record reported by more than one delegate appears once,
 * judged by the records' equals and hashCode. Queries that return a single record stop at the
 * first delegate giving a non-null answer, so earlier delegates take precedence. The only state is
 * the delegate array, which is never modified after construction. The two lookups keyed by plain
 * strings are not forwarded and throw instead.
 */
package gw.internal.gosu.tidb;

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
import gw.lang.parser.expressions.ITypeVariableDefinitionExpression;
import gw.lang.parser.statements.IClassDeclaration;
import gw.lang.parser.statements.IClassStatement;
import gw.lang.parser.statements.IFunctionStatement;
import gw.lang.reflect.IFeatureInfo;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.ITypeInfoFingerprintRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * Composite finder: each method loops over the same delegate array and either merges every answer
 * (set queries) or returns the first non-null one (single-record queries).
 */
class FeatureInfoRecordFinderForMultipleSourcesImpl implements FeatureInfoRecordFinder {
    /**
     * Delegates in query order; the constructor stores the caller's array reference, so the
     * position of each finder decides which one wins in first-non-null lookups.
     */
    private final FeatureInfoRecordFinder[] _finders;

    /**
     * Requires at least one finder and no null entries, but both checks are asserts and only run
     * when assertions are enabled; without them an empty array gives empty sets and null results,
     * and a null entry fails with NullPointerException at the first query.
     */
    public FeatureInfoRecordFinderForMultipleSourcesImpl(FeatureInfoRecordFinder... finders) {
        assert finders.length > 0;
        assert verifyFinders(finders);
        _finders = finders;
    }

    /**
     * Returns true so it can be called from inside an assert in the constructor; the per-element
     * asserts do the real checking, and the whole loop is skipped whenever assertions are off
     * because the call itself sits in an assert.
     */
    private boolean verifyFinders(FeatureInfoRecordFinder... finders) {
        for (FeatureInfoRecordFinder finder : finders) {
            assert finder != null;
        }
        return true;
    }

    /**
     * Unlike the other set-returning overloads, this one tolerates a delegate that returns null
     * and simply skips it instead of passing null to addAll.
     */
    @Override
    public Set<IFeatureInfoRecord> findUsages(IParsedElement parsedElement) {
        // A new set is built on every call, so callers may modify the result without affecting the
        // delegates or later queries.
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findUsages(parsedElement);
            if (records != null) {
                // Duplicates collapse here: if the first finder returns {r1, r2} and the second
                // {r2, r3}, the result is {r1, r2, r3}.
                usages.addAll(records);
            }
        }
        return usages;
    }

    /**
     * Each delegate must return a non-null set here, because addAll on null throws
     * NullPointerException; the same precondition holds for every set-returning method below
     * except the IParsedElement overload.
     */
    @Override
    public Set<IFeatureInfoRecord> findUsages(IIdentifierExpression identifier) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findUsages(identifier);
            usages.addAll(records);
        }
        return usages;
    }

    /**
     * Merges field-access usages from all delegates; the order of elements in the result is the
     * HashSet's, not the delegates' order.
     */
    @Override
    public Set<IFeatureInfoRecord> findUsages(IFieldAccessExpression memberAccess) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findUsages(memberAccess);
            usages.addAll(records);
        }
        return usages;
    }

    @Override
    public Set<IFeatureInfoRecord> findUsages(IParameterDeclaration parameterDeclaration) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findUsages(parameterDeclaration);
            usages.addAll(records);
        }
        return usages;
    }

    /**
     * Method-call usages are unioned across delegates, so a call site indexed by several sources
     * is counted once.
     */
    @Override
    public Set<IFeatureInfoRecord> findUsages(IMethodCallExpression methodCallExpression) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findUsages(methodCallExpression);
            usages.addAll(records);
        }
        return usages;
    }

    @Override
    public Set<IFeatureInfoRecord> findUsages(IBeanMethodCallExpression beanMethodCallExpression) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findUsages(beanMethodCallExpression);
            usages.addAll(records);
        }
        return usages;
    }

    @Override
    public Set<IFeatureInfoRecord> findUsages(INewExpression newExpression) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findUsages(newExpression);
            usages.addAll(records);
        }
        return usages;
    }

    /**
     * Statements that declare at least one name are resolved by every delegate and the answers
     * merged.
     */
    @Override
    public Set<IFeatureInfoRecord> findUsages(IParsedElementWithAtLeastOneDeclaration statement) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findUsages(statement);
            usages.addAll(records);
        }
        return usages;
    }

    /**
     * Usages of an already found record are collected from all sources, so a record from one
     * delegate can lead to usages held by another.
     */
    @Override
    public Set<IFeatureInfoRecord> findUsages(IFeatureInfoRecord featureInfoRecord) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findUsages(featureInfoRecord);
            usages.addAll(records);
        }
        return usages;
    }

    @Override
    public Set<IFeatureInfoRecord> findUsages(IClassStatement classStatement) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findUsages(classStatement);
            usages.addAll(records);
        }
        return usages;
    }

    public Set<IFeatureInfoRecord> findUsages(IClassDeclaration classDeclaration) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findUsages(classDeclaration);
            usages.addAll(records);
        }
        return usages;
    }

    public Set<IFeatureInfoRecord> findUsages(ITypeVariableDefinitionExpression typeVariableDefinition) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findUsages(typeVariableDefinition);
            usages.addAll(records);
        }
        return usages;
    }

    @Override
    public Set<IFeatureInfoRecord> findUsages(ITypeLiteralExpression typeLiteral) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findUsages(typeLiteral);
            usages.addAll(records);
        }
        return usages;
    }

    /**
     * Usages are looked up by feature info instead of by a parsed element, and the answers are
     * merged the same way.
     */
    @Override
    public Set<IFeatureInfoRecord> findUsages(IFeatureInfo featureInfo) {
        Set<IFeatureInfoRecord> usages = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findUsages(featureInfo);
            usages.addAll(records);
        }
        return usages;
    }

    /**
     * Override lookups are merged rather than short-circuited, because overriding methods may live
     * in any of the sources.
     */
    @Override
    public Set<IFeatureInfoRecord> findMethodsThatOverrideThis(IFunctionStatement functionStatement) {
        Set<IFeatureInfoRecord> methods = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findMethodsThatOverrideThis(functionStatement);
            methods.addAll(records);
        }
        return methods;
    }

    @Override
    public Set<IFeatureInfoRecord> findMethodsThatOverrideThis(IBeanMethodCallExpression beanMethodCall) {
        Set<IFeatureInfoRecord> methods = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findMethodsThatOverrideThis(beanMethodCall);
            methods.addAll(records);
        }
        return methods;
    }

    @Override
    public Set<IFeatureInfoRecord> findMethodsThatOverrideThis(IMethodCallExpression methodCallExpression) {
        Set<IFeatureInfoRecord> methods = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findMethodsThatOverrideThis(methodCallExpression);
            methods.addAll(records);
        }
        return methods;
    }

    /**
     * Same union of overriding methods, keyed by the method's feature info instead of its
     * statement.
     */
    @Override
    public Set<IFeatureInfoRecord> findMethodsThatOverrideThis(IFeatureInfo methodInfo) {
        Set<IFeatureInfoRecord> methods = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord>  records = finder.findMethodsThatOverrideThis(methodInfo);
            methods.addAll(records);
        }
        return methods;
    }

    /**
     * A method overrides at most one declaration, so the search stops at the first delegate that
     * finds it: with finders [A, B] where A returns null and B returns r, the result is r and no
     * later delegate is asked.
     */
    @Override
    public IFeatureInfoRecord findMethodThatIsOverriddenByThis(IFunctionStatement functionStatement) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findMethodThatIsOverriddenByThis(functionStatement);
            if (record != null) {
                return record;
            }
        }
        // Null means no delegate knew of an overridden method, which includes the case of an empty
        // delegate array.
        return null;
    }

    /**
     * Records located in one type's source are gathered from every delegate, since each may index
     * different records for that id.
     */
    @Override
    public Set<IFeatureInfoRecord> findRecordsInSource(IFeatureInfoId typeInfoID) {
        Set<IFeatureInfoRecord> recordsInSource = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findRecordsInSource(typeInfoID);
            recordsInSource.addAll(records);
        }
        return recordsInSource;
    }

    /**
     * Enclosed records from all sources are unioned; an empty set means no delegate reported any.
     */
    @Override
    public Set<IFeatureInfoRecord> findEnclosedRecords(IFeatureInfo enclosingFeatureInfo) {
        Set<IFeatureInfoRecord> enclosedRecords = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findEnclosedRecords(enclosingFeatureInfo);
            enclosedRecords.addAll(records);
        }
        return enclosedRecords;
    }

    /**
     * Both ids are passed through to each delegate unchanged; only the merging happens here.
     */
    @Override
    public Set<IFeatureInfoRecord> findEnclosedRecords(IFeatureInfoId enclosingFeatureInfoID, IFeatureInfoId qualifyingEnclosingFeatureInfoID) {
        Set<IFeatureInfoRecord> enclosedRecords = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findEnclosedRecords(enclosingFeatureInfoID, qualifyingEnclosingFeatureInfoID);
            enclosedRecords.addAll(records);
        }
        return enclosedRecords;
    }

    /**
     * Owned records are merged across all delegates like the other set queries.
     */
    @Override
    public Set<IFeatureInfoRecord> findOwnedRecords(IFeatureInfo owningFeatureInfo) {
        Set<IFeatureInfoRecord> ownedRecords = new HashSet<IFeatureInfoRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<IFeatureInfoRecord> records = finder.findOwnedRecords(owningFeatureInfo);
            ownedRecords.addAll(records);
        }
        return ownedRecords;
    }

    /**
     * A declaration exists in one place, so the first non-null answer is returned; if two
     * delegates both know the element, the one earlier in the array decides the result.
     */
    @Override
    public IFeatureInfoRecord findDeclaration(IParsedElement parsedElement) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(parsedElement);
            if (record != null) {
                return record;
            }
        }
        // Null is returned only after every delegate has been asked and none resolved the element.
        return null;
    }
    
    @Override
    public IFeatureInfoRecord findDeclaration(IIdentifierExpression identifier) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(identifier);
            if (record != null) {
                return record;
            }
        }
        return null;
    }
    
    @Override
    public IFeatureInfoRecord findDeclaration(IFieldAccessExpression memberAccess) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(memberAccess);
            if (record != null) {
                return record;
            }
        }
        return null;
    }
    
    @Override
    public IFeatureInfoRecord findDeclaration(IParameterDeclaration parameterDeclaration) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(parameterDeclaration);
            if (record != null) {
                return record;
            }
        }
        return null;
    }
    
    @Override
    public IFeatureInfoRecord findDeclaration(IMethodCallExpression methodCallExpression) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(methodCallExpression);
            if (record != null) {
                return record;
            }
        }
        return null;
    }
    
    @Override
    public IFeatureInfoRecord findDeclaration(IBeanMethodCallExpression beanMethodCallExpression) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(beanMethodCallExpression);
            if (record != null) {
                return record;
            }
        }
        return null;
    }
    
    /**
     * Query-path expressions have only a declaration lookup here; no usages overload for them
     * appears in this class.
     */
    @Override
    public IFeatureInfoRecord findDeclaration(IQueryPathExpression queryPathExpression) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(queryPathExpression);
            if (record != null) {
                return record;
            }
        }
        return null;
    }
        
    @Override
    public IFeatureInfoRecord findDeclaration(INewExpression newExpression) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(newExpression);
            if (record != null) {
                return record;
            }
        }
        return null;
    }

    @Override
    public IFeatureInfoRecord findDeclaration(IFeatureInfo featureInfo) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(featureInfo);
            if (record != null) {
                return record;
            }
        }
        return null;
    }

    /**
     * Resolving a record to its declaration may succeed in a different delegate from the one that
     * produced the record, which is why all of them are tried in turn.
     */
    @Override
    public IFeatureInfoRecord findDeclaration(IFeatureInfoRecord featureInfoRecord) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(featureInfoRecord);
            if (record != null) {
                return record;
            }
        }
        return null;
    }

    /**
     * Lookup by class and method name is not forwarded to the delegates; any call throws
     * UnsupportedOperationException, so callers must use the overloads that take parsed elements
     * or feature infos.
     */
    @Override
    public IFeatureInfoRecord findDeclaration(String className, String methodName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFeatureInfoRecord findDeclaration(ITypeLiteralExpression typeLiteral) {
        for (FeatureInfoRecordFinder finder : _finders) {
            IFeatureInfoRecord record = finder.findDeclaration(typeLiteral);
            if (record != null) {
                return record;
            }
        }
        return null;
    }

    /**
     * Only one fingerprint is returned per type id, the one from the earliest delegate that has
     * it, even if later delegates also hold a fingerprint for that type.
     */
    @Override
    public ITypeInfoFingerprintRecord findFingerprint(IFeatureInfoId typeInfoID) {
        for (FeatureInfoRecordFinder finder : _finders) {
            ITypeInfoFingerprintRecord record = finder.findFingerprint(typeInfoID);
            if (record != null) {
                return record;
            }
        }
        return null;
    }

    /**
     * Types needing a diff are merged from all delegates, so a type flagged by any single source
     * is included once.
     */
    @Override
    public Set<ITypeInfoFingerprintRecord> findTypesThatNeedToBeDiffed() {
        Set<ITypeInfoFingerprintRecord> typesThatNeedToBeDiffed = new HashSet<ITypeInfoFingerprintRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<ITypeInfoFingerprintRecord> records = finder.findTypesThatNeedToBeDiffed();
            typesThatNeedToBeDiffed.addAll(records);
        }
        return typesThatNeedToBeDiffed;
    }

    /**
     * Types with errors are unioned the same way; an empty result means no delegate reported any.
     */
    @Override
    public Set<ITypeInfoFingerprintRecord> findErrantTypes() {
        Set<ITypeInfoFingerprintRecord> errantTypes = new HashSet<ITypeInfoFingerprintRecord>();
        for (FeatureInfoRecordFinder finder : _finders) {
            Set<ITypeInfoFingerprintRecord> records = finder.findErrantTypes();
            errantTypes.addAll(records);
        }
        return errantTypes;
    }

    /**
     * Lookup by feature name is not supported by the composite and always throws
     * UnsupportedOperationException, whatever the delegates could answer.
     */
    @Override
    public Set<IFeatureInfoRecord> findByName(String featureName) {
        throw new UnsupportedOperationException();
    }
}
