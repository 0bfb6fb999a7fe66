// Stand-in for the host platform (kd.bos type loading): creates an object of a class named at run time.
package kd.bos.dataentity;

public class TypesContainer {

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return (T) Class.forName(className, true, loader == null ? TypesContainer.class.getClassLoader() : loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + className, e);
        }
    }
}
