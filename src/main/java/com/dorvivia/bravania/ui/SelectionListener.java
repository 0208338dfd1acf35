/*
 * Callback for changes in how many rows are selected.
 */
package com.dorvivia.bravania.ui;

public interface SelectionListener {
    void onSelectionCountChanged(int selected);

    void onSelectionCleared();
}
