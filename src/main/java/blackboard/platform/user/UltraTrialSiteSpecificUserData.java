package blackboard.platform.user;

import blackboard.persist.Id;

/**
 * What a user told about the organization when registering on a trial site.
 */
public class UltraTrialSiteSpecificUserData
{
  /**
   * Kind of organization; stored in the user registry by its type string.
   */
  public enum OrganizationType
  {
    /**
     * The type strings are what the registry stores, so changing one orphans values already saved.
     */
    HigherEd("higher_ed"), K12("k12"), Corporate("corporate"), NonCorporate("non_corporate"),
    GovernmentDoD("government_dod"), GovernmentOther("government_other");

    private final String _type;

    private OrganizationType(String type)
    {
      _type = type;
    }

    public String getType()
    {
      return _type;
    }

    /**
     * @return the type stored under the given string; HigherEd for null or an unknown string
     */
    public static OrganizationType fromType(String type)
    {
      for (OrganizationType t : values())
      {
        // Comparing from the constant's side means a null type never throws.
        if (t._type.equals(type))
        {
          return t;
        }
      }
      // Unlike Term.TermDuration.fromValue, an unknown value falls back here rather than throwing.
      return HigherEd;
    }
  }

  /**
   * All fields are final, so the object cannot change after construction.
   */
  private final Id _userId;
  private final String _organizationName;
  private final String _organizationRole;
  private final OrganizationType _organizationType;
  private final boolean _sendInformationFromBlackboard;

  /**
   * No argument is checked. A null organizationType stays null and is not turned into HigherEd.
   */
  public UltraTrialSiteSpecificUserData(Id userId, String organizationName, String organizationRole,
                                        OrganizationType organizationType, boolean sendInformationFromBlackboard)
  {
    _userId = userId;
    _organizationName = organizationName;
    _organizationRole = organizationRole;
    _organizationType = organizationType;
    _sendInformationFromBlackboard = sendInformationFromBlackboard;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public String getOrganizationName()
  {
    return _organizationName;
  }

  public String getOrganizationRole()
  {
    return _organizationRole;
  }

  public OrganizationType getOrganizationType()
  {
    return _organizationType;
  }

  public boolean isSendInformationFromBlackboard()
  {
    return _sendInformationFromBlackboard;
  }
}
