/*
 * Tests the finder that turns feature names into numeric ids. Each test gets its own H2 database,
 * which starts in REGULAR mode. The tests cover lookups under each processing mode, how new ids
 * are numbered, and two threads creating the same name at once.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoId.FeatureType;
import gw.lang.tidb.ITypeInfoDatabase.ProcessingMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.*;

public class FeatureInfoIDFinderTest
{
  /**
   * Raised by every setUp, so each test gets a database with a new name and sees no rows from an
   * earlier test.
   */
  private static int _count;
  private TypeInfoDatabaseImplH2 _db;
  private FeatureInfoIDFinder _finder;

  @Before
  public void setUp() throws Exception
  {
    _db = TypeInfoDatabaseImplH2.createAndStartDatabase( "rules-idfinder-" + _count++, true );
    _db.setProcessingMode( ProcessingMode.REGULAR );
    _finder = _db.getFeatureInfoIDFinder();
  }

  @After
  public void tearDown() throws Exception
  {
    _db.stopDatabase();
  }

  private static FeatureInfoID key( String name )
  {
    return new FeatureInfoID( FeatureType.METHOD, name );
  }

  @Test
  public void aggressiveCacheMissReturnsNullWhileRegularFallsBackToTheDatabase()
  {
    int id = _finder.getOrCreateID( key( "stored()" ) ).getID();

    // After the switch, stored() is not found by name or by number, so the id made in REGULAR mode
    // is not served here.
    _db.setProcessingMode( ProcessingMode.CACHE_AGGRESSIVE );
    assertNull( _finder.getPersistedFeatureInfoID( key( "stored()" ) ) );
    assertNull( _finder.getPersistedFeatureInfoID( id ) );
    int cachedId = _finder.getOrCreateID( key( "cached()" ) ).getID();
    _db.setProcessingMode( ProcessingMode.CACHE_AGGRESSIVE );
    // The lookup uses "CACHED()" in upper case and still finds the id made for "cached()", because
    // names match without regard to case.
    assertEquals( Integer.valueOf( cachedId ), _finder.getPersistedFeatureInfoID( key( "CACHED()" ) ).getID() );

    _db.setProcessingMode( ProcessingMode.REGULAR );
    // Back in REGULAR mode, the same lookups find stored() in the database.
    assertEquals( Integer.valueOf( id ), _finder.getPersistedFeatureInfoID( key( "stored()" ) ).getID() );
    assertEquals( "stored()", _finder.getPersistedFeatureInfoID( id ).getFeatureName().toString() );
  }

  @Test
  public void getOrCreateIdNumbersAfterTheLastStoredIdAndReusesKnownNames()
  {
    // An empty database numbers its first id 1.
    assertEquals( Integer.valueOf( 1 ), _finder.getOrCreateID( key( "a()" ) ).getID() );
    FeatureInfoID again = key( "A()" );
    // The key passed in is handed back with its id set to 1, not a new object.
    assertSame( again, _finder.getOrCreateID( again ) );
    assertEquals( Integer.valueOf( 1 ), again.getID() );

    _db.getFeatureInfoIDDBHandler().add( Collections.<IFeatureInfoId>singleton( new FeatureInfoID( 10, FeatureType.TYPEREF, "x.Y" ) ) );
    // A row written past the finder, with id 10, is only counted once setLastID runs; the next new
    // id is then 10 + 1 = 11.
    _finder.setLastID();
    assertEquals( Integer.valueOf( 11 ), _finder.getOrCreateID( key( "b()" ) ).getID() );
  }

  @Test
  public void twoThreadsCreatingTheSameNewFeatureGetOneId() throws Exception
  {
    ExecutorService threads = Executors.newFixedThreadPool( 2 );
    try
    {
      for( int i = 0; i < 100; i++ )
      {
        String name = "m" + i + "()";
        // The barrier holds both tasks until each is ready, so their getOrCreateID calls race; 100
        // new names repeat the race.
        CyclicBarrier together = new CyclicBarrier( 2 );
        Callable<Integer> create = () -> {
          together.await();
          return _finder.getOrCreateID( key( name ) ).getID();
        };
        Future<Integer> first = threads.submit( create );
        // Both threads must get the same id for the same name.
        assertEquals( threads.submit( create ).get(), first.get() );
      }
    }
    finally
    {
      threads.shutdown();
    }
  }
}
