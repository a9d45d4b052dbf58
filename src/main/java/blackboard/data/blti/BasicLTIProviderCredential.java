package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Key and secret that a tool provider on a domain uses to call back, saved at launch.
 */
@Table("blti_provider_credential")
public class BasicLTIProviderCredential extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BasicLTIProviderCredential.class);

  @Column("auth_key")
  private String _authKey;

  @Column("auth_secret")
  private String _secret;

  /**
   * Key and domain are write-only in this class. The secret is the only field read back through
   * it.
   */
  @Column("domain")
  private String _domain;

  public void setKey(String authKey)
  {
    _authKey = authKey;
  }

  public String getSecret()
  {
    return _secret;
  }

  public void setSecret(String secret)
  {
    _secret = secret;
  }

  public void setDomain(String domain)
  {
    _domain = domain;
  }
}
