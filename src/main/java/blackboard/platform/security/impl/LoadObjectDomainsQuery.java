/*
 * Lists the domains that contain one object of a given collection type by joining the domain table
 * to a per-type view on the object's primary key. Rows are read back through the lightweight
 * domain map, which both supplies the select column list and unmarshalls each row, so the selected
 * columns and their decoding stay in step. Because that map is a DomainDbMap, each row becomes a
 * NodeDomain or a Domain depending on its manual flag. Equality and hash code depend only on the
 * type and the object id.
 */
package blackboard.platform.security.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.security.DomainCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

/**
 * Query class to obtain the domains that a given object (course, user, organization, module, tab or tab group) is
 * included in.
 * 
 */
class LoadObjectDomainsQuery extends UnmarshallSelectQuery
{
  private Id _objectId;
  private DomainCollection.Type _collectionType;

  /**
   * @param objectId
   *          The objectId of the object whose domain membership is being sought.
   * @param type
   *          The type of domain membership being sought.
   */
  public LoadObjectDomainsQuery(Id objectId, DomainCollection.Type type)
  {
    _objectId = objectId;
    _collectionType = type;
  }

  /**
   * {@inheritDoc}
   */
  protected DbUnmarshaller createUnmarshaller()
  {
    // The alias "d" must match the alias given to the domain table in every SQL template below.
    return new DbBbObjectMapUnmarshaller(DomainDbMap.LIGHTWEIGHT_MAP, "d");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Statement prepareStatement(Connection con) throws SQLException
  {
    String sqlTemplate;
    // Each type picks its view and key column; Organization uses course_main_pk1 in its own view.
    // Any other type value throws before a statement is prepared.
    switch (_collectionType)
    {
      case Course:
        // distinct collapses repeated domain rows when the view lists the same domain more than
        // once for the object.
        sqlTemplate = "select distinct %s from domain d, domain_course_vw dcv where dcv.course_main_pk1 = ? and d.pk1 = dcv.domain_pk1";
        break;
      case User:
        sqlTemplate = "select distinct %s from domain d, domain_user_vw duv where duv.user_pk1 = ? and d.pk1 = duv.domain_pk1";
        break;
      case Organization:
        sqlTemplate = "select distinct %s from domain d, domain_organization_vw dov where dov.course_main_pk1 = ? and d.pk1 = dov.domain_pk1";
        break;
      case Module:
        sqlTemplate = "select distinct %s from domain d, domain_module_vw dmv where dmv.module_pk1 = ? and d.pk1 = dmv.domain_pk1";
        break;
      case Tab:
        sqlTemplate = "select distinct %s from domain d, domain_tab_vw dtv where dtv.tab_pk1 = ? and d.pk1 = dtv.domain_pk1";
        break;
      case TabGroup:
        sqlTemplate = "select distinct %s from domain d, domain_tabgroup_vw dtgv where dtgv.tabgroup_pk1 = ? and d.pk1 = dtgv.domain_pk1";
        break;
      default:
        throw new RuntimeException("Unhandled collection type encountered." + _collectionType);
    }

    String columns = DomainDbMap.LIGHTWEIGHT_MAP.getSelectColumnListSql("d", _bbDatabase);
    String sql = String.format(sqlTemplate, columns, columns);
    PreparedStatement stmt = con.prepareStatement(sql);
    // The object id is the only bind parameter, at position 1, in every template.
    Bb5Util.setId(stmt, 1, _objectId);
    return stmt;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof LoadObjectDomainsQuery)
    {
      LoadObjectDomainsQuery query = (LoadObjectDomainsQuery) obj;
      // Ids are compared through their valueOfForIdentity forms, and hashCode uses the same forms,
      // so queries that compare equal also hash alike.
      return (Objects.equals(_collectionType, query._collectionType) &&
        Objects.equals(SelectQuery.valueOfForIdentity(_objectId),
            SelectQuery.valueOfForIdentity(query._objectId)));
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(_collectionType, SelectQuery.valueOfForIdentity(_objectId));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasUniqueIdentity()
  {
    return true;
  }
}
