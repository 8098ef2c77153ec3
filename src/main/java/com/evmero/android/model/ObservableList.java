/*
 * Wraps an ArrayList and publishes a ListChange on the changes subject after each mutation made
 * through its own add, addAll, remove, removeAll, retainAll, set and clear methods, so subscribers
 * can mirror the list. Each event is sent only after the backing list already holds the new state.
 * A PublishSubject delivers only to observers subscribed at that moment. Read methods forward to
 * the backing list unchanged.
 */
package com.evmero.android.model;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ObservableList<E> implements List<E> {
    /**
     * onNext delivers synchronously on the thread that made the change, in mutation order.
     */
    public final PublishSubject<ListChange<E>> changes = PublishSubject.create();

    /**
     * Starts false, and while it is false clear sends only the ITEMS_CLEARED event.
     */
    private boolean reportItemRemovals = false;

    private final List<E> items = new ArrayList<>();

    @Override
    public void add(int index, E item) {
        // An out-of-range index throws from the backing list before any event is sent.
        items.add(index, item);
        changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_ADDED, index, item));
    }

    @Override
    public boolean add(E item) {
        boolean rc = items.add(item);
        if (rc) changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_ADDED, items.size() - 1, item));
        return rc;
    }

    /**
     * Example: inserting three items at index 2 sends ITEM_ADDED for 2, 3 and 4, in the
     * collection's iteration order.
     */
    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean rc = items.addAll(index, c);
        if (rc) {
            int itemIndex = index;
            for (E item : c) {
                changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_ADDED, itemIndex, item));
                itemIndex++;
            }
        }
        return rc;
    }


    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Read before adding so that the first new item's index is the old size.
        int itemIndex = items.size();
        boolean rc = items.addAll(c);
        if (rc) for (E item : c) {
            changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_ADDED, itemIndex, item));
            itemIndex++;
        }
        return rc;
    }

    @Override
    public void clear() {
        int removedIndex = 0;
        if (reportItemRemovals) {
            // Copied first so the old items can be reported after the list is emptied, with
            // indexes counting up from 0 as in the old list.
            List<E> oldList = new ArrayList<>(items);
            items.clear();
            for (E item : oldList)
                changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_REMOVED, removedIndex++, item));
        } else items.clear();
        // Sent on every call, even when the list was already empty.
        changes.onNext(ListChange.create(ListChange.ChangeType.ITEMS_CLEARED, -1, null));
    }

    @Override
    public boolean contains(Object object) {
        return items.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return items.containsAll(c);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int indexOf(Object object) {
        return items.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Iterators, list iterators and subList views work directly on the backing list, so changes
     * made through them send no event.
     */
    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return items.lastIndexOf(object);
    }

    @Override
    public ListIterator<E> listIterator() {
        return items.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return items.listIterator(index);
    }

    @Override
    public E remove(int index) {
        E rc = items.remove(index);
        changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_REMOVED, index, rc));
        return rc;
    }

    @Override
    public boolean remove(Object object) {
        // The index is taken before removal so the event carries the element's old position, and
        // only the first equal element is removed.
        int removedIndex = items.indexOf(object);
        boolean rc = items.remove(object);
        if (rc) changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_REMOVED, removedIndex, (E) object));
        return rc;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        // For each element of c found in the list, records its first index before anything is
        // removed, and these indexes are not shifted for earlier removals. Example: removing a and
        // c from [a, b, c] sends ITEM_REMOVED at 0 and at 2, although c sits at 1 once a is gone.
        List<Object> removedItems = new ArrayList<>();
        List<Integer> removedItemIndexes = new ArrayList<>();
        for (Object obj : c) {
            int index = items.indexOf(obj);
            if (index >= 0) {
                removedItemIndexes.add(index);
                removedItems.add(obj);
            }
        }
        boolean rc = items.removeAll(c);
        if (rc) {
            int itemIndex = 0;
            for (Object removedObj : removedItems)
                changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_REMOVED, removedItemIndexes.get(itemIndex++), (E) removedObj));
        }
        return rc;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        List<Object> removedItems = new ArrayList<>();
        List<Integer> removedItemIndexes = new ArrayList<>();

        // Walks the old list in order, so events carry ascending pre-removal indexes, one for each
        // element not in c.
        int index = 0;

        for (E obj : items) {
            if (!c.contains(obj)) {
                removedItemIndexes.add(index);
                removedItems.add(obj);
            }
            index++;
        }

        boolean rc = items.retainAll(c);
        if (rc) {
            int itemIndex = 0;
            for (Object removedObj : removedItems)
                changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_REMOVED, removedItemIndexes.get(itemIndex++), (E) removedObj));
        }
        return rc;
    }

    @Override
    public E set(int index, E object) {
        E rc = items.set(index, object);
        // The event carries the new element, and the replaced one is only returned.
        changes.onNext(ListChange.create(ListChange.ChangeType.ITEM_CHANGED, index, object));
        return rc;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public List<E> subList(int start, int end) {
        return items.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return items.toArray(array);
    }
}
