/*
 * Reads and writes the e-mail addresses that make up a materialized list, delegating the database
 * work to the default EMailMLMember loader and persister instances. Creation writes one row per
 * supplied address. loadByMLId returns the stored rows as they are, and getMembers turns them into
 * list members with repeated addresses dropped. Checked persistence and validation errors become
 * ListManagementException, while getMembers declares PersistenceException instead.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.EMailMLMember;
import blackboard.platform.listmanager.MaterializedListMember;
import blackboard.platform.listmanager.service.EMailMLMemberDbLoader;
import blackboard.platform.listmanager.service.EMailMLMemberDbPersister;
import blackboard.platform.listmanager.service.EMailMLMemberManager;
import blackboard.platform.listmanager.service.ListManagementException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manager class for E-Mail ML Members
 */
public class EMailMLMemberManagerImpl implements EMailMLMemberManager
{
  
  @Override
  public List<EMailMLMember> loadByMLId(Id mLId, Connection conn) {
    
    try {
      EMailMLMemberDbLoader ldr = EMailMLMemberDbLoader.Default.getInstance();
      return ldr.loadByMLId(mLId, conn);
    } catch (PersistenceException e) {
      throw new ListManagementException("Error loading E-Mail ML Members", e);
    }
  }

  @Override
  public void createMembers(Id mLId, List<String> eMailAddresses, Connection con)
  {
    try
    {
      EMailMLMemberDbPersister persister = EMailMLMemberDbPersister.Default.getInstance();
      
      // Members are persisted one at a time on the given connection. A failure partway through
      // stops the loop, and rows already persisted are not removed here. Duplicate addresses in
      // the input are each written.
      for(String eMailAddress : eMailAddresses)
      {
        EMailMLMember member = new EMailMLMember();
        member.setEmail(eMailAddress);
        member.setMLId(mLId);
        
        persister.persist(member, con);
      }
    }
    catch(PersistenceException | ValidationException e)
    {
      throw new ListManagementException("Error persisting E-Mail ML Members", e);
    }
  }

  @Override
  public List<MaterializedListMember> getMembers(Id matListId,
      DeployableInstrument.DuplicationTolerance scrubbingLevel, DeployableInstrument.DeploymentOptions[] deploymentOptions)
  throws PersistenceException
  {
    EMailMLMemberDbLoader loader = EMailMLMemberDbLoader.Default.getInstance();
    List<EMailMLMember> allMembers = loader.loadByMLId(matListId, null);
    
    List<MaterializedListMember> result = new ArrayList<MaterializedListMember>();
    Set<String> emailAddresses = new HashSet<String>();
    for(EMailMLMember member : allMembers)
    {
      // Keeps the first member seen for each address, in load order; rows a, b, a yield members a
      // and b. The comparison is exact string equality, so addresses that differ only in case are
      // both kept.
      if(emailAddresses.contains(member.getEmail()))
      {
        continue;
      }
      emailAddresses.add(member.getEmail());
      result.add(member);
    }
    return result;
  }
  
}
