/*
 * Database access for Term rows; the fresh instances that get() returns all share the TermCache
 * singleton. Simple lookups filter on TermDef property names. loadTerms runs a named external
 * query whose rows TermResultHandler turns into Terms with course counts. loadByTermSearch runs
 * whatever query the search object builds.
 */
package blackboard.platform.term.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.term.TermSearch;
import blackboard.platform.term.Term;

import java.util.List;

public class TermDAO extends SimpleCachedDAO<Term>
{
  private TermDAO()
  {
    super(Term.class, TermCache.getInstance());

    getDAOSupport().setPermissionTarget("Term");
  }

  public static TermDAO get()
  {
    return new TermDAO();
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(Term.class);
  }

  @SuppressWarnings("unchecked")
  public List<Term> loadTerms(boolean onlyAvailable)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("core/term/term.load_terms_with_course_counts");
    // onlyAvailable is passed as a query variable, so the filtering happens in the external SQL,
    // not here.
    query.setVariable("onlyAvailable", onlyAvailable);
    query.addMap(getMap());
    query.setResultHandler(new TermResultHandler());
    return getDAOSupport().loadList(query);
  }

  @SuppressWarnings("unchecked")
  public List<Term> loadByName(String name)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    // Returns every matching row as a list, empty when none match, instead of using a
    // single-result load.
    q.addWhere(TermDef.NAME, name);

    return getDAOSupport().loadList(q);
  }

  public Term loadBySourcedidId(String sourcedidId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());

    q.addWhere(TermDef.SOURCED_ID_ID, sourcedidId);

    // This is a single-result load, so no match raises KeyNotFoundException.
    return getDAOSupport().load(q);
  }

  public List<Term> loadByTermSearch(TermSearch termSearch)
  {
    return getDAOSupport().loadList(termSearch.getQuery());
  }

}
