package blackboard.platform.security;

/**
 * A domain together with the number of its administrators (column function count_domain_admins).
 */
public class DomainStatistics extends Domain
{
  private static final long serialVersionUID = 1L;

  public DomainStatistics()
  {
    // Zero until the query fills in the admin count.
    _bbAttributes.setInteger("adminCount", 0);
  }

  public int getAdminCount()
  {
    return _bbAttributes.getSafeInteger("adminCount");
  }
}
