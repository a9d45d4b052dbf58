/*
 * Batches last-access updates for course memberships. Callers register membership ids, and the set
 * removes duplicates. Each run of execute takes a snapshot of the set, empties it, and persists
 * the whole batch with a single timestamp. init must run before registering or executing, because
 * it creates both the log and the set.
 */
package blackboard.platform.course;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SerialSingletonTimerTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Timer task that collects registered course memberships and persists their last access time in a batch.
 *
 */
public class CourseMembershipLastActivityTask extends SerialSingletonTimerTask {

  public static final String TASK_KEY = "bb.course.membership.activity";

  private static final String LOCK_ID = "bb.course.membership.last.activity.task";

  private static final long BUSY_WAIT_PERIOD = 5000;

  protected Log _log = null;

  /**
   * Shared between the threads that register ids and the timer run; every change to it is made
   * while holding the set's own monitor.
   */
  private Set<Id> _membershipsToUpdate = null;

  public CourseMembershipLastActivityTask() {
    this(LOCK_ID);
  }

  /**
   * Package-private so a lock id other than LOCK_ID can be supplied.
   */
  CourseMembershipLastActivityTask(String lockId) {
    super(lockId);
  }

  @Override
  public void init(TaskDescriptor td) {
    super.init(td);
    _log = LogServiceFactory.getInstance().getDefaultLog();
    _membershipsToUpdate = new HashSet<Id>();

  }

  @Override
  public synchronized void execute() throws Exception {
    _log.logInfo("CourseMembershipLastActivityTask started.");
    _log.logDebug("CourseMembershipLastActivityTask: " + _membershipsToUpdate.size() + " items to udpate.");
    // An empty set skips the persistence call, so nothing is written.
    if (!_membershipsToUpdate.isEmpty()) {
      Collection<Id> memberships = null;
      synchronized (_membershipsToUpdate) {
        // Copying and then clearing under the lock sends ids registered after the snapshot to the
        // next run. The database write happens outside the lock, so registering threads are not
        // blocked while it runs.
        memberships = new ArrayList<Id>(_membershipsToUpdate);
        _membershipsToUpdate.clear();
      }
      // The batch records the time of the run, not the time each access was registered.
      Calendar currTime = Calendar.getInstance();
      CourseMembershipDbPersister.Default.getInstance().persistLastAccessBatch(memberships, currTime);
    }
    _log.logInfo("CourseMembershipLastActivityTask finished.");
  }

  public void registerMemebershipToUpdate(Id membershipId) throws IllegalArgumentException {
    // Rejects invalid ids and ids of any data type other than CourseMembership before they reach
    // the set.
    if (!Id.isValid(membershipId) || !membershipId.getDataType().equals(CourseMembership.DATA_TYPE)) {
      throw new IllegalArgumentException("Not valid course membership id.");
    }
    synchronized (_membershipsToUpdate) {
      _membershipsToUpdate.add(membershipId);
    }
  }

  @Override
  public String getOperationName() {
    return TASK_KEY;
  }

  @Override
  public long getBusyWaitInterval() {
    return BUSY_WAIT_PERIOD;
  }
}
