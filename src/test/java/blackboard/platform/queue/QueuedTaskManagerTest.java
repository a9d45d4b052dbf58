package blackboard.platform.queue;

import static org.junit.Assert.assertEquals;

import blackboard.platform.TestProgram;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;

import org.junit.Test;

public class QueuedTaskManagerTest
{
  @Test
  public void queuedTaskRunsOnAWorkerAndItsStatusIsSaved() throws Exception
  {
    TestProgram.start();
    QueueTask task = new QueueTask();
    task.setTitle("services test");
    // a type no operation is registered for runs as NullQueuedOperation, which ends with errors
    task.setType("services.test.unknown");
    QueuedTaskManagerFactory.getInstance().addTask(task);
    QueueTask.Status status = QueueTask.Status.WAITING;
    for (int i = 0; i < 120 && status != QueueTask.Status.COMPLETE_ERRORS; i++)
    {
      Thread.sleep(500L);
      status = QueueTaskDbLoader.Default.getInstance().loadById(task.getId()).getStatus();
    }
    assertEquals(QueueTask.Status.COMPLETE_ERRORS, status);
  }
}
