package com.jalrivio.ruskin.navigator.view;

/**
 * Tree column interface that defines how each tree column should be labeled and ordered.
 */
public interface ITreeColumn {
    
    // Public interface ......................................................................................

    /**
     * Returns the label associated with this tree column.
     */
    public String getLabel();

    /**
     * Returns the index of this column, i.e. the position.
     */
    public int getIndex();

    /**
     * Returns a textual display for this column.
     */
    public String toString();

}
