/*
 * Builds the select query that loads terms with their course counts, turning a list of key,
 * operator and value search parameters into named query variables. Callers add SearchParameter
 * entries through addParameter and then call getQuery. getQuery loads a fresh query, attaches the
 * Term mapping and the result handler, and hands each matching parameter to a private setter that
 * writes variables on that query. A parameter whose operator does not fit its key is skipped
 * without error.
 */
package blackboard.persist.term;

import blackboard.persist.SearchOperator;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.term.Term;
import blackboard.platform.term.impl.TermResultHandler;

import java.util.ArrayList;
import java.util.List;

public class TermSearch
{
  /**
   * Filled only by addParameter and read again on each getQuery call; entries keep their insertion
   * order and are never removed, so repeated keys write the same variables again in turn.
   */
  protected List<SearchParameter> _params = new ArrayList();
  /**
   * Replaced on every getQuery call; the private setters write into whichever query was loaded
   * last, so they are only meaningful while getQuery runs.
   */
  private ExternalSelectQuery _query;

  public enum SearchKey
  {
    SourcedidId, 

    DataSourceKey, 

    IsAvailable;

    private SearchKey() {}
  }

  public ExternalSelectQuery getQuery() {
    this._query = ExternalQueryFactory.getInstance().loadSelect("core/term/term.load_terms_with_course_counts");
    this._query.addMap(AnnotationMappingFactory.getMap(Term.class));
    this._query.setResultHandler(new TermResultHandler());
    // With no parameters at all, onlyAvailable is set to false; when parameters exist but none is
    // an IsAvailable entry with Equals, onlyAvailable is not set here.
    if (this._params.isEmpty()) {
      this._query.setVariable("onlyAvailable", Boolean.valueOf(false));
    } else {
      for (SearchParameter param : this._params) {
        // Each key accepts one operator: SourcedidId needs Contains, while DataSourceKey and
        // IsAvailable need Equals; any other pairing falls through to break and is ignored.
        switch (param.getKey()) {
        case SourcedidId: 
          if (SearchOperator.Contains.equals(param.getOperator())) {
            setSourceDidId(param);
          }
          break;
        case DataSourceKey: 
          if (SearchOperator.Equals.equals(param.getOperator())) {
            setDataSourceKey(param);
          }
          break;
        case IsAvailable: 
          if (SearchOperator.Equals.equals(param.getOperator())) {
            setIsAvailable(param);
          }
          break;
        default: 
          break;
        }
      }
    }
    return this._query;
  }

  private void setSourceDidId(SearchParameter param) {
    this._query.setVariable("searchBySourcedidId", Boolean.valueOf(true));
    this._query.setVariable("sourcedidIdValue", param.getValue());
  }

  private void setDataSourceKey(SearchParameter param) {
    this._query.setVariable("searchByDataSourceKey", Boolean.valueOf(true));
    this._query.setVariable("dataSourceKey", param.getValue());
  }

  private void setIsAvailable(SearchParameter param) {
    // The value must be a Boolean or null, and any other type throws ClassCastException. true sets
    // onlyAvailable, false sets onlyNotAvailable, and null sets neither.
    Boolean onlyAvailable = (Boolean)param.getValue();
    if (onlyAvailable != null)
      if (onlyAvailable.booleanValue()) {
        this._query.setVariable("onlyAvailable", Boolean.valueOf(true));
      }
      else
        this._query.setVariable("onlyNotAvailable", Boolean.valueOf(true));
  }

  public void addParameter(SearchParameter param)
  {
    this._params.add(param);
  }

  /**
   * Immutable triple of key, value and operator; the value's type depends on the key, for example
   * a Boolean for IsAvailable.
   */
  public static class SearchParameter
  {
    private final TermSearch.SearchKey _key;
    private final Object _value;
    private final SearchOperator _op;

    public SearchParameter(TermSearch.SearchKey key, Object value, SearchOperator op)
    {
      this._key = key;
      this._value = value;
      this._op = op;
    }

    public TermSearch.SearchKey getKey() {
      return this._key;
    }

    public Object getValue() {
      return this._value;
    }

    public SearchOperator getOperator() {
      return this._op;
    }
  }
}
