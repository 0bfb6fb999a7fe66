// Stand-in for the host platform (kd.bos service lookup): hands out the services of other apps by interface.
package kd.bos.service.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.common.service.RecordingDtxTxDispatchService;

public class ServiceLookup {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(DtxTxDispatchService.class, new RecordingDtxTxDispatchService());
    }

    /**
     * The app that serves an app's services; here every app serves its own.
     */
    public static String getServiceAppId(String appId) {
        return appId;
    }

    public static <T> T lookup(Class<T> serviceClass, String appId) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            throw new IllegalStateException("no service " + serviceClass.getName() + " in app " + appId);
        }
        return serviceClass.cast(service);
    }
}
