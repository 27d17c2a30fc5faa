package anywheresoftware.b4a.objects.collections;

import java.util.ArrayList;

/**
 * Stand-in for the B4J runtime's List, backed by a java.util list: the members with which a B4J
 * program fills it and those that ABKeystoreSSL reads. This file is left out of the library's jar.
 */
public class List {

    private java.util.List<Object> items;

    /**
     * Makes the list empty and ready to use.
     */
    public void Initialize() {
        items = new ArrayList<Object>();
    }

    /**
     * Adds an item at the end of the list.
     *
     * @param item Object
     */
    public void Add(Object item) {
        items.add(item);
    }

    /**
     * Gets the item at the given index.
     *
     * @param index int
     * @return Object
     */
    public Object Get(int index) {
        return items.get(index);
    }

    /**
     * Gets the number of items.
     *
     * @return int
     */
    public int getSize() {
        return items.size();
    }
}
