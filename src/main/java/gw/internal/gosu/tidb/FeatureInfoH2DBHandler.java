/*
 * Stores feature ids in an H2 table whose four columns are a numeric id, the feature kind as a
 * small integer, the full feature name and a shortened relative name. H2DBHandler is given the
 * table name, the CREATE text, the column order, the indices and a mapping from row to record.
 * Each lookup builds its SELECT text, gets a cached prepared statement for that text and runs it
 * through the inherited query method. Inserts bind values in the order of getColumns, so that list
 * and setParamValues must change together.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoDbHandler;
import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IRecord;
import gw.util.GosuStringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class FeatureInfoH2DBHandler
  extends H2DBHandler
  implements IFeatureInfoDbHandler
{

  /**
   * Names are upper-cased to match how H2 stores unquoted identifiers, so lookups by name in
   * result sets and metadata line up.
   */
  static final String ID_COLUMN = "ID".toUpperCase();
  static final String FEATURE_INFO_TYPE_COLUMN = "FeatureInfoType".toUpperCase();
  static final String FEATURE_INFO_NAME_COLUMN = "FeatureInfoName".toUpperCase();
  static final String FEATURE_INFO_RELATIVE_NAME_COLUMN = "FeatureInfoRelativeName".toUpperCase();

  /**
   * The table name is built from the class name, giving "ST_FEATUREINFOID".
   */
  public static final String FIID_TABLE_NAME = ("st_" + FeatureInfoID.class.getSimpleName()).toUpperCase();

  /**
   * On an empty table max returns SQL NULL, which getLastFeatureInfoID turns into 0.
   */
  private static final String MAX_FEATURE_INFO_ID_QUERY = "SELECT max(" + ID_COLUMN + ") FROM " + FIID_TABLE_NAME;

  public FeatureInfoH2DBHandler(TypeInfoDatabaseImplH2 typeInfoDatabaseImplH2)
  {
    super(typeInfoDatabaseImplH2);
  }

  @Override
  protected String getTableName()
  {
    return FIID_TABLE_NAME;
  }

  @Override
  protected StringBuilder getCreateTableSQL()
  {
    StringBuilder strbuf = new StringBuilder();

    strbuf.append("CREATE TABLE ").append(FIID_TABLE_NAME).append(" (");
    strbuf.append(ID_COLUMN).append(" INTEGER,");
    strbuf.append(FEATURE_INFO_TYPE_COLUMN).append(" TINYINT,");
    // VARCHAR_IGNORECASE makes both = and LIKE ignore case, in line with the case-insensitive
    // names held by FeatureInfoID.
    strbuf.append(FEATURE_INFO_NAME_COLUMN).append(" VARCHAR_IGNORECASE(1024),");
    strbuf.append(FEATURE_INFO_RELATIVE_NAME_COLUMN).append(" VARCHAR_IGNORECASE(1024)");
    strbuf.append(")");

    return strbuf;
  }

  @Override
  protected String[] getColumns()
  {
    return new String[] {ID_COLUMN, FEATURE_INFO_TYPE_COLUMN, FEATURE_INFO_NAME_COLUMN,
      FEATURE_INFO_RELATIVE_NAME_COLUMN};
  }

  @Override
  protected IRecord makeRecordFromResultSet(ResultSet resultSet) throws SQLException
  {
    // Only three columns are read back: the relative name is not stored in the object but
    // recomputed from the full name on demand.
    return new FeatureInfoID(
      resultSet.getInt(ID_COLUMN),
      IFeatureInfoId.FeatureType.get(resultSet.getInt(FEATURE_INFO_TYPE_COLUMN)),
      resultSet.getString(FEATURE_INFO_NAME_COLUMN));
  }

  @Override
  protected List<List<String>> getIndices()
  {
    List<List<String>> fiidIndices = new ArrayList<List<String>>();

    // The name-and-kind index serves findFeatureInfoId(String, FeatureType); the relative-name
    // index serves findFeatureInfoIds.
    fiidIndices.add(Arrays.asList(FEATURE_INFO_NAME_COLUMN, FEATURE_INFO_TYPE_COLUMN));
    fiidIndices.add(Arrays.asList(FEATURE_INFO_RELATIVE_NAME_COLUMN));

    return Collections.unmodifiableList(fiidIndices);
  }

  @Override
  protected List<List<String>> getUniqueIndices()
  {
    List<List<String>> fiidIndices = new ArrayList<List<String>>();

    fiidIndices.add(Arrays.asList(ID_COLUMN));

    return Collections.unmodifiableList(fiidIndices);
  }

  /**
   * The count covers the two plain indices plus the one unique index.
   */
  public int getNumIndices()
  {
    return 3;
  }

  @Override
  public FeatureInfoID findFeatureInfoId(String fqnFeatureName, IFeatureInfoId.FeatureType type)
    throws SQLException
  {
    StringBuilder query = new StringBuilder();
    // Columns are selected in getColumns order; makeRecordFromResultSet reads them by name.
    query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
    query.append(" FROM ").append(getTableName());
    query.append(" WHERE ").append(FEATURE_INFO_TYPE_COLUMN).append(" = ? AND ");
    query.append(FEATURE_INFO_NAME_COLUMN).append(" = ?");

    // The statement is cached by its query text, so repeated lookups reuse it and only the two
    // parameters are bound again.
    PreparedStatement statement = getOrCreateCachedStatement(query);
    statement.setInt(1, type.getValue());
    statement.setString(2, fqnFeatureName);

    Set<FeatureInfoID> infoIDSet = query(statement);
    // A name and kind must match at most one row; more rows are treated as an illegal state rather
    // than picking one.
    if (infoIDSet.size() > 1)
    {
      throw new IllegalStateException("Expected at most one FeatureInfoID like " + fqnFeatureName + ", but got " + infoIDSet.size());
    }
    // Returns null when nothing matches.
    return infoIDSet.isEmpty() ? null : infoIDSet.iterator().next();
  }

  @Override
  public FeatureInfoID findFeatureInfoId(Integer id) throws SQLException
  {
    StringBuilder query = new StringBuilder();
    query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
    query.append(" FROM ").append(getTableName());
    query.append(" WHERE ").append(ID_COLUMN).append(" = ?");

    PreparedStatement statement = getOrCreateCachedStatement(query);
    // The Integer is unboxed here, so a null id throws NullPointerException before any query runs.
    statement.setInt(1, id);

    Set<FeatureInfoID> infoIDSet = query(statement);
    if (infoIDSet.size() > 1)
    {
      throw new IllegalStateException("Expected at most one FeatureInfoID like " + id + ", but got " + infoIDSet.size());
    }
    return infoIDSet.isEmpty() ? null : infoIDSet.iterator().next();
  }

  @Override
  public Set<FeatureInfoID> findFeatureInfoIds(String fqnRelativeName)
    throws SQLException
  {
    StringBuilder query = new StringBuilder();
    query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
    query.append(" FROM ").append(getTableName());
    query.append(" WHERE ").append(FEATURE_INFO_RELATIVE_NAME_COLUMN);
    // A '%' anywhere in the argument switches to LIKE, so "foo%" matches every relative name
    // starting with foo in any case. Without '%', equality is used and '_' stays literal. The two
    // query texts get separate cached statements.
    if (fqnRelativeName.contains("%")) {
      query.append(" LIKE ?");
    }
    else {
      query.append(" = ?");
    }

    PreparedStatement statement = getOrCreateCachedStatement(query);
    statement.setString(1, fqnRelativeName);

    return query(statement);
  }

  @Override
  public int getLastFeatureInfoID() {
    try {
      // Both an empty table and any SQL failure give 0, so a counter seeded from this value hands
      // out 1 as its first new id.
      Object value = getDatabase().executeSQLAndReturnSingleResult(MAX_FEATURE_INFO_ID_QUERY);
      return value == null ? 0 : (Integer) value;
    } catch (SQLException ex) {
      return 0;
    }
  }

  @Override
  public boolean add(Set<IFeatureInfoId> records)
  {
    try
    {
      // One cached insert statement is reused; each record is bound and executed on its own.
      PreparedStatement statement = constructInsertStatementIfNotCached();
      boolean failed = false;
      try
      {
        for (IFeatureInfoId record : records)
        {
          statement.clearParameters();
          setParamValues(statement, record);
          try
          {
            int numInserted = statement.executeUpdate();
            // The row count is checked only when assertions are enabled.
            assert numInserted == 1;
          }
          catch (SQLException e)
          {
            // The exception is rethrown and then wrapped by the outer catch, so the method returns
            // normally only while failed is still false.
            failed = true;
            throw e;
          }
        }
      }
      finally
      {
        // Parameters are cleared even when an insert fails, so the cached statement keeps no
        // values from this call.
        statement.clearParameters();
      }
      return failed;
    }
    catch (SQLException e)
    {
      throw new RuntimeException(e);
    }
  }

  public void remove(Set<IFeatureInfoId> records)
  {
    removeFromDB(records);
  }

  /**
   * Parameter positions 1 to 4 follow getColumns; the fourth value is derived through
   * getRelativeFeatureName rather than stored.
   */
  private void setParamValues(PreparedStatement statement, IFeatureInfoId record) throws SQLException
  {
    statement.setInt(1, record.getID());
    statement.setInt(2, record.getFeatureTypeValue());
    statement.setString(3, record.getFeatureName().toString());
    statement.setString(4, record.getRelativeFeatureName());
  }

}
