package blackboard.platform.listmanager.service;

import blackboard.persist.Id;
import blackboard.platform.listmanager.EMailMLMember;

import java.sql.Connection;
import java.util.List;

/**
 * Member manager of e-mail lists: the members are addresses.
 */
public interface EMailMLMemberManager extends MaterializedListMemberManager
{
  List<EMailMLMember> loadByMLId(Id mLId, Connection conn);

  /**
   * Creates members of list mLId from plain address strings.
   */
  void createMembers(Id mLId, List<String> eMailAddresses, Connection con);
}
