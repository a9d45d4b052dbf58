/*
 * Loads web service POJO classes from jar files in the POJO directory, and turns the
 * AuthenticatedMethod annotations on a service class's public methods into OperationIdentifier
 * records.
 */
package blackboard.platform.ws;

import blackboard.platform.ws.anns.AuthenticatedMethod;
import blackboard.platform.ws.impl.WsServiceManagerImpl;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class StandaloneWebserviceUtil
{

    /**
     * Only files ending in .jar directly inside the directory are used; a missing directory gives
     * a loader with no URLs, whose parent is the system class loader.
     */
    public static ClassLoader getPojoLoader()
        throws MalformedURLException
    {
        List<URL> pojoUrls = new ArrayList<URL>();
        File pojoDir = WsServiceManagerImpl.getPojoDir();
        if (pojoDir.exists())
        {
            File pojoFiles[] = pojoDir.listFiles(new FileFilter()
            {

                @Override
                public boolean accept(File pathname)
                {
                    return pathname.getName().endsWith(".jar");
                }

            });
            for (File pojoFile : pojoFiles)
            {
                pojoUrls.add(pojoFile.toURI().toURL());
            }

        }
        return new URLClassLoader(pojoUrls.toArray(new URL[pojoUrls.size()]));
    }

    /**
     * getMethods includes inherited public methods; methods without the annotation are left out.
     */
    public static List<OperationIdentifier> getOperations(Class<?> wsClass)
    {
        List<OperationIdentifier> operations = new ArrayList<OperationIdentifier>();
        for (Method method : wsClass.getMethods())
        {
            OperationIdentifier operation = getOperation(method);
            if (null != operation)
                operations.add(operation);
        }

        return operations;
    }

    public static OperationIdentifier getOperation(Method opMethod)
    {
        AuthenticatedMethod annotation = opMethod.getAnnotation(AuthenticatedMethod.class);
        if (null == annotation)
            return null;
        OperationIdentifier op = new OperationIdentifier();
        op.name = opMethod.getName();
        // requiresAuthentication is copied from the annotation's checkEntitlement value.
        op.requiresAuthentication = annotation.checkEntitlement();
        op.requiredEntitlements = annotation.entitlements();
        return op;
    }
}
