/**
 * Base of the resource factory: the runtime it serves and the memory test its choices use.
 */
public abstract class BaseFactory {
    /** With a heap smaller than this the phone counts as low on memory. */
    private static final long LOW_MEMORY = 1024 * 1024;

    protected final AppService runtime;

    public BaseFactory(AppService runtime) {
        this.runtime = runtime;
    }

    public boolean isLowMemory() {
        return Runtime.getRuntime().totalMemory() < LOW_MEMORY;
    }
}
