package blackboard.data.course;

public abstract class RandomEnrollmentOption
{
  /**
   * How to handle users that are left over after the groups are filled.
   */
  public static enum ReminderOption {
    /**
     * Evenly distribute any left over users to all the groups made.
     */
    DISTRIBUTE,
    /**
     * Put any left over users into their own group.
     */
    EXTRA_GROUP,
    /**
     * Do nothing with the left over users.
     */
    MANUAL
  }

  /**
   * Returns a Randomization method that will use a fixed number of groups when assigning users to groups.
   * @param numberOfGroups fixed number of groups
   * @return a RandomEnrollmentOption
   */
  public static RandomEnrollmentOption getByNumberOfGroupsRandomization(int numberOfGroups)
  {
    return new ByGroupRandomization(numberOfGroups);
  }

  /**
   * Returns a Randomization method that will use a fixed number of users per group when assigning users to groups.
   * Will determine the total number of groups to make based on the total number of users.
   *
   * @param maxUsersNum fixed number of users per group
   * @return a RandomEnrollmentOption
   */
  public static RandomEnrollmentOption getByMembersPerGroupRandomization(int maxUsersNum)
  {
    return new ByMemberRandomization(maxUsersNum);
  }

  /**
   * Public and never set by the constructors, so it stays null until assigned.
   */
  public ReminderOption reminderOption;

  /**
   * Given the total number of users, this will return the number of groups needed for this randomization to work.
   */
  abstract public int getNumOfGroupsToCreate(int totalNumOfUsers);

  /**
   * Given the total number of users, this will return the number of members per group.
   *
   * Calculates this as totalNumOfUsers / getNumOfGroupsToCreate(totalNumOfUsers)
   */
  public int getNumOfMembersPerGroup(int totalNumOfUsers)
  {
    int numOfGroups = getNumOfGroupsToCreate(totalNumOfUsers);
    // Guards the division; with 0 groups or 0 users the result is 0 rather than an exception.
    if(numOfGroups == 0 || totalNumOfUsers == 0)
    {
      return 0;
    }
    else
    {
      // Integer division drops the remainder, e.g. 23 users over 5 groups gives 4 each with 3 left
      // over for the ReminderOption to handle.
      return totalNumOfUsers/numOfGroups;
    }
  }


  public ReminderOption getReminderOption() {
      return reminderOption;
  }


  public void setReminderOption(ReminderOption reminderOption) {
      this.reminderOption = reminderOption;
  }


  /*
  Randomization methods
   */
  static class ByGroupRandomization extends RandomEnrollmentOption
  {
    private final int numberOfGroups;

    ByGroupRandomization(int numberOfGroups)
    {
      // Only the upper bound of 500 is enforced; zero or negative counts are accepted.
      if (numberOfGroups > 500)
      {
        throw new IllegalArgumentException("Maximum number of groups that can "
            + "initially be created for a set is 500");
      }
      else
      {
        this.numberOfGroups = numberOfGroups;
      }
    }

    @Override
    public int getNumOfGroupsToCreate(int numOfMembers)
    {
      return numberOfGroups;
    }
  }

  static class ByMemberRandomization extends RandomEnrollmentOption
  {
    private final int membersPerGroup;

    public ByMemberRandomization(int membersPerGroup)
    {

      this.membersPerGroup = membersPerGroup;
    }

    /**
     * Returns the fixed size regardless of the user count, bypassing the base-class division.
     */
    @Override
    public int getNumOfMembersPerGroup(int numOfMembers)
    {
      return membersPerGroup;
    }

    @Override
    public int getNumOfGroupsToCreate(int totalNumOfUsers)
    {
      // A size of 0 yields no groups instead of dividing by zero.
      if(membersPerGroup == 0)
      {
        return 0;
      }
      else
      {
        // Rounds down, e.g. 23 users at 5 per group gives 4 groups with 3 users left over.
        return totalNumOfUsers/membersPerGroup;
      }
    }
  }
}
