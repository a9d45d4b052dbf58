package blackboard.util;

import blackboard.platform.validation.constraints.Length;

import java.lang.reflect.Method;

public class AnnotationUtil
{

    /**
	 * Provides maximum length of a field accessed through a getter method, if the getter is Length bounded
	 * @param clazz the class to check
	 * @param fieldGetterMethod method used to get the java bean field that is annotated
	 * @return int maximum length for the annotated field, returns -1 when there's an error or no length annotation
	 */
	public static int getMaxLength(Class<?> clazz, String fieldGetterMethod)
	{
		// getMethod finds only public methods, including inherited ones. A non-public getter
		// therefore lands in the catch and gives -1.
		try{
			// get a handle to the getter method
			Method m = clazz.getMethod(fieldGetterMethod, (Class<?>[]) null);

			if(m==null){
				// no method found
				return -1;
			}

			// check for annotation presence
			Length l = m.getAnnotation(Length.class);

            // A getter without the Length annotation leaves l null. The resulting exception is
            // caught below and reported as -1.
            return l.max();
		}
		catch(Exception e){
			// no getter found, or no annotation found
			return -1;
		}

	}
		
}
