package blackboard.platform.adminpanel.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.adminpanel.AdminPanelCommunication;
import blackboard.platform.adminpanel.AdminPanelCommunicationDef;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.Calendar;
import java.util.List;

public class AdminPanelCommunicationDAO
  extends SimpleDAO<AdminPanelCommunication>
{
  /**
   * Shared singleton factory, so all callers use one DAO instance.
   */
  public static IFactory<AdminPanelCommunicationDAO> Factory = SingletonFactory.getFactory(AdminPanelCommunicationDAO.class);

  /**
   * Constructor passes persistable object and dbMap
   */
  public AdminPanelCommunicationDAO()
  {
    super(AdminPanelCommunication.class, AdminPanelCommunication.class.getName());
  }

  /**
   * Retrieves a list of all the currently displayed communications.
   *
   * @return
   *   AdminPanelCommunication which are currently being displayed
   */
  @Override
  public List<AdminPanelCommunication> loadAll()
  {
    final SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    final Criteria crit = query.getCriteria();
    final CriterionBuilder builder = crit.createBuilder();
    // Both bounds are strict and each uses its own clock reading, so a communication starting or
    // ending at exactly now is excluded.
    crit.add(builder.lessThan(AdminPanelCommunicationDef.START_DATE, Calendar.getInstance()));
    // Together with the start bound this keeps only rows whose window contains the current time.
    crit.add(builder.greaterThan(AdminPanelCommunicationDef.END_DATE, Calendar.getInstance()));
    return getDAOSupport().loadList(query);
  }

  /**
   * Deletes all the communications which are not to be displayed
   */
  public void deleteOldCommunications()
    throws PersistenceRuntimeException
  {
    final DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    final Criteria crit = query.getCriteria();
    final CriterionBuilder builder = crit.createBuilder();
    // Deletes only rows whose end has passed; rows not yet started are kept even though loadAll
    // does not return them.
    crit.add(builder.lessThan(AdminPanelCommunicationDef.END_DATE, Calendar.getInstance()));

    getDAOSupport().delete(query);
  }

  /**
   * Creates a new Admin Panel communication given the communication data,
   * start date and end date
   *
   * @param data
   * @param startDateTime
   * @param endDateTime
   * @return
   *   AdminPanelCommunication object corresponding to the data provided
   */
  public AdminPanelCommunication create(String data, Calendar startDateTime, Calendar endDateTime)
  {
    final AdminPanelCommunication apCommunication = new AdminPanelCommunication();
    apCommunication.setCommunicationData(data);
    apCommunication.setStartDate(startDateTime);
    apCommunication.setEndDate(endDateTime);

    // Persists immediately, so the returned object carries its new id; the start and end dates are
    // stored without checking their order.
    super.persist(apCommunication);
    return apCommunication;
  }
}
