/*
 * The lifecycle registry an activity owns. moveTo changes currentState and tells every observer,
 * and an observer added later is told the current state at once.
 */
package androidx.lifecycle;

import java.util.ArrayList;

import unnamed.LifecycleBase;
import unnamed.LifecycleState;

public class LifecycleRegistry extends LifecycleBase {
    public LifecycleState currentState = LifecycleState.INITIALIZED;
    private final ArrayList<Observer> observers = new ArrayList<>();

    @Override
    public void addObserver(Observer observer) {
        this.observers.add(observer);
        observer.onStateChanged(this.currentState);
    }

    @Override
    public void removeObserver(Observer observer) {
        this.observers.remove(observer);
    }

    public void moveTo(LifecycleState state) {
        this.currentState = state;
        // A copy, since an observer may remove itself when told.
        for (Observer observer : new ArrayList<>(this.observers)) {
            observer.onStateChanged(state);
        }
    }
}
