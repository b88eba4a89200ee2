/*
 * Checks how edits reach the stored records: the grandest-parent search, pairing moved records in
 * a diff, sorting fingerprints into added, removed and modified, diffs on restart, rollback of a
 * failed diff, and when finder calls trigger diffs. Several tests restart the shared service.
 * tearDown therefore disarms the hooks, restores finder diffing and the refresher, shuts the
 * service down and clears the diff cache before stopping any _db. Anonymous GosuClass overrides
 * read the flag and counter fields to inject failures or to watch for nesting.
 */
package gw.internal.gosu.tidb;

import demo.DemoClasses;
import gw.internal.gosu.parser.GosuClass;
import gw.internal.gosu.parser.GosuClassTypeInfo;
import gw.internal.gosu.parser.GosuClassTypeLoader;
import gw.lang.reflect.TypeSystemRefresher;
import gw.lang.tidb.FeatureInfoRecordFinder;
import gw.lang.tidb.IDatabaseTransaction;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoId.FeatureType;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.IFeatureInfoRecord.DefUse;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.lang.tidb.SourceDiffHandler;
import gw.util.fingerprint.FP64;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;

public class DiffRulesTest
{
  private static int _count;
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();
  private final TypeInfoDatabaseInitImpl _service = new TypeInfoDatabaseInitImpl();
  private TypeInfoDatabaseImplH2 _db;
  /**
   * Switches on the getTypeInfo overrides below; it is false by default, so setup can read type
   * info normally.
   */
  private boolean _armed;
  private boolean _reentered;
  /**
   * The number of finder calls the hook has in progress; a value above zero means a getTypeInfo
   * call is nested inside one of them.
   */
  private int _depth;
  private int _nestedCalls;

  @After
  public void tearDown() throws Exception
  {
    _armed = false;
    _service.setDiffErrantTypesOnFinderUse( true );
    _service.setTypeSystemRefresher( TypeSystemRefresher.getInstance() );
    _service.shutdown();
    FeatureInfoRecordSetDiff.clearCache();
    if( _db != null )
    {
      _db.stopDatabase();
    }
  }

  private TypeInfoDatabaseImplH2 inMemory() throws Exception
  {
    return _db = TypeInfoDatabaseImplH2.createAndStartDatabase( "rules-diff-" + _count++, true );
  }

  private static FeatureInfoID type( String name )
  {
    return new FeatureInfoID( FeatureType.TYPEREF, name );
  }

  private static FeatureInfoRecord declOfMOn( String owner )
  {
    // m() declared with owner as every type argument.
    return new FeatureInfoRecord( new FeatureInfoID( FeatureType.METHOD, "m()" ), type( owner ), type( owner ), type( owner ), DefUse.DECL, null );
  }

  private static List<String> names( Collection<? extends ITypeInfoFingerprintRecord> records )
  {
    List<String> names = new ArrayList<String>();
    for( ITypeInfoFingerprintRecord record : records )
    {
      names.add( record.getTypeInfoIDFeatureName().toString() );
    }
    Collections.sort( names );
    return names;
  }

  /**
   * Takes name and fingerprint in pairs, for example ("t.A", "1", "t.B", "2") makes two records.
   * An odd count throws ArrayIndexOutOfBoundsException at typeAndPrint[i + 1].
   */
  private static Set<ITypeInfoFingerprintRecord> fingerprints( String... typeAndPrint )
  {
    Set<ITypeInfoFingerprintRecord> records = new HashSet<ITypeInfoFingerprintRecord>();
    for( int i = 0; i < typeAndPrint.length; i += 2 )
    {
      records.add( new TypeInfoFingerprintRecord( type( typeAndPrint[i] ), typeAndPrint[i + 1], false, false ) );
    }
    return records;
  }

  @Test
  public void grandestParentsAreTheTopmostDeclarersOnEachPath()
  {
    // The database is never started; the method under test receives its inheritance and
    // declaration maps directly.
    FeatureInfoRecordFinderImpl finder = new FeatureInfoRecordFinderImpl( new TypeInfoDatabaseImplH2() );
    Map<String, List<String>> chain = new HashMap<String, List<String>>();
    chain.put( "C", Arrays.asList( "B" ) );
    chain.put( "B", Arrays.asList( "A" ) );
    Map<String, FeatureInfoRecord> decls = new HashMap<String, FeatureInfoRecord>();
    decls.put( "A", declOfMOn( "A" ) );
    decls.put( "B", declOfMOn( "B" ) );
    // C extends B, which extends A, and m() is declared on A and B. Walking up from C, the topmost
    // declarer is A, so B is left out.
    assertEquals( Collections.singleton( decls.get( "A" ) ), finder.findRecordsForGrandestParents( "C", chain, decls ) );

    Map<String, FeatureInfoRecord> onlyC = Collections.singletonMap( "C", declOfMOn( "C" ) );
    // When no supertype declares m(), C is its own grandest parent.
    assertEquals( Collections.singleton( onlyC.get( "C" ) ), finder.findRecordsForGrandestParents( "C", chain, onlyC ) );

    chain.put( "C", Arrays.asList( "B", "I" ) );
    decls.put( "I", declOfMOn( "I" ) );
    decls.put( "C", declOfMOn( "C" ) );
    assertEquals( new HashSet<FeatureInfoRecord>( Arrays.asList( decls.get( "A" ), decls.get( "I" ) ) ),
                  finder.findRecordsForGrandestParents( "C", chain, decls ) );
  }

  @Test
  public void diffPairsMovedRecordsAsPositionUpdatesAndReportsTheRemovedMethod() throws Exception
  {
    TypeInfoDatabaseImplH2 db = inMemory();
    DemoClasses demo = DemoClasses.declare();
    // Stores demo.Sub's records as a visit of its parse tree produces them, before the edit.
    db.add( TypeInfoDatabaseUtil.visitParseTreeForType( demo.sub ) );
    FeatureInfoRecordFinderImpl finder = new FeatureInfoRecordFinderImpl( db );
    Set<IFeatureInfoRecord> stored = finder.findRecordsInSource( type( "demo.Sub" ) );
    demo.editSub();

    // Compares the stored records of demo.Sub with those of its edited type info.
    FeatureInfoRecordSetDiff diff = FeatureInfoRecordSetDiff.diff( finder, demo.sub.getTypeInfo(), "demo.Sub", false );
    assertEquals( Collections.emptySet(), diff.getAddedFIRs() );
    assertEquals( 1, diff.getRemovedFIRs().size() );
    // extra() is the only record that disappears, and nothing is added.
    assertEquals( "extra()", diff.getRemovedFIRs().iterator().next().getFeatureInfoID().getFeatureName().toString() );
    Set<IFeatureInfoRecord> moved = new HashSet<IFeatureInfoRecord>();
    for( FeatureInfoRecordPositionUpdate update : diff.getUpdatedFIRs() )
    {
      assertTrue( stored.contains( update.getOldRecord() ) );
      // Every surviving record moved down exactly one line, so each appears as an update of a
      // stored record rather than as a remove plus an add.
      assertEquals( update.getOldRecord().getLineNumber() + 1, update.getNewLineNumber() );
      moved.add( update.getNewRecord() );
    }
    // Taken together, the new records equal a fresh visit of the edited parse tree.
    assertEquals( TypeInfoDatabaseUtil.visitParseTreeForType( demo.sub ), moved );
  }

  @Test
  public void fingerprintFinderSplitsAddedRemovedAndModifiedAndMarksUsersOfRemovedTypes() throws Exception
  {
    TypeInfoDatabaseImplH2 db = inMemory();
    db.add( fingerprints( "t.A", "1", "t.B", "2", "t.C", "3" ) );
    // A READ of t.C whose other type arguments name t.C and t.A, which makes t.A a user of t.C.
    db.add( Collections.singleton( new FeatureInfoRecord( type( "t.C" ), type( "t.C" ), type( "t.A" ), type( "t.A" ), 10, 1, 2, 3, DefUse.READ, null ) ) );
    // Against the stored t.A=1, t.B=2 and t.C=3: t.A is unchanged, t.B changed from 2 to 9, t.C is
    // gone and t.D is new.
    Set<ITypeInfoFingerprintRecord> onDisk = fingerprints( "t.A", "1", "t.B", "9", "t.D", "4" );

    TypeInfoFingerprintRecordFinderImpl finder = new TypeInfoFingerprintRecordFinderImpl( db );
    Set<ITypeInfoFingerprintRecord> removed = finder.findNewlyRemovedTypes( onDisk );
    assertEquals( Arrays.asList( "t.C" ), names( removed ) );
    assertEquals( Arrays.asList( "t.D" ), names( finder.findNewlyAddedTypes( onDisk ) ) );
    assertEquals( Arrays.asList( "t.B" ), names( finder.findModifiedTypes( onDisk, removed ) ) );
    // Only t.A is marked, because it reads the removed t.C; these calls leave the modified t.B
    // unmarked.
    assertEquals( Arrays.asList( "t.A" ), names( db.getFingerprintDBHandler().findTypesThatNeedToBeDiffed() ) );
  }

  private static GosuClass declareClass( String name, GosuClass supertype, String source )
  {
    GosuClass gosuClass = new GosuClass( "zoo." + name, supertype, source );
    gosuClass.at( name, 1, gosuClass.getClassStatement().getClassDeclaration() );
    GosuClassTypeLoader.instance().declare( gosuClass );
    return gosuClass;
  }

  @Test
  public void restartDiffsSubclassesEditedWithTheirBaseClass()
  {
    String dir = _tmp.getRoot().getPath();
    GosuClassTypeLoader.instance().clear();
    // Animal is declared first because Dog is given it as its supertype.
    declareClass( "Dog", declareClass( "Animal", null, "class Animal {}" ), "class Dog extends Animal {}" );
    _service.initializeForProduction( dir, null );
    // The first start builds the database from the unedited sources. Shutting down lets the next
    // start see both classes as modified.
    _service.shutdown();

    // Redeclaring with a leading comment changes each source, and so its fingerprint, while the
    // class structure stays the same.
    GosuClass animal = declareClass( "Animal", null, "// edited\nclass Animal {}" );
    GosuClass dog = declareClass( "Dog", animal, "// edited\nclass Dog extends Animal {}" );
    int[] refreshes = new int[1];
    _service.setTypeSystemRefresher( new TypeSystemRefresher()
    {
      @Override
      public void maybeRefresh()
      {
        refreshes[0]++;
      }
    } );
    assertTrue( _service.initializeForProduction( dir, null ) );
    // Two modified types, Animal and Dog, mean two maybeRefresh calls.
    assertEquals( "the type system may refresh before each modified type", 2, refreshes[0] );
    for( GosuClass gosuClass : Arrays.asList( animal, dog ) )
    {
      // The stored fingerprint must now be the FP64 hex of the edited source, for the base class
      // and its subclass alike.
      assertEquals( new FP64( gosuClass.getSource() ).toHexString(),
                    _service.getFeatureInfoRecordFinder().findFingerprint( type( gosuClass.getName() ) ).getFingerprint() );
    }
  }

  @Test
  public void aFailedDiffIsThrownAndItsStartupTransactionRolledBack() throws Exception
  {
    // First half: the by-name diff must let the getTypeInfo failure escape rather than swallow it.
    DemoClasses.declare();
    _service.initializeForProduction( _tmp.getRoot().getPath(), null );
    GosuClassTypeLoader.instance().declare( new GosuClass( "demo.Sub", null, "class Sub {}" )
    {
      @Override
      public GosuClassTypeInfo getTypeInfo()
      {
        if( _armed )
        {
          throw new IllegalStateException( "no type info" );
        }
        return super.getTypeInfo();
      }
    } );
    // Armed only now, so the override throws during the diff and nowhere earlier.
    _armed = true;
    try
    {
      _service.getSourceDiffHandler().handleSourceDiff( "demo.Sub" );
      fail( "the failed diff was dropped" );
    }
    catch( IllegalStateException expected )
    {
    }

    // Second half: a fresh database and a diff handler that writes a fingerprint through the
    // startup transaction and then fails.
    TypeInfoDatabaseImplH2 db = inMemory();
    SourceDiffHandler failing = new SourceDiffHandlerImpl( db, null, null )
    {
      @Override
      public void handleSourceDiff( IFeatureInfoId typeInfoID, IDatabaseTransaction transaction )
      {
        try
        {
          transaction.add( fingerprints( "t.Written", "1" ) );
        }
        catch( SQLException e )
        {
          throw new RuntimeException( e );
        }
        throw new IllegalStateException( "diff failed" );
      }
    };
    Set<ITypeInfoFingerprintRecord> modified = fingerprints( "t.Modified", "2" );
    // processModifiedTypes returns normally here. Yet neither t.Written nor a fingerprint for
    // t.Modified is left stored, so the whole transaction was rolled back.
    new TypeInfoChangesOnDiskHandlerImpl( db, null, null, null, failing, TypeSystemRefresher.getInstance() ).processModifiedTypes( modified, modified, null );
    assertEquals( Collections.emptyList(), names( db.getAllTypeInfoFingerprintRecords() ) );
  }

  @Test
  public void aLiveDiffAfterARestartOnAnotherDirectoryStartsFromThatDatabase()
  {
    DemoClasses demo = DemoClasses.declare();
    _service.initializeForProduction( new File( _tmp.getRoot(), "first" ).getPath(), null );
    demo.editSub();
    // The edit and its live diff land in the first database only.
    _service.getSourceDiffHandler().handleSourceDiff( "demo.Sub" );
    _service.shutdown();

    // A class that sorts first moves every other class's rows in the second database.
    GosuClass first = new GosuClass( "demo.Aardvark", null, "class Aardvark {}" );
    first.at( "Aardvark", 1, first.getClassStatement().getClassDeclaration() );
    GosuClassTypeLoader.instance().declare( first );
    _service.initializeForProduction( new File( _tmp.getRoot(), "second" ).getPath(), null );
    // Redeclaring restores the demo sources, so the live diff must start from the rows the second
    // database stored.
    DemoClasses.declare();
    _service.getSourceDiffHandler().handleSourceDiff( "demo.Sub" );
    // Strings as TypeInfoDatabaseServiceTest.lines renders them, each ending in the use kind and
    // line:column.
    assertEquals( Set.of( "demo.Sub demo.Base READ 2:19", "demo.Sub demo.Sub DECL 2:7", "demo.Sub doIt( int ) DECL 3:12", "demo.Sub n DECL 3:17", "demo.Sub extra() DECL 4:12" ),
                  TypeInfoDatabaseServiceTest.lines( _service.getFeatureInfoRecordFinder().findRecordsInSource( type( "demo.Sub" ) ) ) );
  }

  @Test
  public void finderDiffsMarkedTypesExceptInsideRunWithoutDiffingOrWhenTurnedOff()
  {
    DemoClasses demo = DemoClasses.declare();
    _service.initializeForProduction( _tmp.getRoot().getPath(), null );
    demo.editSub();
    // Diffing the edited demo.Sub marks demo.Caller for diffing.
    _service.getSourceDiffHandler().handleSourceDiff( "demo.Sub" );
    FeatureInfoRecordFinder finder = _service.getFeatureInfoRecordFinder();

    // Inside runWithoutDiffing the finder answers without diffing first, so demo.Caller is still
    // listed.
    _service.runWithoutDiffing( () -> assertEquals( Arrays.asList( "demo.Caller" ), names( finder.findTypesThatNeedToBeDiffed() ) ) );
    _service.setDiffErrantTypesOnFinderUse( false );
    // Turning finder diffing off has the same effect.
    assertEquals( Arrays.asList( "demo.Caller" ), names( finder.findTypesThatNeedToBeDiffed() ) );
    _service.setDiffErrantTypesOnFinderUse( true );
    // With finder diffing back on, the finder diffs demo.Caller before answering, which leaves
    // nothing marked.
    assertEquals( Collections.emptyList(), names( finder.findTypesThatNeedToBeDiffed() ) );
  }

  @Test
  public void finderCallMadeWhileItsProxyIsDiffingDoesNotDiffAgain()
  {
    DemoClasses.declare();
    GosuClass hook = new GosuClass( "rules.Hook", null, "package rules\nclass Hook {}\n" )
    {
      @Override
      public GosuClassTypeInfo getTypeInfo()
      {
        // A getTypeInfo call made while the hook's own finder call is running counts as re-entry.
        if( _armed && _depth > 0 )
        {
          _reentered = true;
        }
        else if( _armed )
        {
          _depth++;
          _nestedCalls++;
          try
          {
            // Calls the finder from inside a diff of this type. If that call diffed again, it
            // would come back here with _depth above zero.
            TypeInfoDatabaseInit.getFeatureInfoRecordFinder().findErrantTypes();
          }
          finally
          {
            _depth--;
          }
        }
        return super.getTypeInfo();
      }
    };
    hook.at( "Hook", 1, hook.getClassStatement().getClassDeclaration() );
    // Marked invalid so that markErrantTypesAsNeedsProcessing picks it up.
    hook.setValid( false );
    GosuClassTypeLoader.instance().declare( hook );
    _service.initializeForProduction( _tmp.getRoot().getPath(), null );
    _service.getSourceDiffHandler().markErrantTypesAsNeedsProcessing();
    FeatureInfoRecordFinder finder = _service.getFeatureInfoRecordFinder();
    // Confirms that rules.Hook is marked without letting the check diff it.
    _service.runWithoutDiffing( () -> assertEquals( Arrays.asList( "rules.Hook" ), names( finder.findTypesThatNeedToBeDiffed() ) ) );

    _armed = true;
    // This call diffs rules.Hook, whose getTypeInfo makes the nested finder call.
    finder.findErrantTypes();
    _armed = false;
    assertTrue( "the diff reached the type", _nestedCalls > 0 );
    assertFalse( "a nested finder call diffed again", _reentered );
  }
}
