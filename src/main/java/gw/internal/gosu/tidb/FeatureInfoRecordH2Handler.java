/*
 * Stores and queries feature info records in an H2 table, one row per record with its ID, four
 * feature info IDs, position, length, line, column and a def/use code. Each finder builds a SELECT
 * over getColumns, gets a prepared statement through the inherited getOrCreateCachedStatement,
 * binds the '?' placeholders in the order they appear in the SQL, and turns rows into records
 * through makeRecordFromResultSet. add inserts records, remove and removeRecordsForTypes delete
 * them, and updatePosition rewrites ID and position columns in place. The table, index and column
 * definitions here feed the inherited H2DBHandler machinery.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IFeatureInfoId;
import gw.lang.tidb.IFeatureInfoRecord;
import gw.lang.tidb.IFeatureInfoRecordDbHandler;
import gw.lang.tidb.IFeatureInfoRecordPositionUpdate;
import gw.lang.tidb.IRecord;
import gw.lang.tidb.ITypeInfoFingerprintRecord;
import gw.util.GosuStringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class FeatureInfoRecordH2Handler extends H2DBHandler implements IFeatureInfoRecordDbHandler {
  /**
   * Built from the record class's simple name, so "st_" + "FeatureInfoRecord" gives
   * ST_FEATUREINFORECORD.
   */
  private static final String FIR_TABLE_NAME= ("st_" + FeatureInfoRecord.class.getSimpleName()).toUpperCase();
  private static final String ID_COLUMN = "ID".toUpperCase();
  private static final String FEATURE_INFO_ID_COLUMN = "FeatureInfoID".toUpperCase();
  private static final String OWNING_FEATURE_INFO_ID_COLUMN = "OwningFeatureInfoID".toUpperCase();
  private static final String ENCLOSING_FEATURE_INFO_ID_COLUMN = "EnclosingFeatureInfoID".toUpperCase();
  private static final String OFFSET_OF_RECORD_COLUMN = "OffsetOfRecord".toUpperCase();
  private static final String LENGTH_OF_RECORD_COLUMN = "LengthOfRecord".toUpperCase();
  private static final String LINE_NUMBER_COLUMN = "LineNumber".toUpperCase();
  private static final String COLUMN_NUMBER_COLUMN = "ColumnNumber".toUpperCase();
  private static final String DEF_USE_COLUMN = "DefUse".toUpperCase();
  /**
   * The constant's name differs from the column it names: the column is
   * QUALIFYINGENCLOSINGFEATUREINFOID, which holds the record's qualifying enclosing feature info
   * ID.
   */
  private static final String ENCLOSING_SOURCE_FILE_TYPE_ID_COLUMN = "QualifyingEnclosingFeatureInfoID".toUpperCase();
  /**
   * Prepared on the first updatePosition call and reused by later calls on this handler.
   */
  private PreparedStatement _updateStatementCache;

  public FeatureInfoRecordH2Handler(TypeInfoDatabaseImplH2 database) {
    super(database);
  }

  /**
   * The first index covers the feature, owning and def/use columns that the declaration finders
   * filter on; the second covers the qualifying-enclosing and enclosing columns used by
   * findRecordsInSource, findEnclosedRecords and removeRecordsForTypes.
   */
  protected List<List<String>> getIndices() {
    List<List<String>> firIndices = new ArrayList<List<String>>();
    firIndices.add(Arrays.asList(FEATURE_INFO_ID_COLUMN, OWNING_FEATURE_INFO_ID_COLUMN, DEF_USE_COLUMN));
    firIndices.add(Arrays.asList(ENCLOSING_SOURCE_FILE_TYPE_ID_COLUMN, ENCLOSING_FEATURE_INFO_ID_COLUMN));
    return Collections.unmodifiableList(firIndices);
  }

  protected List<List<String>> getUniqueIndices() {
    List<List<String>> firIndices = new ArrayList<List<String>>();
    firIndices.add(Arrays.asList(ID_COLUMN));
    return Collections.unmodifiableList(firIndices);
  }

  /**
   * Needs at least one owning type to form a valid IN list. Example: owning types {10, 11} give
   * "OWNING... IN (?,?)", with the feature bound at 1 and the owning IDs at 2 and 3 in set
   * iteration order.
   */
  public Set<IFeatureInfoRecord> findDeclarationsOnTypes(IFeatureInfoId featureInfoID, Set<IFeatureInfoId> owningTypes) {
    try {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
      query.append(" FROM ").append(getTableName());
      query.append(" WHERE ");
      query.append(FEATURE_INFO_ID_COLUMN).append(" = ? AND ").append(DEF_USE_COLUMN).append(" = ").append(IFeatureInfoRecord.DefUse.DECL.getValue());
      query.append(" AND ").append(OWNING_FEATURE_INFO_ID_COLUMN).append(" IN (");
      query.append("?").append(GosuStringUtil.repeat(",?", owningTypes.size() - 1)).append(")");
      PreparedStatement statement = getOrCreateCachedStatement(query);
      statement.setInt(1, featureInfoID.getID());
      int i = 2;
      for (IFeatureInfoId owningType : owningTypes) {
        statement.setInt(i, owningType.getID());
        i++;
      }
      return query(statement);
    } catch (SQLException e) {
      throw new RuntimeException("Database error: " + e.getMessage(), e);
    }
  }

  /**
   * Matches usages of the main feature or any additional feature, and limits them to the given
   * owning types only when that set is non-empty.
   */
  public Set<IFeatureInfoRecord> findUsages(IFeatureInfoId mainFeatureInfoID, Set<IFeatureInfoId> owningTypes,
                                            List<IFeatureInfoId> additionalFeaturesToSearch) {
    try {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
      query.append(" FROM ").append(getTableName());
      query.append(" WHERE ");
      // All statements of the provided types
      if (owningTypes.size() > 0) {
        query.append(OWNING_FEATURE_INFO_ID_COLUMN).append(" IN (");
        query.append("?").append(GosuStringUtil.repeat(",?", owningTypes.size() - 1));
        query.append(") AND ");
      }
      // All uses of the provided feature
      query.append(FEATURE_INFO_ID_COLUMN).append(" IN (");
      // Repeats additionalFeaturesToSearch.size() times rather than size - 1, because the leading
      // '?' is for mainFeatureInfoID. Example: owning {10, 11} and additional [4] give "OWNING...
      // IN (?,?) AND FEATURE... IN (?,?)", bound as 10, 11, main, 4.
      query.append("?").append(GosuStringUtil.repeat(",?", additionalFeaturesToSearch.size()));
      query.append(")");
      PreparedStatement statement = getOrCreateCachedStatement(query);
      int i = 1;
      for (IFeatureInfoId owningType : owningTypes) {
        statement.setInt(i, owningType.getID());
        i++;
      }
      // The main feature's placeholder comes right after the owning types, so i must not be reset
      // before this.
      statement.setInt(i, mainFeatureInfoID.getID());
      i++;
      for (IFeatureInfoId feature : additionalFeaturesToSearch) {
        statement.setInt(i, feature.getID());
        i++;
      }

      return query(statement);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns every record whose qualifying enclosing ID matches the given ID, whatever its def/use
   * value.
   */
  public Set<IFeatureInfoRecord> findRecordsInSource(IFeatureInfoId typeInfoID) {
    try {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
      query.append(" FROM ").append(getTableName());
      query.append(" WHERE ");
      query.append(ENCLOSING_SOURCE_FILE_TYPE_ID_COLUMN).append(" = ?");
      PreparedStatement statement = getOrCreateCachedStatement(query);
      statement.setInt(1, typeInfoID.getID());
      return query(statement);
    } catch (SQLException e) {
      throw new RuntimeException("Database error: " + e.getMessage(), e);
    }
  }

  @Override
  public Set<IFeatureInfoRecord> findEnclosedRecords(IFeatureInfoId enclosingFeatureInfoID,
                                                     IFeatureInfoId qualifyingEnclosingFeatureInfoID) {
    assert enclosingFeatureInfoID != null;
    assert qualifyingEnclosingFeatureInfoID != null;
    try {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
      query.append(" FROM ").append(getTableName());
      query.append(" WHERE ");
      query.append(ENCLOSING_SOURCE_FILE_TYPE_ID_COLUMN).append(" = ? AND ")
              .append(ENCLOSING_FEATURE_INFO_ID_COLUMN).append(" = ?");
      PreparedStatement statement = getOrCreateCachedStatement(query);
      // Bound in the order the WHERE clause names the columns: the qualifying enclosing ID first,
      // then the enclosing ID.
      statement.setInt(1, qualifyingEnclosingFeatureInfoID.getID());
      statement.setInt(2, enclosingFeatureInfoID.getID());
      return query(statement);
    } catch (SQLException e) {
      throw new RuntimeException("Database error: " + e.getMessage(), e);
    }
  }

  /**
   * Filters only on the owning column, so both declarations and uses owned by the ID are returned.
   */
  public Set<IFeatureInfoRecord> findOwnedRecords(IFeatureInfoId owningFeatureInfoID) {
    assert owningFeatureInfoID != null;
    try {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
      query.append(" FROM ").append(getTableName());
      query.append(" WHERE ");
      query.append(OWNING_FEATURE_INFO_ID_COLUMN).append(" = ?");
      PreparedStatement statement = getOrCreateCachedStatement(query);
      statement.setInt(1, owningFeatureInfoID.getID());
      return query(statement);
    } catch (SQLException e) {
      throw new RuntimeException("Database error: " + e.getMessage(), e);
    }
  }

  /**
   * A null owningType selects declarations with no owner. An empty featuresToFind adds no feature
   * filter, and then the first record the set yields is returned. Returns null when nothing
   * matches.
   */
  @Override
  public FeatureInfoRecord findDeclarations(IFeatureInfoId owningType, Set<IFeatureInfoId> featuresToFind) {
    try {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
      query.append(" FROM ").append(getTableName());
      query.append(" WHERE ");
      if (owningType == null) {
        query.append(OWNING_FEATURE_INFO_ID_COLUMN).append(" IS NULL ");
      }
      else {
        query.append(OWNING_FEATURE_INFO_ID_COLUMN).append(" = ? ");
      }
      query.append(" AND ").append(DEF_USE_COLUMN).append(" = ").append(IFeatureInfoRecord.DefUse.DECL.getValue());
      if(featuresToFind.size() > 0)
      {
        query.append(" AND ").append(FEATURE_INFO_ID_COLUMN).append(" IN (");
        query.append("?").append(GosuStringUtil.repeat(",?", featuresToFind.size() - 1)).append(")");
      }
      PreparedStatement statement = getOrCreateCachedStatement(query);
      int i = 1;
      // With a null owner the SQL has no owner placeholder, so the feature IDs start at parameter
      // 1. Example: owner 7 and features {3, 5} bind 7, 3, 5 at 1, 2, 3.
      if (owningType != null) {
        statement.setObject(i, owningType.getID());
        i++;
      }
      for(IFeatureInfoId id : featuresToFind) {
        statement.setInt(i, id.getID());
        i++;
      }
      Set<IFeatureInfoRecord> recordSet = query(statement);
      if (recordSet.isEmpty()) {
        return null;
      }
      // A single requested feature goes through the inherited returnOnlyRecordOrThrow; with
      // several, only one of the matches is returned.
      return (FeatureInfoRecord) (featuresToFind.size() == 1 ?
                                  returnOnlyRecordOrThrow(recordSet) : recordSet.iterator().next());
    } catch (SQLException e) {
      throw new RuntimeException("Database error: " + e.getMessage(), e);
    }
  }

    /**
     * Needs a non-empty set, since the placeholder list is built as one '?' plus size - 1 more.
     */
    @Override
    public Set<IFeatureInfoRecord> findDeclByFeatureID(Set<IFeatureInfoId> infoIDSet) {
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT ").append(GosuStringUtil.join(",", getColumns()));
            query.append(" FROM ").append(getTableName());
            query.append(" WHERE ");
            query.append(DEF_USE_COLUMN).append(" = ").append(IFeatureInfoRecord.DefUse.DECL.getValue());
            query.append(" AND ").append(FEATURE_INFO_ID_COLUMN).append(" IN (");
            query.append("?").append(GosuStringUtil.repeat(",?", infoIDSet.size() - 1)).append(")");
            PreparedStatement statement = getOrCreateCachedStatement(query);
            int i = 1;
            for (IFeatureInfoId id : infoIDSet) {
                statement.setInt(i, id.getID());
                i++;
            }
            return query(statement);
        } catch (SQLException e) {
            throw new RuntimeException("Database error: " + e.getMessage(), e);
        }
    }

  /**
   * The positional indices 1 to 10 follow the same column order as getColumns, with the qualifying
   * enclosing ID in slot 5.
   */
  private void setParamValues(PreparedStatement statement, IFeatureInfoRecord record) throws SQLException {
    TypeInfoDatabaseImplH2 typeInfoDatabaseImplH2 = getDatabase();
    statement.setLong(1, record.getID());
    setFeatureInfoId(2, statement, record.getFeatureInfoID(), typeInfoDatabaseImplH2);
    setFeatureInfoId(3, statement, record.getOwningFeatureInfoID(), typeInfoDatabaseImplH2);
    setFeatureInfoId(4, statement, record.getEnclosingFeatureInfoID(), typeInfoDatabaseImplH2);
    setFeatureInfoId(5, statement, record.getQualifyingEnclosingFeatureInfoID(), typeInfoDatabaseImplH2);
    statement.setInt(6, record.getOffsetOfRecord());
    statement.setInt(7, record.getLengthOfRecord());
    statement.setInt(8, record.getLineNumber());
    statement.setInt(9, record.getColumnNumber());
    statement.setInt(10, record.getDefUseValue());
  }

  /**
   * A missing ID object is stored as SQL NULL; an ID object without a numeric value is first
   * resolved through the database's feature info ID finder, so the row always gets an integer when
   * an ID object is present.
   */
  private void setFeatureInfoId(int i, PreparedStatement statement, IFeatureInfoId featureInfoID, TypeInfoDatabaseImplH2 typeInfoDatabaseImplH2) throws SQLException {
    if (featureInfoID == null) {
      statement.setNull(i, Types.INTEGER);
    }
    else if (featureInfoID.getID() == null) {
      statement.setInt(i, typeInfoDatabaseImplH2.getFeatureInfoIDFinder().getOrCreateID(featureInfoID).getID());
    }
    else {
      statement.setInt(i, featureInfoID.getID());
    }
  }

  protected String[] getColumns() {
    return new String[]{
            ID_COLUMN,
            FEATURE_INFO_ID_COLUMN,
            OWNING_FEATURE_INFO_ID_COLUMN,
            ENCLOSING_FEATURE_INFO_ID_COLUMN,
            ENCLOSING_SOURCE_FILE_TYPE_ID_COLUMN,
            OFFSET_OF_RECORD_COLUMN,
            LENGTH_OF_RECORD_COLUMN,
            LINE_NUMBER_COLUMN,
            COLUMN_NUMBER_COLUMN,
            DEF_USE_COLUMN};
  }

  /**
   * Columns are read by name, so the SELECT column order doesn't matter here. The ID column is not
   * read, and the last constructor argument is passed as null.
   */
  protected IRecord makeRecordFromResultSet(ResultSet resultSet) throws SQLException {
    IFeatureInfoId featureInfoID = getDatabase().getFeatureInfoIDFromResultSet(resultSet, FEATURE_INFO_ID_COLUMN);
    IFeatureInfoId owningFeatureInfoID = getDatabase().getFeatureInfoIDFromResultSet(resultSet, OWNING_FEATURE_INFO_ID_COLUMN);
    IFeatureInfoId enclosingFeatureInfoID = getDatabase().getFeatureInfoIDFromResultSet(resultSet, ENCLOSING_FEATURE_INFO_ID_COLUMN);
    IFeatureInfoId qualifyingEnclosingFeatureInfoID = getDatabase().getFeatureInfoIDFromResultSet(resultSet, ENCLOSING_SOURCE_FILE_TYPE_ID_COLUMN);
    return new FeatureInfoRecord(featureInfoID,
            owningFeatureInfoID,
            enclosingFeatureInfoID,
            qualifyingEnclosingFeatureInfoID,
            resultSet.getInt(OFFSET_OF_RECORD_COLUMN),
            resultSet.getInt(LENGTH_OF_RECORD_COLUMN),
            resultSet.getInt(LINE_NUMBER_COLUMN),
            resultSet.getInt(COLUMN_NUMBER_COLUMN),
            FeatureInfoRecord.getDefUse(resultSet.getInt(DEF_USE_COLUMN)),
            null);
  }

  protected String getTableName() {
    return FIR_TABLE_NAME;
  }

  protected StringBuilder getCreateTableSQL() {
    StringBuilder strbuf = new StringBuilder();
    strbuf.append("CREATE TABLE ").append(FIR_TABLE_NAME).append(" (");
    strbuf.append(ID_COLUMN).append(" BIGINT NOT NULL,");
    strbuf.append(FEATURE_INFO_ID_COLUMN).append(" INTEGER,");
    strbuf.append(OWNING_FEATURE_INFO_ID_COLUMN).append(" INTEGER,");
    strbuf.append(ENCLOSING_FEATURE_INFO_ID_COLUMN).append(" INTEGER,");
    strbuf.append(ENCLOSING_SOURCE_FILE_TYPE_ID_COLUMN).append(" INTEGER,");
    strbuf.append(OFFSET_OF_RECORD_COLUMN).append(" INTEGER,");
    strbuf.append(LINE_NUMBER_COLUMN).append(" INTEGER,");
    strbuf.append(LENGTH_OF_RECORD_COLUMN).append(" INTEGER,");
    strbuf.append(COLUMN_NUMBER_COLUMN).append(" SMALLINT,");
    strbuf.append(DEF_USE_COLUMN).append(" TINYINT,");
    strbuf.append(")");
    return strbuf;
  }

  /**
   * Two indices from getIndices plus the one unique index on ID.
   */
  public int getNumIndices() {
    return 3;
  }

  /**
   * The element set is cast to the concrete update class, so every element must be a
   * FeatureInfoRecordPositionUpdate or the sort throws ClassCastException. Each row is found by
   * the old record's ID and gets the new record's ID, offset, length, line and column. A row count
   * other than 1 raises a RuntimeException, and SQL errors propagate. So a normal return is always
   * false.
   */
  @Override
  public boolean updatePosition(Set<? extends IFeatureInfoRecordPositionUpdate> records) throws SQLException {
    if (!records.isEmpty()) {
      // Sort by old offset (ascending when the first record moves towards the start, descending otherwise)
      // and update in that order.
      List<FeatureInfoRecordPositionUpdate> recordsInOrder = new ArrayList<>((Set<FeatureInfoRecordPositionUpdate>)records);
      Collections.sort(recordsInOrder, new Comparator<FeatureInfoRecordPositionUpdate>() {
        public int compare(FeatureInfoRecordPositionUpdate o1, FeatureInfoRecordPositionUpdate o2) {
          // The sort direction is chosen from o1's own old and new offsets on every comparison,
          // not fixed once for the whole list.
          if (o1.getOldRecord().getOffsetOfRecord() > o1.getNewRecord().getOffsetOfRecord()) {
            return o1.getOldRecord().getOffsetOfRecord() - o2.getOldRecord().getOffsetOfRecord();
          }
          return o2.getOldRecord().getOffsetOfRecord() - o1.getOldRecord().getOffsetOfRecord();
        }
      });
      PreparedStatement statement = constructUpdatePositionStatementIfNotCached();
      boolean failed = false;
      try {
        for (FeatureInfoRecordPositionUpdate record : recordsInOrder) {
          // Cleared before each row so that no value from the previous row can stay bound.
          statement.clearParameters();
          setUpdateParams(statement, record);
          try {
            int numUpdated = statement.executeUpdate();
            if (numUpdated != 1) {
              failed = true;
              String errorMessage = "Update failed: did not find " + record.getOldRecord().getID() + " --- " + record.getOldRecord().toString();
              throw new RuntimeException(errorMessage);
            }
          }
          catch (SQLException e) {
            failed = true;
            throw e;
          }
        }
      } finally {
        // Runs even when an update throws, leaving the cached statement with no bound values for
        // the next call.
        statement.clearParameters();
      }
      return failed;
    }
    return false;
  }

  private PreparedStatement constructUpdatePositionStatementIfNotCached() throws SQLException {
    if (_updateStatementCache == null) {
      _updateStatementCache = getConnection().prepareStatement(createUpdateSQL());
    }
    return _updateStatementCache;
  }

  private void setUpdateParams(PreparedStatement statement, FeatureInfoRecordPositionUpdate record) throws SQLException {
    // Parameters 1 to 5 fill the SET clause and 6 fills the WHERE clause, matching the order in
    // createUpdateSQL.
    statement.setLong(1, record.getNewRecord().getID());
    statement.setInt(2, record.getNewOffsetOfRecord());
    statement.setInt(3, record.getNewLengthOfRecord());
    statement.setInt(4, record.getNewLineNumber());
    statement.setInt(5, record.getNewColumnNumber());
    statement.setLong(6, record.getOldRecord().getID());
  }

  /**
   * The def/use and feature info ID columns are not in the SET list, so they keep their stored
   * values.
   */
  private String createUpdateSQL() {
    StringBuilder query = new StringBuilder();
    query.append("UPDATE ").append(FIR_TABLE_NAME)
      .append(" SET ID = ?, ")
      .append(OFFSET_OF_RECORD_COLUMN).append("= ?, ")
      .append(LENGTH_OF_RECORD_COLUMN).append("= ?, ")
      .append(LINE_NUMBER_COLUMN).append("= ?, ")
      .append(COLUMN_NUMBER_COLUMN).append("= ?")
      .append(" WHERE ")
      .append("ID = ?");

    return query.toString();
  }

  /**
   * Inserts one row per record through a statement from the inherited
   * constructInsertStatementIfNotCached. On a SQL error, rows already inserted by this loop have
   * been executed, and the error is rethrown wrapped in a RuntimeException. So a normal return is
   * always false.
   */
  public boolean add(Set<IFeatureInfoRecord> records) {
    try {
      PreparedStatement statement = constructInsertStatementIfNotCached();
      boolean failed = false;
      try {
        for (IFeatureInfoRecord record : records) {
          statement.clearParameters();
          setParamValues(statement, record);
          try {
            int numInserted = statement.executeUpdate();
            // The check runs only when assertions are enabled.
            assert numInserted == 1;
          }
          catch (SQLException e) {
            failed = true;
            throw e;
          }
        }
      } finally {
        statement.clearParameters();
      }
      return failed;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public void remove(Set<IFeatureInfoRecord> records) {
    removeFromDB(records);
  }

  /**
   * Deletes every record whose qualifying enclosing ID equals one of the fingerprints' type info
   * IDs. Example: two fingerprints give "IN ( ?,?)". The set must be non-empty.
   */
  @Override
  public void removeRecordsForTypes(Set<ITypeInfoFingerprintRecord> records) {
    try {
      StringBuilder query = new StringBuilder();
      query.append(" DELETE FROM ").append(getTableName());
      query.append(" WHERE ");
      query.append(ENCLOSING_SOURCE_FILE_TYPE_ID_COLUMN).append(" IN ( ?")
              .append(GosuStringUtil.repeat(",?", records.size() - 1)).append(")");
      PreparedStatement statement = getOrCreateCachedStatement(query);
      int i = 1;
      for (ITypeInfoFingerprintRecord record : records) {
        statement.setInt(i, record.getTypeInfoID().getID());
        i++;
      }
      statement.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException("Database error: " + e.getMessage(), e);
    }
  }
}
