/*
 * Maps a hierarchy node onto the mi_node table through column annotations and converts it to and
 * from the public Node bean. parseNode and parseNodeBean copy fields one by one between the two
 * shapes, but not symmetrically: the domain travels in neither direction, the created date only
 * from row to bean, and the modified date not at all. A round trip bean to row to bean therefore
 * drops the domain, the created date and the modified date.
 */
package blackboard.platform.institutionalhierarchy;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.security.Domain;

import java.util.Calendar;

/**
 * A row of mi_node: a hierarchy node with the domain that holds its associations.
 */
@Table("mi_node")
public class NodeInternal extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(NodeInternal.class);

  @Column(value = "parent_pk1", def = "parentId")
  @RefersTo(NodeInternal.class)
  private Id _parentId;

  @Column(value = "domain_pk1", def = "domainId")
  @RefersTo(Domain.class)
  private Id _domainId;

  @Column(value = "data_src_pk1", def = "dataSourceId")
  @RefersTo(BbDataSource.class)
  private Id _dataSourceId;

  @Column(value = "batch_uid", def = "batchUid", multiByte = true)
  private String _batchUid;

  @Column(value = "name", def = "name", multiByte = true)
  private String _name;

  @Column(value = "description", def = "description", multiByte = true)
  private String _description;

  @Column(value = "dtcreated", def = "createdDate")
  private Calendar _createdDate;

  /**
   * Has no column annotation, so it is never read or written with the row; it only carries a
   * parent name that callers or parseNode put there.
   */
  private String _parentName;

  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId;
  }

  public Id getDomainId()
  {
    return _domainId;
  }

  public void setDomainId(Id domainId)
  {
    _domainId = domainId;
  }

  public Id getDataSourceId()
  {
    return _dataSourceId;
  }

  public void setDataSourceId(Id dataSourceId)
  {
    _dataSourceId = dataSourceId;
  }

  public String getBatchUid()
  {
    return _batchUid;
  }

  public void setBatchUid(String batchUid)
  {
    _batchUid = batchUid;
  }

  /**
   * Returns the same value as getBatchUid, because the bean calls the batch uid its identifier.
   */
  public String getIdentifier()
  {
    return _batchUid;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public Calendar getCreatedDate()
  {
    return _createdDate;
  }

  public void setCreatedDate(Calendar createdDate)
  {
    _createdDate = createdDate;
  }

  public String getParentName()
  {
    return _parentName;
  }

  public void setParentName(String parentName)
  {
    _parentName = parentName;
  }

  /**
   * Builds the row from the public bean; the domain is not part of the bean.
   */
  public static NodeInternal parseNode(Node node)
  {
    NodeInternal n = new NodeInternal();
    // A bean whose id was set to null gets UNSET_ID, the value a new Node starts with, so the row
    // never holds a null id.
    n.setId(node.getNodeId() == null ? Id.UNSET_ID : node.getNodeId());
    n.setParentId(node.getParentId());
    n.setDataSourceId(node.getDataSourceId());
    // The bean's identifier becomes the batch_uid column; the domain id is left null here.
    n.setBatchUid(node.getIdentifier());
    n.setName(node.getName());
    n.setDescription(node.getDescription());
    n.setParentName(node.getParentName());
    return n;
  }

  public static Node parseNodeBean(NodeInternal n)
  {
    Node node = new Node();
    node.setNodeId(n.getId());
    node.setParentId(n.getParentId());
    node.setDataSourceId(n.getDataSourceId());
    node.setIdentifier(n.getBatchUid());
    node.setName(n.getName());
    node.setDescription(n.getDescription());
    node.setParentName(n.getParentName());
    // The created date comes from the row, while the bean's modified date stays null because the
    // row has no such column.
    node.setCreatedDate(n.getCreatedDate());
    return node;
  }
}
