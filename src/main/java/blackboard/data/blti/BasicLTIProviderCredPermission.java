/*
 * Maps one row of blti_provider_cred_perm, pairing a permission string with the id of the provider
 * credential it belongs to. The credential id column is declared as a reference to
 * BasicLTIProviderCredential, so each row points at exactly one credential. The class itself only
 * stores the permission and the credential id through its setters and returns the permission.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One encoded callback permission granted to a provider credential.
 */
@Table("blti_provider_cred_perm")
public class BasicLTIProviderCredPermission extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BasicLTIProviderCredPermission.class);

  @Column("blti_provider_credential_pk1")
  @RefersTo(BasicLTIProviderCredential.class)
  private Id _providerCredId;

  @Column("permission")
  private String _permission;

  public void setProviderCredIdId(Id providerCredId)
  {
    _providerCredId = providerCredId;
  }

  public String getPermission()
  {
    return _permission;
  }

  public void setPermission(String permission)
  {
    _permission = permission;
  }
}
