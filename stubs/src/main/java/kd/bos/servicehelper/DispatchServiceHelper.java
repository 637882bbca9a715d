// Stand-in for the host platform: calls a micro-service in process. The implementation is the
// class kd.<cloud>.<app>.mservice.<Service>Impl (service name with its first letter upper-cased),
// and the method is the public one with the given name and number of arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = "kd." + cloud + "." + app + ".mservice." + Character.toUpperCase(service.charAt(0))
                + service.substring(1) + "Impl";
        try {
            Class<?> type = Class.forName(name);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("No method " + method + " with " + args.length + " arguments in " + name);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call service " + name + "." + method, e);
        }
    }
}
