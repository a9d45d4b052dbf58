/*
 * Runs the registered recycle handlers for one course in the order they were added and collects
 * the failures. addComponent turns each Component, plus its arguments, into a handler through the
 * factory. execute runs every handler, logs its start and finish, and keeps going after a failure,
 * so one broken area does not stop the others.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.platform.course.recycle.RecycleError;
import blackboard.platform.course.recycle.Recycler;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

public class RecyclerImpl implements Recycler {
  private final Course _course;
  /**
   * Handlers run in insertion order; adding the same component twice adds and runs two handlers.
   */
  private final List<RecycleHandler> _handlers;
  
  public RecyclerImpl(Course course) {
    _handlers = new ArrayList<>();
    _course = course;
  }

  @Override
  public void addComponent(Recycler.Component component, Object... args) {
    _handlers.add(RecycleHandlerFactory.newInstance(component, _course, args));
  }
  
  @Override
  public List<RecycleError> execute() {
    List<RecycleError> errors = new ArrayList<>();
    LogService logService = LogServiceFactory.getInstance();
    // Resolved once before the loop and used for every failure that is not a RecycleException.
    String genericErrorMessage = BundleManagerFactory.getInstance().getBundle("course").getString("recycler.unknown_error");
    String courseId = _course.getId().getExternalString();
    
    logService.logInfo("Started recycle operation for course " + courseId);

    for (RecycleHandler handler : _handlers) {
      String name = handler.getName();
      
      logService.logInfo("Started " + name);
      try {
        // Each handler is isolated: any Throwable it throws is recorded and the loop moves on to
        // the next.
        handler.execute();
      } catch (RecycleException e) {
        logService.logError("Error in " + name, e);
        // A RecycleException carries its own localized message, which is shown as is.
        errors.add(new RecycleErrorImpl(e.getLocalizedMessage(), e));
      } catch (Throwable t) {
        logService.logError("Error in " + name, t); 
        errors.add(new RecycleErrorImpl(genericErrorMessage, t));
        // Runs after the error is logged and recorded, so the failure is already captured whatever
        // this check does.
        ExceptionUtil.checkForThreadDeath(t);
      }
      logService.logInfo("Finished " + name);
    }
    
    logService.logInfo("Finished recycle operation for course " + courseId);
    
    // Empty when every handler finished normally.
    return errors;
  }
}
