/*
 * Runs TypeInfoDatabaseInitImpl the way production starts it, over demo classes from DemoClasses,
 * in a new temporary folder for each test. Before each test the record-set diff cache is cleared
 * and the demo classes are declared again; after it the service is shut down, so no index state
 * carries from one test to the next. The helpers turn records into sorted strings, so the expected
 * sets compare without regard to order. Later tests edit, remove or invalidate classes in the type
 * loader, then check what the finders report after a restart or a live diff.
 */
package gw.internal.gosu.tidb;

import demo.DemoClasses;
import gw.internal.gosu.parser.GosuClass;
import gw.internal.gosu.parser.GosuClassTypeLoader;
import gw.internal.gosu.parser.expressions.MethodCallExpression;
import gw.internal.gosu.parser.statements.FunctionStatement;
import gw.internal.gosu.tidb.database.DataFile;
import gw.internal.gosu.tidb.database.InMemoryDataFile;
import gw.internal.gosu.tidb.database.OnDiskDataFile;
import gw.lang.parser.IDynamicFunctionSymbol;
import gw.lang.parser.IParsedElement;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IDatabaseTransaction;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.IInheritanceRecord;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.InheritanceInfoRecordFinder;
import gw.util.fingerprint.FP64;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.*;

/**
 * One test for each kind of query and update the index serves, through the service as the host
 * starts it.
 */
public class TypeInfoDatabaseServiceTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit makes a new test instance for every test method, so each test starts its own service.
   */
  private final TypeInfoDatabaseInitImpl service = new TypeInfoDatabaseInitImpl();
  private DemoClasses demo;
  private String dir;

  @Before
  public void declareClasses() throws Exception
  {
    // The cache is cleared through a static call, so each test starts without the diffs left by an
    // earlier one.
    FeatureInfoRecordSetDiff.clearCache();
    demo = DemoClasses.declare();
    dir = folder.newFolder( "db" ).getPath();
  }

  @After
  public void shutdown()
  {
    service.shutdown();
  }

  private boolean start()
  {
    // The tests show what the result means: true on a first start, false on a restart where
    // nothing changed, and true again after classes change or when a class is errant.
    return service.initializeForProduction( dir, null );
  }

  private FeatureInfoRecordFinder finder()
  {
    return service.getFeatureInfoRecordFinder();
  }

  static FeatureInfoID type( String name )
  {
    return new FeatureInfoID( IFeatureInfoId.FeatureType.TYPEREF, name );
  }

  /**
   * Each record as "type feature DEFUSE line:column", sorted.
   */
  static Set<String> lines( Collection<?> records )
  {
    // A TreeSet sorts the strings and merges records that render the same, so the expected sets
    // list each distinct line once.
    Set<String> lines = new TreeSet<String>();
    for( Object o : records )
    {
      IFeatureInfoRecord r = (IFeatureInfoRecord)o;
      // For example, the parameter declaration in Sub renders as "demo.Sub n DECL 4:17".
      lines.add( r.getQualifyingEnclosingFeatureInfoID().getFeatureName() + " " + r.getFeatureInfoID().getFeatureName() + " " +
                 FeatureInfoRecord.getDefUse( r.getDefUseValue() ) + " " + r.getLineNumber() + ":" + r.getColumnNumber() );
    }
    return lines;
  }

  static Set<String> names( Collection<? extends IInheritanceRecord> records )
  {
    Set<String> names = new TreeSet<String>();
    for( IInheritanceRecord r : records )
    {
      // Written as "subtype<supertype", e.g. "demo.Sub<demo.Base".
      names.add( r.getSubtypeTypeInfoID().getFeatureName() + "<" + r.getSupertypeTypeInfoID().getFeatureName() );
    }
    return names;
  }

  @Test
  public void startIndexesEveryClassOnceUntilShutdown()
  {
    assertTrue( start() );
    // One start creates both the H2 file and the .gwdb data file in the folder.
    assertTrue( new File( dir, "studio.h2.db" ).exists() );
    assertTrue( new File( dir, "studio.gwdb" ).exists() );
    assertEquals( 12, finder().findRecordsInSource( type( "demo.Caller" ) ).size() );
    try
    {
      // Starting a second time without a shutdown must throw IllegalStateException.
      start();
      fail();
    }
    catch( IllegalStateException expected )
    {
    }
  }

  @Test
  public void restartFollowsEditedAddedRemovedAndErrantClasses()
  {
    start();
    service.shutdown();
    // A restart with no source change reports false.
    assertFalse( start() );
    service.shutdown();

    // Before the restart, Sub is edited, Base is removed and an invalid class Added is declared.
    demo.editSub();
    GosuClassTypeLoader.instance().undeclare( "demo.Base" );
    GosuClass added = new GosuClass( "demo.Added", null, "class Added {}" );
    added.at( "Added", 1, added.getClassStatement().getClassDeclaration() );
    added.setValid( false );
    GosuClassTypeLoader.instance().declare( added );
    assertTrue( start() );
    // The edited Sub records sit one line lower than before (3:19 rather than 2:19), and extra()
    // is gone.
    assertEquals( Set.of( "demo.Sub demo.Base READ 3:19", "demo.Sub demo.Sub DECL 3:7", "demo.Sub doIt( int ) DECL 4:12", "demo.Sub n DECL 4:17" ),
                  lines( finder().findRecordsInSource( type( "demo.Sub" ) ) ) );
    // A removed class loses both its records and its fingerprint.
    assertTrue( finder().findRecordsInSource( type( "demo.Base" ) ).isEmpty() );
    assertNull( finder().findFingerprint( type( "demo.Base" ) ) );
    // The stored fingerprint is the hex form of FP64 over the new source text.
    assertEquals( new FP64( DemoClasses.EDITED_SUB_SOURCE ).toHexString(), finder().findFingerprint( type( "demo.Sub" ) ).getFingerprint() );
    // Added was declared with setValid(false), so it is stored as errant.
    assertTrue( finder().findFingerprint( type( "demo.Added" ) ).isErrant() );
    service.shutdown();

    // An errant class is diffed again at every start.
    assertTrue( start() );
  }

  @Test
  public void findUsagesWidensMethodsAndIncludesPropertyAccessors()
  {
    start();
    // Usages of Sub's doIt also include Base's declaration of the method it overrides.
    assertEquals( Set.of( "demo.Base doIt( int ) DECL 4:12", "demo.Caller doIt( int ) READ 6:14", "demo.Caller doIt( int ) READ 6:26", "demo.Sub doIt( int ) DECL 3:12" ),
                  lines( finder().findUsages( demo.subDoIt ) ) );
    // A property's usages include the records of its @Name() accessor as well as Name itself.
    assertEquals( Set.of( "demo.Base @Name() DECL 3:16", "demo.Base Name DECL 3:16", "demo.Base Name READ 4:44", "demo.Caller @Name() READ 6:47", "demo.Caller Name READ 6:38" ),
                  lines( finder().findUsages( demo.name ) ) );
    // The new expression finds the constructor call, and the class statement finds both the type's
    // declaration and its use.
    assertEquals( Set.of( "demo.Caller Sub() READ 4:20" ), lines( finder().findUsages( (IParsedElement)demo.newSub ) ) );
    assertEquals( Set.of( "demo.Caller demo.Sub READ 3:20", "demo.Sub demo.Sub DECL 2:7" ), lines( finder().findUsages( demo.sub.getClassStatement() ) ) );
    // A method owned by a type that was never stored is searched in every owner.
    FeatureInfoRecord unstoredOwner = new FeatureInfoRecord( new FeatureInfoID( IFeatureInfoId.FeatureType.METHOD, "extra()" ), type( "demo.Unknown" ), null, null,
                                                             IFeatureInfoRecord.DefUse.READ, null );
    assertEquals( Set.of( "demo.Caller extra() READ 5:7", "demo.Sub extra() DECL 4:12" ), lines( finder().findUsages( unstoredOwner ) ) );
  }

  @Test
  public void findDeclarations()
  {
    start();
    // For a new expression the declaration found is that of the class, not of a constructor.
    assertEquals( Set.of( "demo.Sub demo.Sub DECL 2:7" ), lines( Collections.singleton( finder().findDeclaration( (IParsedElement)demo.newSub ) ) ) );
    assertEquals( Set.of( "demo.Base doIt( int ) DECL 4:12" ), lines( Collections.singleton( finder().findDeclaration( "demo.Base", "doIt( int )" ) ) ) );
    assertEquals( Set.of( "demo.Base Name DECL 3:16" ), lines( Collections.singleton( finder().findDeclaration( demo.name ) ) ) );
    // findByName matches the short name, so the declarations in both Base and Sub come back.
    assertEquals( Set.of( "demo.Base doIt( int ) DECL 4:12", "demo.Sub doIt( int ) DECL 3:12" ), lines( finder().findByName( "doIt" ) ) );
  }

  @Test
  public void findOverridesBothWays()
  {
    start();
    // Base's doIt finds the method in Sub that overrides it, and Sub's statement finds the method
    // in Base it overrides.
    assertEquals( Set.of( "demo.Sub doIt( int ) DECL 3:12" ), lines( finder().findMethodsThatOverrideThis( demo.baseDoIt ) ) );
    assertEquals( Set.of( "demo.Base doIt( int ) DECL 4:12" ), lines( Collections.singleton( finder().findMethodThatIsOverriddenByThis( demo.subDoItStatement ) ) ) );
    // Unresolved calls and functions find nothing.
    assertTrue( finder().findMethodsThatOverrideThis( new MethodCallExpression( null ) ).isEmpty() );
    // One function statement is built with no arguments; the other returns a null function symbol.
    assertNull( finder().findMethodThatIsOverriddenByThis( demo.sub.getClassStatement().add( new FunctionStatement( null ) ) ) );
    assertNull( finder().findMethodThatIsOverriddenByThis( demo.sub.getClassStatement().add( new FunctionStatement( null )
    {
      @Override
      public IDynamicFunctionSymbol getDynamicFunctionSymbol()
      {
        return null;
      }
    } ) ) );
  }

  @Test
  public void aSourcesRecordsFingerprintsAndErrantTypes()
  {
    start();
    // This holds only the records inside the body of Base's doIt, not the method's own
    // declaration.
    assertEquals( Set.of( "demo.Base Name READ 4:44", "demo.Base n DECL 4:17" ), lines( finder().findEnclosedRecords( demo.baseDoIt ) ) );
    // Only the 6:26 read of doIt from Caller is among the records owned by Sub; the 6:14 read is
    // not.
    assertEquals( Set.of( "demo.Caller extra() READ 5:7", "demo.Sub doIt( int ) DECL 3:12", "demo.Caller doIt( int ) READ 6:26",
                          "demo.Sub extra() DECL 4:12", "demo.Caller Sub() READ 4:20" ),
                  lines( finder().findOwnedRecords( demo.sub.getTypeInfo() ) ) );
    assertEquals( new FP64( DemoClasses.CALLER_SOURCE ).toHexString(), finder().findFingerprint( type( "demo.Caller" ) ).getFingerprint() );
    // A clean first start leaves no errant types.
    assertTrue( finder().findErrantTypes().isEmpty() );
  }

  @Test
  public void inheritanceFinder()
  {
    start();
    InheritanceInfoRecordFinder inheritance = service.getInheritenceInfoRecordFinder();
    // All three queries see the single Sub<Base link.
    assertEquals( Set.of( "demo.Sub<demo.Base" ), names( inheritance.findSubtypes( type( "demo.Base" ) ) ) );
    assertEquals( Set.of( "demo.Sub<demo.Base" ), names( inheritance.findSupertypes( "demo.Sub" ) ) );
    assertEquals( Set.of( "demo.Sub<demo.Base" ), names( inheritance.findDerivedClasses( type( "demo.Base" ), true ) ) );
  }

  @Test
  public void liveSourceDiffMovesRemovesAndMarks()
  {
    start();
    demo.editSub();
    // A live diff updates Sub's records and fingerprint at once, without a restart.
    service.getSourceDiffHandler().handleSourceDiff( "demo.Sub" );
    // With this off, finder calls do not process marked types, so the marks can be read; the
    // finally block turns it back on for the rest of the test.
    service.setDiffErrantTypesOnFinderUse( false );
    try
    {
      assertEquals( Set.of( "demo.Sub demo.Base READ 3:19", "demo.Sub demo.Sub DECL 3:7", "demo.Sub doIt( int ) DECL 4:12", "demo.Sub n DECL 4:17" ),
                    lines( finder().findRecordsInSource( type( "demo.Sub" ) ) ) );
      assertEquals( new FP64( DemoClasses.EDITED_SUB_SOURCE ).toHexString(), finder().findFingerprint( type( "demo.Sub" ) ).getFingerprint() );
      Set<String> marked = new HashSet<String>();
      for( ITypeInfoFingerprintRecord record : finder().findTypesThatNeedToBeDiffed() )
      {
        marked.add( record.getTypeInfoID().getFeatureName().toString() );
      }
      // Caller, which reads Sub's features, is marked; Sub, which has just been diffed, is not.
      assertEquals( Set.of( "demo.Caller" ), marked );
    }
    finally
    {
      service.setDiffErrantTypesOnFinderUse( true );
    }
    // Now that the setting is on again, this finder call processes the marked types first, so none
    // remain.
    assertTrue( finder().findTypesThatNeedToBeDiffed().isEmpty() );

    // Undoing the edit adds extra() back.
    demo = DemoClasses.declare();
    service.getSourceDiffHandler().handleSourceDiff( "demo.Sub" );
    // The records return to the first layout, with extra() back at 4:12.
    assertEquals( Set.of( "demo.Sub demo.Base READ 2:19", "demo.Sub demo.Sub DECL 2:7", "demo.Sub doIt( int ) DECL 3:12", "demo.Sub n DECL 3:17", "demo.Sub extra() DECL 4:12" ),
                  lines( finder().findRecordsInSource( type( "demo.Sub" ) ) ) );

    // Caller is declared again with a trailing newline and marked invalid, so the diff stores it
    // as errant.
    GosuClass errant = new GosuClass( "demo.Caller", null, DemoClasses.CALLER_SOURCE + "\n" );
    errant.setValid( false );
    GosuClassTypeLoader.instance().declare( errant );
    service.getSourceDiffHandler().handleSourceDiff( "demo.Caller" );
    assertEquals( 1, finder().findErrantTypes().size() );
    service.getSourceDiffHandler().markErrantTypesAsNeedsProcessing();
    // runWithoutDiffing keeps this finder call from processing the marked type, so the count stays
    // at 1.
    service.runWithoutDiffing( () -> assertEquals( 1, finder().findTypesThatNeedToBeDiffed().size() ) );
  }

  @Test
  public void localFinders()
  {
    start();
    // The local finder only sees Caller's records: the read of extra() there is found, and Sub's
    // source comes back empty.
    FeatureInfoRecordFinder local = service.getFeatureInfoRecordFinderForAllLocalFeatures( "demo.Caller" );
    assertEquals( Set.of( "demo.Caller extra() READ 5:7" ), lines( local.findUsages( demo.subExtra ) ) );
    assertTrue( local.findRecordsInSource( type( "demo.Sub" ) ).isEmpty() );
    FeatureInfoRecordFinder both = service.getFeatureInfoRecordFinderForLocalAndPersistedSources( "demo.Caller" );
    // The combined finder adds the persisted records, which brings back Sub's declaration of
    // extra().
    assertEquals( Set.of( "demo.Caller extra() READ 5:7", "demo.Sub extra() DECL 4:12" ), lines( both.findUsages( demo.subExtra ) ) );
  }

  @Test
  public void databaseTransactionsUpgradeIndicesAndQuery() throws Exception
  {
    TypeInfoDatabaseImplH2 database = TypeInfoDatabaseImplH2.createAndStartDatabase( new File( dir, "api" ).getPath() );
    try
    {
      database.createIndices( null );
      // A second createIndices call must not fail.
      database.createIndices( null );
      Set<InheritanceRecord> records = Collections.singleton( new InheritanceRecord( type( "a.Super" ), type( "a.Sub" ) ) );
      IDatabaseTransaction transaction = database.startDatabaseTransaction();
      transaction.add( records );
      // Rows added in a rolled-back transaction must not be visible.
      transaction.rollback();
      InheritanceInfoRecordFinderImpl inheritance = new InheritanceInfoRecordFinderImpl( database );
      assertTrue( inheritance.findSupertypes( "a.Sub" ).isEmpty() );
      transaction = database.startDatabaseTransaction();
      transaction.add( records );
      transaction.commit();
      // Once committed, the rows come back equal to the set that was added.
      assertEquals( records, inheritance.findSupertypes( "a.Sub" ) );
      assertFalse( database.doesDatabaseRequireUpgrade() );
    }
    finally
    {
      database.stopDatabase();
    }
    // Index fields named twice are flattened into a set, so "a" shows up once.
    assertEquals( Set.of( "a", "b" ), new TypeInfoDatabaseQuery<InheritanceRecord>( InheritanceRecord.class, "a", "b", "a" ).getFlattenedIndexFields() );
  }

  @Test
  public void dataFilesKeepRowsAcrossReopen() throws Exception
  {
    String path = new File( dir, "rows.gwdb" ).getPath();
    // The same steps run on both implementations; only the on-disk file is opened again below.
    for( DataFile file : new DataFile[]{new InMemoryDataFile(), new OnDiskDataFile( path )} )
    {
      file.open();
      file.create( 8 );
      Integer row = file.allocate( 1 ).iterator().next();
      file.getBufferForRow( row ).putInt( 42 );
      // One row is enough to set the capacity to 1000 rows.
      assertEquals( 1000, file.getCapacityInRows() );
      file.close();
    }
    DataFile reopened = new OnDiskDataFile( path );
    reopened.open();
    Set<Integer> values = new HashSet<Integer>();
    // The scan visits only rows in use, so the one value written, 42, is the only one found.
    reopened.tableScan( ( buffer, rowNum, position ) -> values.add( buffer.getInt( position ) ) );
    reopened.close();
    assertEquals( Set.of( 42 ), values );
  }

  @Test
  public void featureInfoRecordH2HandlerStoresAndMovesRecords() throws Exception
  {
    TypeInfoDatabaseImplH2 database = TypeInfoDatabaseImplH2.createAndStartDatabase( "service-h2-handler", true );
    try
    {
      FeatureInfoRecordH2Handler handler = new FeatureInfoRecordH2Handler( database );
      // Startup, table creation and index creation come in this order before the handler is used.
      handler.startup( null );
      handler.createTable();
      handler.createIndices( null );
      assertTrue( handler.doesTableMatch() );
      FeatureInfoID method = new FeatureInfoID( IFeatureInfoId.FeatureType.METHOD, "m()" );
      FeatureInfoRecord decl = new FeatureInfoRecord( method, type( "a.A" ), type( "a.A" ), type( "a.A" ), 10, 1, 2, 3, IFeatureInfoRecord.DefUse.DECL, null );
      FeatureInfoRecord use = new FeatureInfoRecord( method, type( "a.A" ), type( "a.A" ), type( "a.B" ), 20, 1, 4, 5, IFeatureInfoRecord.DefUse.READ, null );
      handler.add( Set.of( decl, use ) );
      // Adding the records stores their type and feature names, so their ids can then be read back
      // from the id finder.
      IFeatureInfoId a = database.getFeatureInfoIDFinder().getPersistedFeatureInfoID( type( "a.A" ) );
      IFeatureInfoId m = database.getFeatureInfoIDFinder().getPersistedFeatureInfoID( method );
      assertEquals( Set.of( decl, use ), handler.findUsages( m, Set.of( a ), Collections.<IFeatureInfoId>emptyList() ) );
      assertEquals( decl, handler.findDeclarations( a, Set.of( m ) ) );
      FeatureInfoRecord moved = new FeatureInfoRecord( method, type( "a.A" ), type( "a.A" ), type( "a.B" ), 30, 1, 6, 5, IFeatureInfoRecord.DefUse.READ, null );
      // The position update swaps the use record for the moved one.
      handler.updatePosition( Set.of( new FeatureInfoRecordPositionUpdate( use, moved ) ) );
      IFeatureInfoId b = database.getFeatureInfoIDFinder().getPersistedFeatureInfoID( type( "a.B" ) );
      // Only the moved record belongs to source a.B; the declaration belongs to a.A.
      assertEquals( Set.of( moved ), handler.findRecordsInSource( b ) );
      handler.remove( Set.of( moved ) );
      assertTrue( handler.findRecordsInSource( b ).isEmpty() );
      handler.cleanup();
    }
    finally
    {
      database.stopDatabase();
    }
  }

  @Test
  public void serviceFactoryCalls() throws Exception
  {
    // The URL is the folder with "/studio" added.
    assertEquals( "db/studio", service.constructDatabaseURL( "db" ) );
    ITypeInfoFingerprintRecord record = service.createTypeInfoFingerprintRecord( type( "a.A" ), new FP64( "x" ), true );
    // A new fingerprint record starts out marked for diffing and not errant.
    assertTrue( record.isNeedsToBeDiffed() );
    assertFalse( record.isErrant() );
    // The first argument is the supertype, so a.A comes back as supertype.
    assertEquals( type( "a.A" ), service.createInheritanceRecord( type( "a.A" ), type( "a.B" ) ).getSupertypeTypeInfoID() );
    // Built from the demo types, the subtype comes out as demo.Sub.
    assertEquals( type( "demo.Sub" ), service.createInheritanceRecord( demo.base, demo.sub ).getSubtypeTypeInfoID() );
    TypeInfoDatabaseImplH2 database = TypeInfoDatabaseImplH2.createAndStartDatabase( "service-factory", true );
    try
    {
      database.add( Collections.singleton( new InheritanceRecord( demo.base, demo.sub ) ) );
      assertEquals( Set.of( "demo.Sub<demo.Base" ), names( service.createInheritanceInfoRecordFinder( database ).findSubtypes( type( "demo.Base" ) ) ) );
      FeatureInfoRecordFinder created = service.createFeatureInfoRecordFinder( database );
      // This database holds only an inheritance row, so a name search finds nothing.
      assertTrue( created.findByName( "doIt" ).isEmpty() );
      service.setFeatureInfoRecordFinder( created );
      assertSame( created, service.getFeatureInfoRecordFinder() );
    }
    finally
    {
      database.stopDatabase();
    }
    start();
    service.setInitializationDone( false );
    // Clearing the done flag makes the service report that it is not initialized, even after a
    // start.
    assertFalse( service.isInitialized() );
  }
}
