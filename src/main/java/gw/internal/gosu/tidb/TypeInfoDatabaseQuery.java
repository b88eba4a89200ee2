/*
 * Describes a query by its record type and an ordered list of index field names. Duplicate names
 * collapse into an unmodifiable set that keeps first-seen order, while toString shows the list as
 * given.
 */
package gw.internal.gosu.tidb;

import gw.lang.tidb.IRecord;
import gw.util.GosuStringUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class TypeInfoDatabaseQuery<T extends IRecord> {

  private final Class<T> _recordType;
  private final String[] _indexFields;
  private final Set<String> _flattenedIndexFields;

  public TypeInfoDatabaseQuery(Class<T> recordType, String... indexFields) {
    _recordType = recordType;
    _indexFields = indexFields;

    // For fields ("a", "b", "a") the set is {a, b}, while toString gives "(a,b,a)".
    Set<String> flattenedIndexFields = new LinkedHashSet<String>(); // use linkedhashset to preserve ordering
    for (int i = 0; i < _indexFields.length; i++) {
      flattenedIndexFields.add(_indexFields[i]);
    }
    _flattenedIndexFields = Collections.unmodifiableSet(flattenedIndexFields);
  }

  public Class<T> getRecordType() {
    return _recordType;
  }

  public Set<String> getFlattenedIndexFields() {
    return _flattenedIndexFields;
  }

  @Override
  public String toString() {
    return "(" + GosuStringUtil.join(",", _indexFields) + ")";
  }
}
