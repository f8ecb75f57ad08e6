/*
 * The lifecycle that an owner exposes: observers are told of each change of its state.
 */
package unnamed;

public abstract class LifecycleBase {
    public interface Observer {
        void onStateChanged(LifecycleState state);
    }

    public abstract void addObserver(Observer observer);

    public abstract void removeObserver(Observer observer);
}
