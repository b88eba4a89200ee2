package gw.internal.gosu.tidb;

import gw.internal.gosu.util.LRUMap;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.ITypeInfoDatabase;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeatureInfoIDFinder {

  private static final int MAX_FEATURE_INFO_ID_CACHE_SIZE = 1000;
  private final Object _lock = new Object();
  /**
   * Must be seeded by setLastID before the first new id is created, or numbering restarts at 1 and
   * collides with stored rows.
   */
  private int _lastId;

  private TypeInfoDatabaseImplH2 _database;
  private ITypeInfoDatabase.ProcessingMode _processingMode;

  private Map<FeatureInfoID, FeatureInfoID> _cacheOfFeatureInfoID;
  private Map<Integer, FeatureInfoID> _cacheOfFeatureInfoIDById;

  public FeatureInfoIDFinder(TypeInfoDatabaseImplH2 database) {
    _database = database;
  }

  /**
   * Both caches exist only after this call, and lookups made before it throw. Entering
   * CACHE_AGGRESSIVE from another mode starts empty unbounded maps, while re-entering it keeps
   * them. REGULAR always starts fresh LRU maps of 1000 entries each.
   */
  public void setProcessingMode(ITypeInfoDatabase.ProcessingMode processingMode) {
    if (processingMode == ITypeInfoDatabase.ProcessingMode.CACHE_AGGRESSIVE
      && _processingMode != processingMode)
    {
      _cacheOfFeatureInfoID = new HashMap<FeatureInfoID, FeatureInfoID>();
      _cacheOfFeatureInfoIDById = new HashMap<Integer, FeatureInfoID>();
    }
    else if (processingMode == ITypeInfoDatabase.ProcessingMode.REGULAR)
    {
      _cacheOfFeatureInfoID = new LRUMap<FeatureInfoID, FeatureInfoID>(MAX_FEATURE_INFO_ID_CACHE_SIZE);
      _cacheOfFeatureInfoIDById = new LRUMap<Integer, FeatureInfoID>(MAX_FEATURE_INFO_ID_CACHE_SIZE);
    }
    _processingMode = processingMode;
  }

  /**
   * Retrieve a {@link IFeatureInfoId} corresponding to the specified
   * {@link FeatureInfoID#getID() ID} from persistent storage.
   *
   * @param id The id of the feature info id to retrieve.
   */
  public FeatureInfoID getPersistedFeatureInfoID(Integer id) {
    FeatureInfoID featureInfoID = _cacheOfFeatureInfoIDById.get(id);
    // In CACHE_AGGRESSIVE the cache is authoritative: a miss returns null without querying. In
    // REGULAR a database hit is not added to the cache.
    if (featureInfoID != null
      || _processingMode == ITypeInfoDatabase.ProcessingMode.CACHE_AGGRESSIVE)
    {
      return featureInfoID;
    }
    else
    {
      try
      {
        return (FeatureInfoID) _database.getFeatureInfoIDDBHandler().findFeatureInfoId(id);
      }
      catch (SQLException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Retrieve a {@link IFeatureInfoId} corresponding to the specified feature info id
   * from either the database (if it's stored) or from the cache (if it's cached)
   *
   * @param featureInfoID Specified feature info id.
   * @return The persisted version for the specified feature info ID
   */
  public FeatureInfoID getPersistedFeatureInfoID(IFeatureInfoId featureInfoID) {
    if (featureInfoID == null || featureInfoID.getFeatureName() == null) {
      return null;
    }

    // The key may have no numeric id yet; the lookup still works because equality ignores the id.
    FeatureInfoID cachedFeatureInfoID = _cacheOfFeatureInfoID.get(featureInfoID);
    if (cachedFeatureInfoID != null
      || _processingMode == ITypeInfoDatabase.ProcessingMode.CACHE_AGGRESSIVE) {
      return cachedFeatureInfoID;
    }
    else
    {
      try
      {
        return findFeatureInfoId(featureInfoID.getFeatureName().toString(), featureInfoID.getFeatureType());
      }
      catch (SQLException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  public FeatureInfoID getPersistedFeatureInfoID(String fqnFeatureName, IFeatureInfoId.FeatureType type) {
    return getPersistedFeatureInfoID(new FeatureInfoID(type, fqnFeatureName));
  }

  /**
   * Finds the persisted version for the specified feature name and {@link IFeatureInfoId.FeatureType}.
   * This operation is not cached.
   *
   * @param fqnFeatureName Specified feature name.
   * @param type Specified {@link IFeatureInfoId.FeatureType type}.
   * @return The persisted version for the specified feature name and {@link IFeatureInfoId.FeatureType}.
   * @throws SQLException if the query fails.
   */
  public FeatureInfoID findFeatureInfoId(String fqnFeatureName, IFeatureInfoId.FeatureType type) throws SQLException {
    return (FeatureInfoID) _database.getFeatureInfoIDDBHandler().findFeatureInfoId(fqnFeatureName, type);
  }

  /**
   * Finds all persisted {@link IFeatureInfoId}s whose relative feature name matches
   * the specified fully qualified relative feature name.
   *
   * @param fqnRelativeName Fully qualified, relative feature name.
   * @return all persisted IFeatureInfoId that matches the relative name;
   */
  public Set<FeatureInfoID> findFeatureInfoIds(String fqnRelativeName) {
    try
    {
      return _database.getFeatureInfoIDDBHandler().findFeatureInfoIds(fqnRelativeName);
    }
    catch (SQLException e)
    {
      throw new RuntimeException(e);
    }
  }

  public FeatureInfoID getOrCreateID(IFeatureInfoId key) {
    if (key.getID() != null) {
      // A key that already has an id is returned as is, which assumes it is a FeatureInfoID.
      return (FeatureInfoID) key;
    }
    // The lookup, the counter increment, the two cache entries and the insert happen under one
    // lock, so no two new ids share a number and a feature gets only one id.
    synchronized (_lock) {
      FeatureInfoID persistedFeatureInfoID = getPersistedFeatureInfoID(key);
      if (persistedFeatureInfoID == null) {
        FeatureInfoID id = new FeatureInfoID(
          ++_lastId,
          key.getFeatureType(),
          key.getFeatureName());
        _cacheOfFeatureInfoID.put(id, id);
        _cacheOfFeatureInfoIDById.put(id.getID(), id);
        _database.getFeatureInfoIDDBHandler().add(Collections.<IFeatureInfoId>singleton(id));
        return id;
      } else {
        // The caller's key is given the stored id in place and returned, rather than the stored
        // instance.
        key.setID(persistedFeatureInfoID.getID());
        return (FeatureInfoID) key;
      }
    }
  }

  public void setLastID() {
      _lastId = _database.getFeatureInfoIDDBHandler().getLastFeatureInfoID();
  }
}
