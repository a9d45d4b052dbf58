package blackboard.platform.listmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;
import blackboard.platform.listmanager.service.ListDefinitionManager;
import blackboard.platform.listmanager.service.ListDefinitionManagerFactory;
import blackboard.platform.listmanager.service.impl.ListDefRecord;

import java.util.Arrays;

import org.junit.Test;

public class ListDefinitionManagerTest
{
  @Test
  public void emailListIsMaterialisedIntoItsMembers() throws Exception
  {
    TestProgram.start();
    ListDefRecord rec = new ListDefRecord();
    rec.setName("services test list");
    rec.setType(ListDefRecord.ListType.EMAIL);
    rec.setTypeKey(EMailList.EMAIL_TYPE_KEY);
    EMailList list = new EMailList(rec);
    ListDefinitionManagerFactory.getInstance().persistEmailList(list, null, null, null);

    MaterializedList version = list.materialize("v1", "first", Arrays.asList("a@example.com", "b@example.com", "a@example.com"), null);
    // duplicate addresses are listed once
    assertEquals(2, version.getMemberList(null).size());
    assertEquals(list.getId(), ListDefinitionManagerFactory.getInstance().loadById(list.getId(), null).getId());
    // the number of recipients the list's latest version reaches
    assertEquals(Integer.valueOf(2), ListDefinitionManagerFactory.getInstance()
        .getNumberOfRecipients(Arrays.asList(list.getId()), null, null).get(0).getMemberCount());
  }

  @Test
  public void advancedListKeepsItsCriteriaAndIsMaterialisedIntoAVersion() throws Exception
  {
    TestProgram.start();
    ListDefinitionManager mgr = ListDefinitionManagerFactory.getInstance();
    ListDefRecord rec = new ListDefRecord();
    rec.setName("services advanced list");
    rec.setType(ListDefRecord.ListType.ADVANCED);
    rec.setTypeKey("services.test.members");
    AdvancedListDefinition list = new AdvancedListDefinition(rec);
    mgr.persistAdvancedList(list, null, null, false, null);
    ListCriterion criterion = new ListCriterion();
    criterion.setListDefinitionId(list.getId());
    criterion.setEntityType("user");
    criterion.setAttributeName("institution_role");
    mgr.persistCriterion(criterion, new String[] { "STUDENT", " FACULTY ", "" }, null);

    AdvancedListDefinition loaded = (AdvancedListDefinition) mgr.loadById(list.getId(), null);
    // never materialized yet, and its criteria select somebody
    assertNull(loaded.getCurrentMaterializedList().getId());
    assertTrue(loaded.canStartDeployment());
    assertEquals(Arrays.asList("STUDENT", "FACULTY"), loaded.getListCriteria(null).get(0).getValues());

    MaterializedList version = loaded.materialize("v1", null, null);
    assertEquals(version.getId(), mgr.loadById(list.getId(), null).getCurrentMaterializedList().getId());
  }
}
