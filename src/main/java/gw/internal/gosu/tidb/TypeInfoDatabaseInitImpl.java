/*
 * Exposes the static TypeInfoDatabaseInit through the ITypeInfoDatabaseInit service interface and
 * holds no state of its own. Lifecycle and finder calls forward to its static members, while a few
 * setters write package-level state in it and in FeatureInfoRecordSetDiff directly. The create
 * methods build finder and record implementations of this package for callers outside it.
 */
package gw.internal.gosu.tidb;

import gw.config.BaseService;
import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeSystemRefresher;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.IInheritanceRecord;
import gw.lang.tidb.ITypeInfoDatabase;
import gw.lang.tidb.ITypeInfoDatabaseInit;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.InheritanceInfoRecordFinder;
import gw.lang.tidb.SourceDiffHandler;
import gw.util.IStagedProgressCallback;
import gw.util.fingerprint.FP64;

import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

public class TypeInfoDatabaseInitImpl extends BaseService implements ITypeInfoDatabaseInit {
  /**
   * Nothing to set up here: all state is static, and initializeForProduction starts it.
   */
  protected void doInit() {}

  public boolean initializeForProduction(String databaseDirLocation, IStagedProgressCallback progress) {
    return TypeInfoDatabaseInit.initializeForProduction(databaseDirLocation, progress);
  }

  public void shutdown() {
    TypeInfoDatabaseInit.shutdown();
  }

  public ThreadPoolExecutor getExecutor() {
    return TypeInfoDatabaseInit.getExecutor();
  }

  public boolean isInitialized() {
    return TypeInfoDatabaseInit.isInitialized();
  }

  public FeatureInfoRecordFinder getFeatureInfoRecordFinder() {
    return TypeInfoDatabaseInit.getFeatureInfoRecordFinder();
  }

  public InheritanceInfoRecordFinder getInheritenceInfoRecordFinder() {
    return TypeInfoDatabaseInit.getInheritenceInfoRecordFinder();
  }

  public FeatureInfoRecordFinder getFeatureInfoRecordFinderForLocalAndPersistedSources(String fullyQualifiedTypeName) {
    return TypeInfoDatabaseInit.getFeatureInfoRecordFinderForLocalAndPersistedSources(fullyQualifiedTypeName);
  }

  public FeatureInfoRecordFinder getFeatureInfoRecordFinderForAllLocalFeatures(String fullyQualifiedTypeName) {
    return TypeInfoDatabaseInit.getFeatureInfoRecordFinderForAllLocalFeatures(fullyQualifiedTypeName);
  }

  public FeatureInfoRecordFinder getFeatureInfoRecordFinderForAllLocalFeatures(IParsedElement parsedElement) {
    return TypeInfoDatabaseInit.getFeatureInfoRecordFinderForAllLocalFeatures(parsedElement);
  }

  public SourceDiffHandler getSourceDiffHandler() {
    return TypeInfoDatabaseInit.getSourceDiffHandler();
  }

  public void setDiffErrantTypesOnFinderUse(boolean diffErrantTypes) {
    TypeInfoDatabaseInit.setDiffErrantTypesOnFinderUse(diffErrantTypes);
  }

  public void setLastTypeNameQueried(CharSequence lastTypeNameQueried) {
    // Writes a static field, so the value is shared by every caller in the process.
    FeatureInfoRecordSetDiff.lastTypeNameQueried = lastTypeNameQueried;
  }

  public void setLastFeatureInfoRecords(Set<IFeatureInfoRecord> lastFeatureInfoRecords) {
    // The unchecked cast checks no elements, so callers must pass only FeatureInfoRecord
    // instances; any other element fails only later, when it is read as one.
    FeatureInfoRecordSetDiff.lastFeatureInfoRecords = (Set<FeatureInfoRecord>) (Set) lastFeatureInfoRecords;
  }

  public void setInitializationDone(boolean initializationDone) {
    // Writes the volatile flag without initializationLock and without notifyAll. False lets
    // initializeForProduction run again; true makes it throw.
    TypeInfoDatabaseInit.initializationDone = initializationDone;
  }

  public String constructDatabaseURL(String databaseDirLocation) {
    return TypeInfoDatabaseInit.constructDatabaseURL(databaseDirLocation);
  }

  public void setFeatureInfoRecordFinder(FeatureInfoRecordFinder featureInfoRecordFinder) {
    TypeInfoDatabaseInit.setFeatureInfoRecordFinder(featureInfoRecordFinder);
  }

  public void setInheritanceInfoRecordFinder(InheritanceInfoRecordFinder inheritanceInfoRecordFinder) {
    TypeInfoDatabaseInit.setInheritanceInfoRecordFinder(inheritanceInfoRecordFinder);
  }

  /**
   * Finders built here wrap the given database without the diffing proxy, so their queries never
   * trigger a source diff.
   */
  public FeatureInfoRecordFinder createFeatureInfoRecordFinder(ITypeInfoDatabase database) {
    return new FeatureInfoRecordFinderImpl(database);
  }

  public InheritanceInfoRecordFinder createInheritanceInfoRecordFinder(ITypeInfoDatabase database) {
    return new InheritanceInfoRecordFinderImpl(database);
  }

  public ITypeInfoFingerprintRecord createTypeInfoFingerprintRecord(IFeatureInfoId typeInfoID, FP64 fingerprint, boolean isErrantParent) {
    // The id must be a FeatureInfoID or the cast throws ClassCastException; the last constructor
    // argument is always false here.
    return new TypeInfoFingerprintRecord((FeatureInfoID) typeInfoID, fingerprint, isErrantParent, false);
  }

  public IInheritanceRecord createInheritanceRecord(IType supertype, IType subtype) {
    return new InheritanceRecord(supertype, subtype);
  }

  public IInheritanceRecord createInheritanceRecord(IFeatureInfoId supertype, IFeatureInfoId subtype) {
    // Overload built from feature ids instead of resolved types.
    return new InheritanceRecord(supertype, subtype);
  }

  public void runWithoutDiffing(Runnable r) {
    TypeInfoDatabaseInit.runWithoutDiffing(r);
  }

  public void setTypeSystemRefresher(ITypeSystemRefresher refresher) {
    TypeInfoDatabaseInit.setTypeSystemRefresher(refresher);
  }
}
