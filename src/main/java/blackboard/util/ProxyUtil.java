package blackboard.util;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.ProxyHost;

/**
 * Utility class for finding the discovering configured proxy server.
 */
public class ProxyUtil
{
  private static ProxyServerBean PROXY = null;

  /*
   * Java system properties used for HTTP/HTTPS
   */
  public static final String HTTP_HOST_PROPERTY = "http.proxyHost";
  public static final String HTTP_PORT_PROPERTY = "http.proxyPort";
  public static final String HTTPS_HOST_PROPERTY = "https.proxyHost";
  public static final String HTTPS_PORT_PROPERTY = "https.proxyPort";

  static final String[] PROXY_PROPERTIES = { HTTP_HOST_PROPERTY,
      HTTP_PORT_PROPERTY, HTTPS_HOST_PROPERTY, HTTPS_PORT_PROPERTY };

  /**
   * Bean to hold proxy server configuration.
   * 
   */
  static final class ProxyServerBean
  {
    boolean enabled = false;

    String server;

    int port = -1;

    private ProxyServerBean()
    {
      this(ConfigurationServiceFactory.getInstance().getBbProperty(
          "bbconfig.appserver.outboundproxy.url"));
    }

    ProxyServerBean(String proxyUrl)
    {
      this.server = proxyUrl;
      this.enabled = StringUtil.notEmpty(server);

      if (this.enabled)
      {
        server = server.trim();

        int index = server.indexOf(":");

        if (index != -1)
        {
          String protocol = server.substring(0, index);

          if (protocol.equalsIgnoreCase("http")
              || protocol.equalsIgnoreCase("https"))
          {
            server = server.substring(index + 3);
          }
        }

        String strPort = "";
        // Use the last colon to split off the port, so "proxy:8080" gives server "proxy" and port
        // 8080.
        index = server.lastIndexOf(":");

        if (index != -1)
        {
          strPort = server.substring(index + 1);
          server = server.substring(0, index);
        }

        // If there is no colon, strPort stays "" and parsing fails. The port then stays -1 and the
        // proxy remains enabled.
        try
        {
          port = Integer.parseInt(strPort);
        }
        catch (NumberFormatException e)
        {
          LogServiceFactory.getInstance().logWarning(
              "Invalid port number specified for proxy server: " + server);
        }
      }
    }

  }

  static ProxyServerBean getProxyServerBean()
  {
    // The configuration is read only on first use. Later changes are not seen unless
    // forceSetProxyServerBean replaces the bean.
    if (null == PROXY)
    {
      PROXY = new ProxyServerBean();
    }

    return PROXY;
  }

  /**
   * Force set the bean.
   * 
   * @param proxy
   */
  static void forceSetProxyServerBean(ProxyServerBean proxy)
  {
    PROXY = proxy;
  }

  /**
   * Set system properties to configure proxy server to use for HTTP/HTTPS. For
   * activities that reuse an HTTPClient across multiple requests, use
   * {@link #setProxyServer(HttpClient)}. Because this modifies global system
   * properties using this method will override proxy configuration used by
   * other threads.
   */
  public static void setProxyServer()
  {
    setProxyServer(getProxyServerBean());
  }

  public static Map<String, String> getProxyProperties()
  {
    // Keys are the four proxy properties, with their current system values or "" where unset. When
    // the proxy is disabled, the result is empty even if those properties are set.
    return getProxyServerBean().enabled ? Maps.toMap(Lists
        .newArrayList(PROXY_PROPERTIES), new Function<String, String>()
    {
      @Override
      public String apply(String property)
      {
        return System.getProperty(property, "");
      }
    }) : Collections.<String, String> emptyMap();
  }

  static void setProxyServer(ProxyServerBean proxy)
  {
    // A disabled bean leaves existing system properties as they are; it does not clear them.
    if (proxy.enabled)
    {
      System.setProperty(HTTP_HOST_PROPERTY, proxy.server);
      // The same host and port are used for both HTTP and HTTPS. Without a valid port the port
      // properties are cleared so the JVM default port for each protocol applies.
      System.setProperty(HTTPS_HOST_PROPERTY, proxy.server);
      if (proxy.port != -1)
      {
        System.setProperty(HTTP_PORT_PROPERTY, String.valueOf(proxy.port));
        System.setProperty(HTTPS_PORT_PROPERTY, String.valueOf(proxy.port));
      }
      else
      {
        System.clearProperty(HTTP_PORT_PROPERTY);
        System.clearProperty(HTTPS_PORT_PROPERTY);
      }
    }
  }

  /**
   * Config a new HTTPClient instance for proxy servers.
   * 
   * @param client
   */
  public static void setProxyServer(HttpClient client)
  {
    final ProxyServerBean proxy = getProxyServerBean();

    if (proxy.enabled)
    {
      // The port may be -1 when the configured URL had no valid port.
      final ProxyHost host = new ProxyHost(proxy.server, proxy.port);
      client.getHostConfiguration().setProxyHost(host);
    }
  }

}
