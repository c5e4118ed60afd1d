/* Stand-in for the platform's micro-service dispatch: an app's services are those its ServiceFactory
 * (kd.<cloud>.<app>.mservice.ServiceFactory.getService(name)) hands out; the method is called with the arguments. */
package kd.bos.servicehelper;

import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Object service = Class.forName("kd." + cloudId + "." + appId + ".mservice.ServiceFactory")
                    .getMethod("getService", String.class).invoke(null, serviceName);
            if (service == null) {
                throw new KDException("no service " + serviceName + " in " + cloudId + "." + appId);
            }
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new KDException("service " + serviceName + " has no method " + methodName);
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot call " + serviceName + "." + methodName + ": " + e, e);
        }
    }
}
