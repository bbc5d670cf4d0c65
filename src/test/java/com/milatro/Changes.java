package com.milatro;

import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.MilatroObject;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Records a client's change events, for tests to wait on.
 */
public class Changes implements ChangeEventListenter {
    private final List<MilatroChange> changes = new ArrayList<>();

    @Override
    public synchronized void onChangeEvent(MilatroChange change) {
        changes.add(change);
    }

    public interface Match<T> {
        boolean matches(T object);
    }

    /** Waits for a change of the type whose object is of the class and matches, and takes it. */
    public <T extends MilatroObject> T await(final MilatroChange.Type type, final Class<T> kind, final Match<T> match) throws Exception {
        final Object[] found = new Object[1];
        Result.waitUntil(() -> {
            synchronized (Changes.this) {
                for (MilatroChange change : changes) {
                    if (change.getType() == type && kind.isInstance(change.getObject()) && match.matches(kind.cast(change.getObject()))) {
                        changes.remove(change);
                        found[0] = change.getObject();
                        return true;
                    }
                }
                return false;
            }
        });
        return kind.cast(found[0]);
    }
}
