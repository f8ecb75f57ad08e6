/*
 * An owner whose lifecycle decides when the callbacks tied to it take part.
 */
package unnamed;

public interface LifecycleHolder {
    LifecycleBase getLifecycle();
}
