/*
 * Receives each MilatroChange, an INSERT or UPDATE of a stored object.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

public interface ChangeEventListenter {
    void onChangeEvent(MilatroChange change);
}
