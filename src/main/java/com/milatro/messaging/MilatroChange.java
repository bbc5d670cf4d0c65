package com.milatro.messaging;

/**
 * A change of a locally stored object, passed to the ChangeEventListenter.
 */
public class MilatroChange {
    public enum Type {
        INSERT,
        UPDATE
    }

    private final Type type;
    private final MilatroObject object;

    public MilatroChange(Type type, MilatroObject object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public MilatroObject getObject() {
        return object;
    }
}
