package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * BasicLTIContentDAO
 */
public class BasicLTIContentDAO extends SimpleDAO<BasicLTIContent>
{
  /**
   * Gets the instance.
   * 
   * @return The instance.
   */
  public static BasicLTIContentDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * Instance
   */
  private static final BasicLTIContentDAO INSTANCE = new BasicLTIContentDAO(ContentDbMap.MAP);

  /**
   * Constructor.
   */
  private BasicLTIContentDAO(DbObjectMap map)
  {
    super(map);
  }

  /**
   * Determine if this content links to a grading-enabled placement and has a grade column.
   * 
   * @param contentId
   * @return
   */
  public boolean isGradablePlacementLink(Id contentId)
  {
    // Counts only content whose grade column is not deleted and whose placement allows grading, so
    // a link with a deleted grade column reports false.
    int count = JdbcQueryHelper.get("select count(1) from content_handlers ch join course_contents cc on cc.cnthndlr_handle = ch.handle join gradebook_main gm on gm.course_contents_pk1 = cc.pk1 and gm.deleted_ind='N' join blti_placement bp on bp.pk1 = ch.blti_placement_pk1 where cc.pk1 = ? and bp.allow_grading_ind = 'Y'")
        .setId(1, contentId).getFirstInt(0);

    // A zero count, including an unknown content ID, yields false rather than an exception.
    return count > 0;
  }

  /**
   * List all LTI links for a given course ID.
   * 
   * @param courseId
   * @return
   */
  public List<BasicLTIContent> loadHeavyByCourseId(Id courseId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "blti/blti/blti_link.loadHeavyByCourseId", getDAOSupport().getMap());

    // map everything
    query.addMap(BasicLTIDomainConfigDAO.getInstance().getMap());
    query.addMap(BasicLTILinkCredentialDAO.getInstance().getMap());
    // The parent content map is filtered to id, Title, ContentHandler and Folder, so only those
    // fields are populated on the parent set below.
    query.addMap(new FilteredDbObjectMap(ContentDbMap.MAP, new String[] { "id", "Title", "ContentHandler", "Folder" }));

    // set value
    query.setValue("courseId", courseId);

    // set row transformer
    query.setRowTransformer(new RowTransformer()
    {
      @Override
      public Object transformRow(List<Object> objects)
      {
        // extract the objects
        BasicLTIContent bltiContent = (BasicLTIContent) objects.get(0);
        // Positions follow the order the maps were added: link first, then domain config,
        // credential and parent content. Reordering the addMap calls breaks these casts.
        BasicLTIDomainConfig domainConfig = (BasicLTIDomainConfig) objects.get(1);
        BasicLTILinkCredential linkCred = (BasicLTILinkCredential) objects.get(2);
        Content parent = (Content) objects.get(3);

        // set domain config
        bltiContent.setDomainConfig(domainConfig);

        // set credentials
        bltiContent.setLinkCredentials(linkCred);

        // set parent
        bltiContent.setParentContent(parent);

        // return the result
        return bltiContent;
      }
    });

    // execute and return
    return getDAOSupport().loadList(query);
  }

  /**
   * List all links for a given course ID based on domain name (the launch host name). Domain name needs to be lowercase
   * and trimmed.
   * 
   * @param courseId
   * @param domain
   * @return
   */
  public List<BasicLTIContent> loadByCourseIdAndDomain(Id courseId, String domain)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "blti/blti/blti_link.loadByCourseIdAndDomain", getDAOSupport().getMap());

    query.setValue("courseId", courseId);
    // Trimming and lowercasing here means callers may pass the host in any case or with
    // surrounding spaces.
    query.setValue("domain", new StringWrapper(domain.trim().toLowerCase(), false));

    return getDAOSupport().loadList(query);
  }

  /**
   * Counts the links for a given course ID based on domain name (the launch host name). Domain name needs to be
   * lowercase and trimmed.
   * 
   * @param courseId
   * @param domain
   * @return
   */
  public int loadCountByCourseIdAndDomain(Id courseId, String domain)
  {
    // No object map is passed because the result is a single count column, read by the handler
    // below.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "blti/blti/blti_link.loadCountByCourseIdAndDomain");

    query.setValue("courseId", courseId);
    query.setValue("domain", new StringWrapper(domain.trim().toLowerCase(), false));

    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
      {
        // get the count
        List<Object> result = new ArrayList<>();

        // When no row comes back the count is reported as 0, so the getResult cast below never
        // sees an empty list.
        if (rst.next())
        {
          result.add(Integer.valueOf(rst.getInt("resultCount")));
        }
        else
        {
          result.add(Integer.valueOf(0));
        }

        return result;
      }
    });

    // execute
    getDAOSupport().execute(query);

    // return the count
    return (Integer) query.getResult();
  }
}
