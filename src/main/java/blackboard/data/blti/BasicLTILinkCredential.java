/*
 * Maps one row of the blti_link_credential table to an authentication key and secret that belong
 * to a single course content item. The content id column is declared as a reference to a Content
 * row. The class sets that id and returns the key and secret; reading and writing the row is left
 * to the mapping annotations on the fields.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Key and secret of one LTI link (content item) whose domain uses per-link credentials.
 */
@Table("blti_link_credential")
public class BasicLTILinkCredential extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BasicLTILinkCredential.class);

  @Column("course_contents_pk1")
  @RefersTo(Content.class)
  private Id _contentId;

  @Column("auth_key")
  private String _key;

  @Column("auth_secret")
  private String _secret;

  public void setContentId(Id contentId)
  {
    _contentId = contentId;
  }

  public String getKey()
  {
    return _key;
  }

  public String getSecret()
  {
    return _secret;
  }
}
