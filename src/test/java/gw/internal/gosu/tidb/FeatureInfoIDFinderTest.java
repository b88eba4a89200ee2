package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoId.FeatureType;
import gw.lang.tidb.ITypeInfoDatabase.ProcessingMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.*;

public class FeatureInfoIDFinderTest
{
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

    _db.setProcessingMode( ProcessingMode.CACHE_AGGRESSIVE );
    assertNull( _finder.getPersistedFeatureInfoID( key( "stored()" ) ) );
    assertNull( _finder.getPersistedFeatureInfoID( id ) );
    int cachedId = _finder.getOrCreateID( key( "cached()" ) ).getID();
    _db.setProcessingMode( ProcessingMode.CACHE_AGGRESSIVE );
    assertEquals( Integer.valueOf( cachedId ), _finder.getPersistedFeatureInfoID( key( "CACHED()" ) ).getID() );

    _db.setProcessingMode( ProcessingMode.REGULAR );
    assertEquals( Integer.valueOf( id ), _finder.getPersistedFeatureInfoID( key( "stored()" ) ).getID() );
    assertEquals( "stored()", _finder.getPersistedFeatureInfoID( id ).getFeatureName().toString() );
  }

  @Test
  public void getOrCreateIdNumbersAfterTheLastStoredIdAndReusesKnownNames()
  {
    assertEquals( Integer.valueOf( 1 ), _finder.getOrCreateID( key( "a()" ) ).getID() );
    FeatureInfoID again = key( "A()" );
    assertSame( again, _finder.getOrCreateID( again ) );
    assertEquals( Integer.valueOf( 1 ), again.getID() );

    _db.getFeatureInfoIDDBHandler().add( Collections.<IFeatureInfoId>singleton( new FeatureInfoID( 10, FeatureType.TYPEREF, "x.Y" ) ) );
    _finder.setLastID();
    assertEquals( Integer.valueOf( 11 ), _finder.getOrCreateID( key( "b()" ) ).getID() );
  }
}
