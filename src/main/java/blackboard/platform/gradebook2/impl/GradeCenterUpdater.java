package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.NamedThreadFactory;
import blackboard.util.singleton.SingletonManager;
import blackboard.util.singleton.SingletonOperation;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Brings the Grade Center data of a course up to the latest upgrade version, running the upgrade operations in the background.
 */
public final class GradeCenterUpdater
{
  /**
   * This is a list of all upgrade operations which must be called to fix gradebook data. Start always with 1, and increase by one each time. Must be in order.
   */
  public enum GradeCenterUpdateVersion
  {
    USE_ONLY_GRADED_FOR_GRADING
    {
      @Override
      public int getUpgradeVersion()
      {
        return 1;
      }

      @Override
      public SingletonOperation getSingletonOperation(Id courseId)
      {
        return new UseOnlyGradedForGradingUpgradeOperation(courseId, getUpgradeVersion());
      }
    },
    FAKE_ATTEMPT_HACK_REMOVAL
    {
      @Override
      public int getUpgradeVersion()
      {
        return 2;
      }

      @Override
      public SingletonOperation getSingletonOperation(Id courseId)
      {
        return new RemoveFakeAttemptOperation(courseId, getUpgradeVersion());
      }
    };

    public abstract int getUpgradeVersion();

    public abstract SingletonOperation getSingletonOperation(Id courseId);

    /**
     * Executes an upgrade
     */
    public void upgrade(Id courseId)
    {
      try
      {
        // Failures are logged and swallowed, so callers such as the background updater count a
        // course as upgraded even when this fails.
        SingletonManager.execute(getSingletonOperation(courseId));
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError(
          "Failed while executing Grade Center Upgrade " + getUpgradeVersion() + " on course " + courseId.toExternalString(), th);
      }
    }
  }

  private static GradeCenterUpdater INSTANCE = new GradeCenterUpdater();
  private static ExecutorService EXECUTOR;
  private Map<Id, Integer> _versionPerCourse = new HashMap<Id, Integer>();
  private Map<Id, Long> _lastUpgradePerCourse = new HashMap<Id, Long>();

  public static final GradeCenterUpdater get()
  {
    return INSTANCE;
  }

  private GradeCenterUpdater()
  {
  }

  /**
   * Checks if the grade center is up to date, and if not, start the upgrade process
   */
  public boolean checkAndStartUpdate()
  {
    Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    if (Id.isValid(courseId))
    {
      return checkAndStartUpdate(courseId);
    }
    else
    {
      return false;
    }
  }

  /**
   * Checks if the grade center is up to date, and if not, start the upgrade process.
   * An upgrade is started at most once every 30s per course.
   */
  public boolean checkAndStartUpdate(final Id courseId)
  {
    if (!isUpToDate(courseId))
    {
      if (isEnoughTimeBetweenUpgrade(courseId))
      {
        getExecutor().submit(new Runnable()
        {
          public void run()
          {
            GradeCenterUpdateVersion[] gradeOperations = GradeCenterUpdateVersion.values();
            // Read without holding the lock; the loop compares against this single snapshot.
            Integer currentVersion = _versionPerCourse.get(courseId);
            for (GradeCenterUpdateVersion gradeOperation : gradeOperations)
            {
              Integer operatorVersion = gradeOperation.getUpgradeVersion();
              // Runs every operation whose version is above the cached one, in enum order, so
              // constants must stay sorted by version.
              if (currentVersion < operatorVersion)
              {
                gradeOperation.upgrade(courseId);
                synchronized (GradeCenterUpdater.this)
                {
                  // The cache entry is dropped so the next check reloads the version from the
                  // settings.
                  _versionPerCourse.remove(courseId);
                }
              }
            }
          }
        });
      }

      // False means an upgrade is pending or running, even when it was not started because of the
      // 30s limit.
      return false;
    }
    return true;
  }

  /**
   * Checks if there has been more than 30s between each grade center upgrade to a course
   */
  private synchronized boolean isEnoughTimeBetweenUpgrade(Id courseId)
  {
    Long lastUpgradeTime = _lastUpgradePerCourse.get(courseId);
    long now = Calendar.getInstance().getTimeInMillis();
    //If 30s or less, do nothing
    if (null != lastUpgradeTime && (now - lastUpgradeTime) <= 30 * 1000)
      return false;

    // The time is recorded when an upgrade is started, not when it finishes.
    _lastUpgradePerCourse.put(courseId, now);
    return true;
  }

  /**
   * checks if the grade center is up to date
   */
  public boolean isUpToDate(Id courseId)
  {
    int currentVersion = getCurrentVersion(courseId);
    // Up to date means exactly the highest version; this must be updated when a new version is
    // added.
    return currentVersion == GradeCenterUpdateVersion.FAKE_ATTEMPT_HACK_REMOVAL.getUpgradeVersion();
  }

  private int getCurrentVersion(Id courseId)
  {
    Integer currentVersion = _versionPerCourse.get(courseId);
    if (null == currentVersion)
    {
      currentVersion = GradebookSettingsDAO.get().getUpgradeVersion(courseId);
      synchronized (this)
      {
        _versionPerCourse.put(courseId, currentVersion);
      }
    }
    return currentVersion;
  }
  
  private static ExecutorService getExecutor()
  {
    // Created lazily without synchronization.
    if (null == EXECUTOR)
    {
      EXECUTOR = Executors.newCachedThreadPool(new NamedThreadFactory("UpgradeGradeCenterData"));
    }
    return EXECUTOR;
  }

}
