/*
 * Maps an alphabet section to the first cursor row whose title starts at or after that letter,
 * scanning the cursor from the top and memoizing each answer per section. Answers are stored one
 * higher than the row, so the 0 in a fresh int array means not yet looked up; setCursor drops them
 * because they describe the old rows.
 */
package com.zalledex.ringpod;

import android.database.Cursor;

import java.text.Collator;

/**
 * Finds the list position of each alphabet section from the first letters of one cursor column.
 * The list is merged from blocks that are each sorted on their own, so the rows are walked in
 * order and the first row whose letter is at or after the section's letter is taken.
 */
class AlphabetSectionIndexer {
    private final int column;
    private final String[] alphabet;
    private final Collator collator;
    private Cursor cursor;
    private int[] positions;

    AlphabetSectionIndexer(Cursor cursor, int column, String[] alphabet) {
        this.cursor = cursor;
        this.column = column;
        this.alphabet = alphabet;
        collator = Collator.getInstance();
        // PRIMARY strength ignores case and accent differences, so "a" and "A" both compare equal
        // to the section letter "A".
        collator.setStrength(Collator.PRIMARY);
        positions = new int[alphabet.length];
    }

    /**
     * Rebinds to a new cursor and forgets the positions found in the old one.
     */
    void setCursor(Cursor cursor) {
        this.cursor = cursor;
        positions = new int[alphabet.length];
    }

    /**
     * Returns the position of the first row in the section, or the row count when no row is in it
     * or after it. The cursor's own position is left where it was, since the list's menus read it.
     */
    int indexOf(int section) {
        // A stored 0 means not looked up yet; a stored 5 means row 4.
        if (positions[section] > 0) {
            return positions[section] - 1;
        }
        String letter = alphabet[section];
        int saved = cursor.getPosition();
        int count = cursor.getCount();
        int found = count;
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            String title = cursor.getString(column);
            // Blank or null titles have no first letter and are passed over rather than ending the
            // search.
            if (title == null || title.trim().isEmpty()) {
                continue;
            }
            String first = title.trim().substring(0, 1);
            if (collator.compare(first, letter) >= 0) {
                found = i;
                break;
            }
        }
        cursor.moveToPosition(saved);
        // Stored even when nothing matched, so a section after every title answers the row count
        // from then on without another scan.
        positions[section] = found + 1;
        return found;
    }
}
