/*
 * The back stack behind one back callback. An app queues records with enqueue; executePending
 * runs them, each making its entry active in store.active, pushes them on backStack and updates
 * the callback. The dispatcher pops the newest record through executeRecords, which makes its
 * entry inactive (null in store.active). backCallback is enabled exactly while backStack holds
 * records.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher;

import java.util.ArrayList;
import java.util.HashMap;

public final class BackStackManager {
    public static final class Store {
        public final HashMap<Object, Object> active = new HashMap<>();
    }

    public final OnBackPressedDispatcher dispatcher;
    public final BackPressedCallback backCallback = new BackPressedCallback(false, this);
    public final ArrayList<Object> backStack = new ArrayList<>();
    public final ArrayList<Object> tmpRecords = new ArrayList<>();
    public final ArrayList<Boolean> tmpIsPop = new ArrayList<>();
    public final Store store = new Store();
    public boolean executing;
    private final ArrayList<Object> pending = new ArrayList<>();

    public BackStackManager(OnBackPressedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Queues a record; the next executePending puts it on the back stack. */
    public void enqueue(Object record) {
        this.pending.add(record);
    }

    public void executePending(boolean allowStateLoss) {
        prepareExecution(allowStateLoss);
        for (Object record : this.pending) {
            this.tmpRecords.add(record);
            this.tmpIsPop.add(false);
        }
        this.pending.clear();
        this.executing = true;
        try {
            executeRecords(this.tmpRecords, this.tmpIsPop);
        } finally {
            finishExecution();
        }
        updateBackCallback();
    }

    /** There is no saved state to lose here, so allowStateLoss changes nothing. */
    public void prepareExecution(boolean allowStateLoss) {
        if (this.executing) {
            throw new IllegalStateException("BackStackManager is already executing transactions");
        }
        this.tmpRecords.clear();
        this.tmpIsPop.clear();
    }

    public void executeRecords(ArrayList<Object> records, ArrayList<Boolean> isPop) {
        for (int i = 0; i < records.size(); i++) {
            Object record = records.get(i);
            if (isPop.get(i)) {
                this.store.active.put(record, null);
            } else {
                this.store.active.put(record, record);
                this.backStack.add(record);
            }
        }
    }

    public void finishExecution() {
        this.executing = false;
        this.tmpRecords.clear();
        this.tmpIsPop.clear();
    }

    public void updateBackCallback() {
        this.backCallback.setEnabled(!this.backStack.isEmpty());
    }
}
