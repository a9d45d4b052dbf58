package blackboard.platform.servlet;

import java.lang.reflect.Method;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This class serves as a pure-java way to clean up Springframework's introspector cache
 * when the application is redeployed. Failing to do this may result in the creation of
 * {@code ClassLoader -> BeanInfo} maps that prevent an old application from being
 * garbage collected when it's redeployed.
 * <p>
 * It does not fail if the Spring class is not present.
 */
public class BbIntrospectorCleanupListener implements ServletContextListener
{
  private static final String SPRING_CLASS = "org.springframework.web.util.IntrospectorCleanupListener";

  @Override
  public void contextInitialized(ServletContextEvent event)
  {
    invoke("contextInitialized", event);
  }

  @Override
  public void contextDestroyed(ServletContextEvent event)
  {
    invoke("contextDestroyed", event);
  }

  private void invoke(String methodName, ServletContextEvent event)
  {
    try
    {
      // Loaded through the context class loader so the webapp's own Spring copy is the one
      // cleaned.
      Class<?> clazz = Class.forName(SPRING_CLASS, true, Thread.currentThread().getContextClassLoader());
      // A fresh instance per event is enough because the listener methods take their state from
      // the event.
      Object instance = clazz.newInstance();

      Method method = clazz.getMethod(methodName, ServletContextEvent.class);
      // Any failure, including the class being absent, is swallowed so deployment goes on without
      // Spring.
      method.invoke(instance, event); // If Spring is present this should happen and if not we'll throw an exception
    }
    catch (Exception e)
    {
      // Spring classes not provided in classloader
    }
  }
}
