/*
 * Immutable record of one change to an ObservableList: what happened, at which index, and to which
 * item.
 */
package com.evmero.android.model;

public final class ListChange<E> {

    public final ChangeType type;

    public final int index;

    public final E item;

    private ListChange(ChangeType type, int index, E item) {
        this.type = type;
        this.index = index;
        this.item = item;
    }

    public static <E> ListChange<E> create(ChangeType type, int index, E item) {
        return new ListChange<>(type, index, item);
    }

    public enum ChangeType {
        ITEM_ADDED,
        ITEM_REMOVED,
        ITEM_CHANGED,
        /**
         * Published by clear with index -1 and a null item.
         */
        ITEMS_CLEARED
    }

}
