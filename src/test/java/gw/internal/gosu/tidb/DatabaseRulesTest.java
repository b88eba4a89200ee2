/*
 * Checks the database rules: one transaction at a time, rollback of a failed write, freed rows
 * leaving the feature index, a rebuild when the stored schema version differs, and the database
 * URL. Every test keeps its database in _db so that tearDown can stop it. The helpers build
 * one-element fingerprint sets, list stored type names in sorted order, and wrap checked
 * exceptions so lambdas fit Runnable.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IDatabaseTransaction;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoId.FeatureType;
import gw.lang.tidb.IFeatureInfoRecord.DefUse;
import gw.lang.tidb.ISchemaVersionDbHandler;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

public class DatabaseRulesTest
{
  /**
   * Shared across tests, so each inMemory call gets a distinct database name.
   */
  private static int _count;
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();
  private TypeInfoDatabaseImplH2 _db;

  @After
  public void tearDown() throws Exception
  {
    if( _db != null )
    {
      _db.stopDatabase();
    }
  }

  private TypeInfoDatabaseImplH2 inMemory() throws Exception
  {
    // Assigning _db here lets tearDown stop the database even when an assertion fails. Names run
    // rules-db-0, rules-db-1 and so on.
    return _db = TypeInfoDatabaseImplH2.createAndStartDatabase( "rules-db-" + _count++, true );
  }

  private static Set<TypeInfoFingerprintRecord> fingerprint( String type )
  {
    // The fingerprint text is "f" plus the type name, for example "fa.A", and both booleans are
    // passed as false.
    return Collections.singleton( new TypeInfoFingerprintRecord( new FeatureInfoID( FeatureType.TYPEREF, type ), "f" + type, false, false ) );
  }

  private static List<String> typesIn( TypeInfoDatabaseImplH2 db ) throws Exception
  {
    List<String> names = new ArrayList<String>();
    for( ITypeInfoFingerprintRecord record : db.getAllTypeInfoFingerprintRecords() )
    {
      names.add( record.getTypeInfoIDFeatureName().toString() );
    }
    // Sorted, so assertions compare against a fixed order whatever order the set iterates in.
    Collections.sort( names );
    return names;
  }

  private static void assertThrowsIllegalState( String what, Runnable r )
  {
    try
    {
      r.run();
      fail( what + " did not throw" );
    }
    catch( IllegalStateException expected )
    {
    }
  }

  private interface SqlRunnable
  {
    void run() throws Exception;
  }

  private static Runnable unchecked( SqlRunnable r )
  {
    return () -> {
      try
      {
        r.run();
      }
      catch( RuntimeException e )
      {
        // Runtime exceptions pass through unwrapped, so an IllegalStateException still matches the
        // catch in assertThrowsIllegalState.
        throw e;
      }
      catch( Exception e )
      {
        // Checked exceptions such as SQLException are wrapped because Runnable.run cannot throw
        // them.
        throw new RuntimeException( e );
      }
    };
  }

  @Test
  public void oneTransactionAtATimeAndNoneUsableAfterCommit() throws Exception
  {
    TypeInfoDatabaseImplH2 db = inMemory();
    IDatabaseTransaction first = db.startDatabaseTransaction();
    // While first is open, both starting another transaction and adding directly on the database
    // must fail.
    assertThrowsIllegalState( "a second transaction", db::startDatabaseTransaction );
    assertThrowsIllegalState( "public add during a transaction", unchecked( () -> db.add( fingerprint( "a.A" ) ) ) );
    first.commit();
    // After commit, the same transaction object refuses further writes.
    assertThrowsIllegalState( "add after commit", unchecked( () -> first.add( fingerprint( "a.A" ) ) ) );
    // A rollback also ends the transaction, so the direct add that follows succeeds.
    db.startDatabaseTransaction().rollback();
    db.add( fingerprint( "a.A" ) );
    assertEquals( Collections.singletonList( "a.A" ), typesIn( db ) );
  }

  @Test
  public void rollbackDiscardsAndCommitKeepsAddedRecords() throws Exception
  {
    TypeInfoDatabaseImplH2 db = inMemory();
    IDatabaseTransaction discarded = db.startDatabaseTransaction();
    discarded.add( fingerprint( "a.Gone" ) );
    discarded.rollback();
    assertEquals( Collections.emptyList(), typesIn( db ) );

    IDatabaseTransaction kept = db.startDatabaseTransaction();
    kept.add( fingerprint( "a.Kept" ) );
    kept.commit();
    assertEquals( Collections.singletonList( "a.Kept" ), typesIn( db ) );
  }

  @Test
  public void aFailedAddOrRemoveIsRolledBackAndThrown() throws Exception
  {
    TypeInfoDatabaseImplH2 db = inMemory();
    // Indices are built before any row is added; with them in place, adding a second fingerprint
    // for a.A must throw.
    db.createIndices( null );
    db.add( fingerprint( "a.A" ) );
    // Insertion order puts the new a.B before the duplicate a.A, and the check below shows that
    // a.B was not kept after a.A failed.
    Set<TypeInfoFingerprintRecord> newThenStored = new LinkedHashSet<TypeInfoFingerprintRecord>( fingerprint( "a.B" ) );
    newThenStored.addAll( fingerprint( "a.A" ) );
    try
    {
      db.add( newThenStored );
      fail( "a second row for a.A was added" );
    }
    catch( RuntimeException expected )
    {
    }
    assertEquals( Collections.singletonList( "a.A" ), typesIn( db ) );
    try
    {
      // A bare FeatureInfoID belongs to no record table, so remove rejects it with
      // IllegalArgumentException.
      db.remove( Collections.singleton( new FeatureInfoID( FeatureType.TYPEREF, "a.A" ) ) );
      fail( "records of no table were removed" );
    }
    catch( IllegalArgumentException expected )
    {
    }
  }

  @Test
  public void rowsOfRemovedTypesLeaveTheFeatureIndexBeforeTheyAreReused() throws Exception
  {
    TypeInfoDatabaseImplH2 db = inMemory();
    FeatureInfoID method = new FeatureInfoID( FeatureType.METHOD, "m()" );
    FeatureInfoID type = new FeatureInfoID( FeatureType.TYPEREF, "a.A" );
    // One declaration of m(), with a.A as every type argument.
    db.add( Collections.singleton( new FeatureInfoRecord( method, type, type, type, 1, 1, 1, 1, DefUse.DECL, null ) ) );
    // removeTypes is given the id as the database stored it, looked up from the unsaved one.
    FeatureInfoID storedType = db.getFeatureInfoIDFinder().getPersistedFeatureInfoID( type );
    db.removeTypes( Collections.<ITypeInfoFingerprintRecord>singleton( new TypeInfoFingerprintRecord( storedType, "f", false, false ) ) );

    // As many rows as the file holds, so the freed row is taken again.
    FeatureInfoID other = new FeatureInfoID( FeatureType.TYPEREF, "b.B" );
    Set<FeatureInfoRecord> fill = new HashSet<FeatureInfoRecord>();
    // Varying only the offset keeps the 1000 records distinct in the set.
    for( int offset = 0; offset < 1000; offset++ )
    {
      fill.add( new FeatureInfoRecord( new FeatureInfoID( FeatureType.METHOD, "n()" ), other, other, other, offset, 1, 1, 1, DefUse.DECL, null ) );
    }
    db.add( fill );
    IFeatureInfoId storedMethod = db.getFeatureInfoIDFinder().getPersistedFeatureInfoID( method );
    // If the freed row still indexed m(), the reused row would show up here as a usage. The empty
    // set shows the index entry left together with the type.
    assertEquals( Collections.emptySet(), db.getFeatureInfoRecordDBHandler().findUsages( storedMethod, Collections.<IFeatureInfoId>emptySet(),
                                                                                          Collections.<IFeatureInfoId>emptyList() ) );
  }

  @Test
  public void anotherStoredSchemaVersionIsDroppedAndRebuilt() throws Exception
  {
    String location = new File( _tmp.getRoot(), "studio" ).getPath();
    // A database at a path under the temporary folder, which keeps its rows across stopDatabase
    // and can be reopened.
    _db = TypeInfoDatabaseImplH2.createAndStartDatabase( location );
    _db.add( fingerprint( "a.A" ) );
    _db.stopDatabase();

    _db = TypeInfoDatabaseImplH2.createAndStartDatabase( location );
    assertEquals( "same version keeps the tables", Collections.singletonList( "a.A" ), typesIn( _db ) );
    try( PreparedStatement update = _db.getConnection().prepareStatement(
      "UPDATE " + ISchemaVersionDbHandler.SVR_TABLE_NAME + " SET " + ISchemaVersionDbHandler.ID_COLUMN + " = ?" ) )
    {
      // Rewrites the stored version to one below the current version.
      update.setInt( 1, SchemaVersionRecord.CURRENT_SCHEMA_VERSION - 1 );
      assertEquals( 1, update.executeUpdate() );
    }
    // The explicit commit keeps the change through stopDatabase.
    _db.getConnection().commit();
    _db.stopDatabase();

    _db = TypeInfoDatabaseImplH2.createAndStartDatabase( location );
    assertEquals( "another version drops the tables", Collections.emptyList(), typesIn( _db ) );
    assertFalse( _db.getSchemaVersionDBHandler().schemaVersionsDoNotMatch( SchemaVersionRecord.CURRENT_SCHEMA_VERSION ) );
  }

  @Test
  public void databaseUrlAddsASeparatorOnlyWhenMissing()
  {
    // "studio" is joined to the base path with "/" only when the path does not already end in a
    // separator; a trailing backslash serves as the separator.
    assertEquals( "db/studio", TypeInfoDatabaseInit.constructDatabaseURL( "db" ) );
    assertEquals( "db/studio", TypeInfoDatabaseInit.constructDatabaseURL( "db/" ) );
    assertEquals( "db\\studio", TypeInfoDatabaseInit.constructDatabaseURL( "db\\" ) );
  }
}
