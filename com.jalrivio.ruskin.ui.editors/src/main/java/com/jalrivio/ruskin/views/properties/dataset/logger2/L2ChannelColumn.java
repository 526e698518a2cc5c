/*
 * Defines the four fixed leading columns of the Logger2 channel table, each with a header label
 * and a pixel width. A column's position in declaration order is the index the label provider
 * compares against, which leaves indices from 4 upward for calibration coefficients.
 */
package com.jalrivio.ruskin.views.properties.dataset.logger2;

/**
 * Fixed columns of the logger2 channel table, with their labels and widths
 */
public enum L2ChannelColumn {
    //Column        Label           	Width
    NUMBER         ("#",               25),
    CHANNEL        ("Parameter",       200),
    SENSOR         ("Sensor",          130),
    RANGING        ("Ranging",         70);

    private String label;
    private Integer width;

    L2ChannelColumn(String label, Integer width) {
        this.label = label;
        this.width = width;
    }

    public String getLabel() {
        return label;
    }

    public Integer getWidth() {
        return width;
    }

    /**
     * A linear scan of values() gives the same result as ordinal(): NUMBER 0, CHANNEL 1, SENSOR 2,
     * RANGING 3. Every constant is found, so -1 is not reached.
     */
    public int getIndex() {
        for (int i = 0; i < values().length; i++) {
            if (this.equals(L2ChannelColumn.values()[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Labels come back in declaration order, so labels[i] belongs to column i.
     */
    public static String[] getAllLabels() {
        String[] labels = new String[L2ChannelColumn.values().length];

        for (int i = 0; i < L2ChannelColumn.values().length; i++) {
            labels[i] = L2ChannelColumn.values()[i].getLabel();
        }
        return labels;
    }

    @Override
    public String toString(){
        return getLabel();
    }
}
