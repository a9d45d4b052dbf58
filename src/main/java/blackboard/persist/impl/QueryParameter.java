package blackboard.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.Mapping;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Various parameters must be set on a {@link PreparedStatement} on its creation.
 * This class will assist in the storing and binding of the various types of 
 * items that occur in a query.
 *
 */
public class QueryParameter {
  private Object _obj;
  
  private final Query _query;
  
  /**
   * Optional.absent() means the value is bound by its runtime type in bind; a present mapping
   * handles the marshalling itself.
   */
  private final Optional<Mapping> _mapping;
  
  public QueryParameter (Query query, Object obj, Optional<Mapping> mapping) {
    // Null values are rejected, so bind never has to handle null.
    _obj = Preconditions.checkNotNull(obj);
    _query = Preconditions.checkNotNull(query);
    _mapping = Preconditions.checkNotNull(mapping);
  }
  
  /**
   * Binds the object atIndex to the correct field in the given statement.
   * @param stmt
   * @param index
   * @return Returns the number of indexes that were used in the call.
   * @throws SQLException
   * @throws PersistenceException
   */
  public int bind(PreparedStatement stmt, int index) throws SQLException, PersistenceException {
    // Order matters: Id is tested first, then String together with multibyte StringWrapper for the
    // national-character binding, then other StringWrappers as plain strings. Anything unmatched
    // falls back to setObject.
    if( !_mapping.isPresent() ) {
      if (_obj instanceof Id) {
        Bb5Util.setId(stmt, index, (Id)_obj);
      } else if (_obj instanceof String 
          || (_obj instanceof StringWrapper && ((StringWrapper)_obj).isTargetColumnMultibyte())) {
        String value = (_obj instanceof String) 
            ? (String)_obj 
            : ((StringWrapper)_obj).getValue();
        DbUtil.setNString(_query.getBbDatabase(), stmt, index, value);
      } else if (_obj instanceof StringWrapper && !((StringWrapper)_obj).isTargetColumnMultibyte()) {
        String value = ((StringWrapper)_obj).getValue();
        DbUtil.setString(stmt, index, value);
      } else if (_obj instanceof Date) {
        // Any Date, including java.sql subclasses, is bound as a Timestamp built from its
        // millisecond value.
        DbUtil.setTimestamp(stmt, index, new Timestamp(((Date)_obj).getTime()));
      } else if (_obj instanceof Calendar) {
        DbUtil.setCalendar(stmt, index, (Calendar)_obj);
      } else {
        stmt.setObject(index, _obj);
      }
      return 1;
    } else {
        // A mapping may fill more than one placeholder, so its count is returned for the caller to
        // move the next index forward by that many.
        return _mapping.get().marshall(_query.getContainer(), stmt, index, _obj);
    }
  }
  
  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.omitNullValues();
    
    helper.add("query", _query);
    helper.add("object", _obj);
    helper.add("mapping", _mapping);
    
    return helper.toString();
  }

  @Override
  public int hashCode()
  {
    // The owning query is left out of hashCode and equals, so parameters with equal identity
    // values and mappings are equal across queries. This keeps query keys comparable.
    return Objects.hash(SelectQuery.valueOfForIdentity(_obj), _mapping);
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof QueryParameter) {
      QueryParameter tmp = (QueryParameter) o;
      return Objects.equals(SelectQuery.valueOfForIdentity(tmp._obj), SelectQuery.valueOfForIdentity(_obj) ) &&
          Objects.equals(tmp._mapping, _mapping);
    }

    return false;
  }
  
}
