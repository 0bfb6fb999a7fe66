// Stand-in for the host platform: calls a service of another application. Each such service is a
// stand-in in stubs/, found here by its service name.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    /** A service of another application, called with a method name and its arguments. */
    public interface BizService {
        Object invoke(String methodName, Object[] params);
    }

    private static final Map<String, BizService> SERVICES = new HashMap<>();

    static {
        SERVICES.put("EventJobService", kd.bos.evt.service.EventJobService::invoke);
        SERVICES.put("IscApicService", kd.bos.isc.IscApicService::invoke);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        BizService service = SERVICES.get(serviceName);
        if (service == null) {
            throw new KDBizException("Service not found: " + cloudId + "." + appId + "." + serviceName);
        }
        return (T) service.invoke(methodName, params);
    }
}
