/*
 * Pairs a list header Base with its Item rows and a count.
 */
package net.r401.ss2ch.viewer.data.model;

import java.util.ArrayList;

public final class ItemList {
    public Base info = new Base();
    public ArrayList<Item> items = new ArrayList<>();
    public int count = 0;
}
