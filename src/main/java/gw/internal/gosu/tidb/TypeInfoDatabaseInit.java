/*
 * Sets up and tears down one shared, static type information database. initializeForProduction
 * starts a single low-priority worker thread and opens the persisted database under the given
 * directory. It then builds finders and a source diff handler on that database and scans disk for
 * type changes while the type system is locked. The published feature and inheritance finders are
 * dynamic proxies: before each call they ask the source diff handler to diff types needing
 * processing, unless that is switched off for all threads or for the current one. A separate
 * "local" database is emptied and refilled on each request, to index records taken from one type's
 * parse tree.
 */
package gw.internal.gosu.tidb;

import gw.config.CommonServices;
import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeSystemRefresher;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.TypeSystemRefresher;
import gw.lang.tidb.AllFeatureInfoRecordsPredicate;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.ITypeInfoDatabase;
import gw.lang.tidb.InheritanceInfoRecordFinder;
import gw.lang.tidb.SourceDiffHandler;
import gw.util.IStagedProgressCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TypeInfoDatabaseInit {

  /**
   * Appended to the caller's directory by constructDatabaseURL to form the database location.
   */
  public static final String DATABASE_NAME = "studio";

  /**
   * One step above the lowest thread priority, so the source diff thread yields to busier threads.
   */
  public static final int SOURCE_DIFF_THREAD_PRIORITY = Thread.MIN_PRIORITY + 1;

  /**
   * Single-thread executor created by initializeForProduction and drained by shutdown; null before
   * the first initialization, and shutdown does not null it.
   */
  private static ThreadPoolExecutor executor;
  private static ITypeInfoDatabase persistedTypeInfoDatabase;
  /**
   * Created lazily by createIfNeededAndRefreshLocalTypeInfoDatabase and stopped and cleared
   * together with the persisted database.
   */
  private static ITypeInfoDatabase localTypeInfoDatabase;
  private static final Object initializationLock = new Object();
  /**
   * Set to true in the finally block of initializeForProduction, even when it fails, so a second
   * call throws until shutdown or setInitializationDone resets it.
   */
  static volatile boolean initializationDone = false;
  private static FeatureInfoRecordFinder featureInfoRecordFinder;
  private static InheritanceInfoRecordFinder inheritanceInfoRecordFinder;
  private static SourceDiffHandler sourceDiffHandler;
  /**
   * Per-thread switch read by every proxy handler; it starts as true on each thread, and
   * runWithoutDiffing clears it only for the calling thread.
   */
  private static final ThreadLocal<Boolean> SHOULD_DIFF_DIRTY_TYPES = new ThreadLocal<Boolean>() {
      @Override
      protected Boolean initialValue() {
        return true;
      }
  };

  /**
   * Passed into the changes-on-disk handler during initializeForProduction, so a replacement set
   * later has no effect on a database that is already initialized.
   */
  private static ITypeSystemRefresher typeSystemRefresher = TypeSystemRefresher.getInstance();

  public static boolean initializeForProduction(String databaseDirLocation, IStagedProgressCallback progress) {

    boolean anyChanges = false;
    try {
      synchronized (initializationLock) {
        // The type system lock is held until the finally block, so the whole disk scan and the
        // refresh run under it.
        TypeSystem.lock();
      }
      // Checked after locking; the finally block still unlocks and sets the flag again before the
      // exception leaves.
      if (initializationDone) {
        throw new IllegalStateException("TypeInfoDatabase can be initialized only once per run (executor cannot be null)");
      }

      // One core thread, at most one thread, and an unbounded queue, so submitted tasks run one at
      // a time, in submission order, on the same thread.
      executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r, "SourceDiffHandler");
          // A non-daemon thread keeps the JVM running until shutdown stops the executor.
          t.setDaemon(false);
          t.setPriority(SOURCE_DIFF_THREAD_PRIORITY);
          return t;
        }
      });
      executor.prestartAllCoreThreads();

      String h2Location = constructDatabaseURL(databaseDirLocation);
      // A database left open, for example after the done flag was reset without shutdown, is
      // stopped first; this also nulls both finders before they are rebuilt below.
      if (persistedTypeInfoDatabase != null) {
        shutdownDatabaseOnly();
      }

      if (progress != null) {
        progress.updateProgress("ProgressFeedback.Verifying_files_on_disk", new String[0]);
      }

      persistedTypeInfoDatabase = TypeInfoDatabaseImplH2.createAndStartDatabase(h2Location);

      final FeatureInfoRecordFinderImpl featureInfoRecordFinderNoProxy = new FeatureInfoRecordFinderImpl(persistedTypeInfoDatabase);
      // The call is queued on the executor, so it runs on the executor's only thread, the same
      // thread every later submitted task runs on.
      executor.execute(new Runnable() {
        public void run() {
          featureInfoRecordFinderNoProxy.markSourceDiffThread();
        }
      });

      // Only the proxied finders are published; the source diff handler and the disk handler
      // receive the unproxied feature finder, so their feature queries never trigger a diff. The
      // disk handler does get the proxied inheritance finder.
      featureInfoRecordFinder = wrapInProxyThatDiffsErrantTypes(FeatureInfoRecordFinder.class, featureInfoRecordFinderNoProxy);
      final InheritanceInfoRecordFinder inheritanceInfoRecordFinderNoProxy = new InheritanceInfoRecordFinderImpl(persistedTypeInfoDatabase);
      inheritanceInfoRecordFinder = wrapInProxyThatDiffsErrantTypes(InheritanceInfoRecordFinder.class, inheritanceInfoRecordFinderNoProxy);
      final TypeInfoFingerprintRecordFinder typeInfoFingerprintRecordFinder = new TypeInfoFingerprintRecordFinderImpl(persistedTypeInfoDatabase);
      sourceDiffHandler = new SourceDiffHandlerImpl(persistedTypeInfoDatabase, featureInfoRecordFinderNoProxy, inheritanceInfoRecordFinderNoProxy);
      TypeInfoChangesOnDiskHandler typeInfoChangesOnDiskHandler = new TypeInfoChangesOnDiskHandlerImpl(persistedTypeInfoDatabase,
              typeInfoFingerprintRecordFinder,
              featureInfoRecordFinderNoProxy,
              inheritanceInfoRecordFinder,
              sourceDiffHandler,
              typeSystemRefresher);

      CommonServices.getEntityAccess().getLogger().info("Scanning disk for type changes...");
      long start = System.currentTimeMillis();
      // Indices are created before the scan, which reads and writes the database.
      persistedTypeInfoDatabase.createIndices(null);

      // The scan result becomes the return value of this method.
      anyChanges = typeInfoChangesOnDiskHandler.scanDiskAndProcessChanges(progress);
      persistedTypeInfoDatabase.updateOptimizerStatistics();

      long end = System.currentTimeMillis();
      CommonServices.getEntityAccess().getLogger().info("Time taken to scan and load: " + (end - start) + " millis");
      CommonServices.getEntityAccess().getLogger().info("Done scanning disk for type changes.");
      // Startup is reported complete only after the scan and the statistics update; the type
      // system is refreshed after that.
      sourceDiffHandler.notifyStartupComplete();
      TypeSystem.refresh();
    } catch (final SQLException e) {
      throw new RuntimeException("Database error: " + e.getMessage(), e);
    } finally {
      TypeSystem.unlock();
      synchronized (initializationLock) {
        initializationDone = true;
        // Wakes any thread waiting on initializationLock for initialization to finish.
        initializationLock.notifyAll();
      }
    }
    return anyChanges;
  }

  public static void shutdown() {
    // Order matters: queued diff work is drained before the databases it uses are stopped.
    if (executor != null) {
      // Shutdown source diff algorithm if its running
      executor.shutdown();
      try {
        // Wait up to 5 minutes for it to complete
        final int timeout = 300;
        if (!executor.awaitTermination(timeout, TimeUnit.SECONDS)) {
          CommonServices.getEntityAccess().getLogger().warn("Source diff algorithm did not finish execution within " + timeout + " seconds. Shutting down Studio anyway.");
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag; shutdown then goes on to close the database without waiting
        // further.
        Thread.currentThread().interrupt();
      }
    }

    shutdownDatabaseOnly();
    // The last diff's records carry row numbers of this database.
    FeatureInfoRecordSetDiff.clearCache();
    // Lets initializeForProduction run again.
    initializationDone = false;
  }

  /**
   * Does nothing when no persisted database is open, and in that case the local database is not
   * stopped either. SQL errors are printed rather than thrown, and the finally block clears the
   * references whether or not stopping succeeded.
   */
  private static void shutdownDatabaseOnly() {
    if (persistedTypeInfoDatabase != null) {
      try {
        TypeSystem.lock();
        // shutdown the database
        persistedTypeInfoDatabase.stopDatabase();
        if (localTypeInfoDatabase != null) {
          localTypeInfoDatabase.stopDatabase();
        }
      } catch (final SQLException e) {
        System.err.println("Database error: " + e.getMessage());
        e.printStackTrace();
      } finally {
        TypeSystem.unlock();
        localTypeInfoDatabase = null;
        persistedTypeInfoDatabase = null;
        featureInfoRecordFinder = null;
        inheritanceInfoRecordFinder = null;
      }
    }
  }

  public static ThreadPoolExecutor getExecutor() {
    return executor;
  }

  public static boolean isInitialized() {
    synchronized (initializationLock) {
      return initializationDone;
    }
  }

  public static FeatureInfoRecordFinder getFeatureInfoRecordFinder() {
    return featureInfoRecordFinder;
  }

  public static InheritanceInfoRecordFinder getInheritenceInfoRecordFinder() {
    return inheritanceInfoRecordFinder;
  }

  /**
   * Before initialization, or after shutdown, the returned finder covers only the local records;
   * otherwise it also queries the published, proxied persisted finder.
   */
  public static FeatureInfoRecordFinder getFeatureInfoRecordFinderForLocalAndPersistedSources(String fullyQualifiedTypeName) {
    FeatureInfoRecordFinder localFinder = getFeatureInfoRecordFinderForAllLocalFeatures(fullyQualifiedTypeName);
    if (featureInfoRecordFinder == null) {
      return new FeatureInfoRecordFinderForMultipleSourcesImpl(localFinder);
    } else {
      return new FeatureInfoRecordFinderForMultipleSourcesImpl(localFinder, featureInfoRecordFinder);
    }
  }

  /**
   * Global switch read by every proxy handler; unlike SHOULD_DIFF_DIRTY_TYPES, it applies to all
   * threads at once.
   */
  private static boolean diffErrantTypes = true;
  public static void setDiffErrantTypesOnFinderUse(boolean diffErrantTypes) {
    TypeInfoDatabaseInit.diffErrantTypes = diffErrantTypes;
  }

  /**
   * Resolves the type by name and collects every feature record from its parse tree. It then
   * refills the one shared local database with those records. Each call to either overload calls
   * dropDatabase on that same instance, so a finder returned earlier then reads the newer records.
   */
  public static FeatureInfoRecordFinder getFeatureInfoRecordFinderForAllLocalFeatures(String fullyQualifiedTypeName) {
    IType type = TypeSystem.getByFullName(fullyQualifiedTypeName);

    @SuppressWarnings({"unchecked"})
    Set<IFeatureInfoRecord> allRecords = TypeInfoDatabaseUtil.visitParseTreeForType(type, AllFeatureInfoRecordsPredicate.INSTANCE);
    try {
      ITypeInfoDatabase localDatabase = createIfNeededAndRefreshLocalTypeInfoDatabase();
      localDatabase.add(allRecords);
      localDatabase.setProcessingMode(ITypeInfoDatabase.ProcessingMode.REGULAR);

      return new FeatureInfoRecordFinderImpl(localDatabase);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Same as the overload above, but the records come straight from the given parsed element, with
   * no lookup by type name.
   */
  public static FeatureInfoRecordFinder getFeatureInfoRecordFinderForAllLocalFeatures(IParsedElement parsedElement) {
    Set<? extends IFeatureInfoRecord> allRecords = TypeInfoDatabaseUtil.visitParseTreeForType(parsedElement, AllFeatureInfoRecordsPredicate.INSTANCE);
    try {
      ITypeInfoDatabase localDatabase = createIfNeededAndRefreshLocalTypeInfoDatabase();
      localDatabase.add(allRecords);
      localDatabase.setProcessingMode(ITypeInfoDatabase.ProcessingMode.REGULAR);

      return new FeatureInfoRecordFinderImpl(localDatabase);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The database is created once with the name "local", but each call drops, upgrades and
   * re-analyzes it, so it never carries records over from an earlier request.
   */
  private static ITypeInfoDatabase createIfNeededAndRefreshLocalTypeInfoDatabase() throws SQLException {
    if (localTypeInfoDatabase == null) {
      localTypeInfoDatabase = TypeInfoDatabaseImplH2.createAndStartDatabase("local", true);
    }
    localTypeInfoDatabase.dropDatabase();
    localTypeInfoDatabase.upgradeIfNeeded();
    localTypeInfoDatabase.updateOptimizerStatistics();
    return localTypeInfoDatabase;
  }

  public static void setTypeSystemRefresher(ITypeSystemRefresher refresher) {
    typeSystemRefresher = refresher;
  }

  public static SourceDiffHandler getSourceDiffHandler() {
    return sourceDiffHandler;
  }

  static String constructDatabaseURL(String databaseDirLocation) {
    // Adds a separator only when neither slash ends the path: "/data/idx" gives
    // "/data/idx/studio", "C:\idx\" gives "C:\idx\studio".
    return (databaseDirLocation.endsWith("/") || databaseDirLocation.endsWith("\\") ? databaseDirLocation : databaseDirLocation + "/") + DATABASE_NAME;
  }



  ////////////////////////////////////////////////////////////////////////////////////////
  ///////////////// ensure diffs are always performed before any query is run ///////////////////
  ////////////////////////////////////////////////////////////////////////////////////////

  private static class ErrantTypeDiffInvocationHandler implements InvocationHandler {
    /**
     * The unproxied finder that each intercepted call is forwarded to.
     */
    private final Object _finder;
    /**
     * Re-entrancy guard, read and written only under the type system lock: a finder call made
     * during the diff through this same proxy skips diffing instead of recursing.
     */
    private boolean _isDiffingErrantTypes;

    public ErrantTypeDiffInvocationHandler(Object finder) {
      _finder = finder;
      _isDiffingErrantTypes = false;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // TODO - figure out why locking here is necessary
      try {
        TypeSystem.lock();
        // A diff runs only when the global switch is on, this handler is not already diffing, and
        // the calling thread has not suppressed diffing.
        if (diffErrantTypes && !_isDiffingErrantTypes) {
          _isDiffingErrantTypes = true;
          try {
            if (SHOULD_DIFF_DIRTY_TYPES.get()) {
              sourceDiffHandler.diffTypesThatNeedProcessing();
            }
          } finally {
            _isDiffingErrantTypes = false;
          }
        }
      } finally {
        TypeSystem.unlock();
      }

      // The delegate call runs after the type system lock is released. Its exception is thrown
      // as it is, not wrapped.
      try {
        // Object methods such as toString also reach the delegate, after a possible diff.
        return method.invoke(_finder, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }

  /**
   * The proxy implements only the given interface and uses the original's class loader; the
   * original must implement that interface, or calls fail when forwarded.
   */
  private static <T> T wrapInProxyThatDiffsErrantTypes(Class clazz, T original) {
    return (T) Proxy.newProxyInstance(
            original.getClass().getClassLoader(),
            new Class[]{clazz},
            new ErrantTypeDiffInvocationHandler(original)
    );
  }

  /**
   * Replaces the published finder directly with no proxy wrapping; shutdownDatabaseOnly resets it
   * to null.
   */
  static void setFeatureInfoRecordFinder(FeatureInfoRecordFinder featureInfoRecordFinder) {
    TypeInfoDatabaseInit.featureInfoRecordFinder = featureInfoRecordFinder;
  }

  static void setInheritanceInfoRecordFinder(InheritanceInfoRecordFinder inheritanceInfoRecordFinder) {
    TypeInfoDatabaseInit.inheritanceInfoRecordFinder = inheritanceInfoRecordFinder;
  }



  public static void runWithoutDiffing(Runnable r) {
    // The finally block restores true, not the earlier value, so a nested call turns diffing back
    // on as soon as the inner runnable returns.
    SHOULD_DIFF_DIRTY_TYPES.set(false);
    try {
      r.run();
    } finally {
      SHOULD_DIFF_DIRTY_TYPES.set(true);
    }
  }
}
