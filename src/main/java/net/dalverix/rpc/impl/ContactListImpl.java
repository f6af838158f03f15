/*
 * Keeps contacts as two-element arrays of name then number, in the order they were added.
 */
package net.dalverix.rpc.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone book as name and number pairs, in the order they were added.
 */
public class ContactListImpl {

    private final List<String[]> contacts = new ArrayList<String[]>();

    public void addContact(String name, String number) {
        // Duplicates are kept, and null values are stored as given.
        contacts.add(new String[] { name, number });
    }
}
