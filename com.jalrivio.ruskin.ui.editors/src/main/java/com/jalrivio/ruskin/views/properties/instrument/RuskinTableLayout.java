package com.jalrivio.ruskin.views.properties.instrument;

/**
 * Column properties (label and width) for the instrument configuration table
 *
 */
public class RuskinTableLayout {

    private String label;
    private Integer width;

    
    /**
     * The only constructor is private and this class has no factory, so no instance can be made
     * from outside it.
     */
    private RuskinTableLayout(String label, Integer width){
        this.label = label;
        this.width = width;
    }
    
}
