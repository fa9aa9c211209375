/*
 * Orders raw objects as Strings by case-sensitive lexicographic String ordering.
 */
package com.lanbetra.forum;

import java.util.Comparator;

public class NameComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        // Non-String arguments throw ClassCastException; null arguments throw
        // NullPointerException.
        return ((String)o1).compareTo((String)o2);
    }
}
