/*
 * The states of an owner's lifecycle, in the order an activity passes through them. A stopped
 * owner is back in CREATED; DESTROYED comes last and is final.
 */
package unnamed;

public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED
}
