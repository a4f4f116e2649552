/*
 * Renders an attribute map as one line: entries sorted by key, written as key=value,
 * comma-separated inside brackets, with nested maps rendered the same way in place. For example
 * {b=1, a={y=2, x="q"}} becomes [a=[x=q,y=2],b=1], and an empty map gives [].
 */
package com.elritec.jarvis.logging.sumo.internal;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class LogStringFormatter {

    public String format(final Map<String, Object> data) {
        final StringBuilder recursiveFormattedMap = new StringBuilder();
        convertAttributes(data.entrySet(), recursiveFormattedMap);

        // Strips every double quote from keys and values alike, including those in nested maps.
        return recursiveFormattedMap.toString().replaceAll("\"", "");
    }

    private static void convertAttributes(final Set<Map.Entry<String, Object>> rows, final StringBuilder output) {
        output.append('[');
        parseEntries(sortedSet(rows), output);
        output.append(']');
    }

    private static void parseEntries(final ImmutableSortedSet<Map.Entry<String, Object>> rows, final StringBuilder output) {
        for (UnmodifiableIterator<Map.Entry<String, Object>> it = rows.iterator(); it.hasNext(); ) {
            final Map.Entry<String, Object> row = it.next();
            parseEntry(row, output);
            if (it.hasNext()) {
                output.append(',');
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void parseEntry(final Map.Entry<String, Object> entry, final StringBuilder sb) {
        sb.append(entry.getKey()).append('=');

        if (entry.getValue() instanceof Map) {
            // Unchecked cast: nested maps are assumed to have String keys, because the comparator
            // calls String.compareTo on them.
            convertAttributes(((Map) entry.getValue()).entrySet(), sb);
        } else {
            // Other values are appended through String.valueOf, so a null value prints as null.
            sb.append(entry.getValue());
        }
    }

    private static ImmutableSortedSet<Map.Entry<String, Object>> sortedSet(final Set<Map.Entry<String, Object>> rows) {

        Comparator<Map.Entry<String, Object>> comparator = new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(final Map.Entry<String, Object> rowOne, final Map.Entry<String, Object> rowTwo) {
                // Ordering is case-sensitive, so "Team" sorts before "action", and a null key
                // throws NullPointerException. Entries whose keys compare equal would be collapsed
                // by the sorted set, but map keys are already distinct.
                return rowOne.getKey().compareTo(rowTwo.getKey());
            }
        };
        return new ImmutableSortedSet.Builder<Map.Entry<String, Object>>(comparator).addAll(rows).build();
    }
}
