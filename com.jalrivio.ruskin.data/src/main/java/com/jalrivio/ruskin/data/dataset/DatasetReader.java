/*
 * Base for readers that fill a RuskinDataset from a raw int array; subclasses implement
 * readDataset and may collect events and errors in the shared lists.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.DataSize;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class DatasetReader {

    protected static Logger debugLogger = Logger.getLogger("ruskin.client");

    protected List<RuskinEvent> timestamps = new ArrayList<RuskinEvent>();
    protected List<RuskinError> errors = new ArrayList<RuskinError>();

    public abstract void readDataset(int[] datasetRaw, RuskinDataset dataset);
    
    public Double toVoltageRatio(int value) {
        // Division is done in float, so a value equal to the full-scale-minus-one constant gives
        // 1.0 and zero gives 0.0.
        return new Double((float)value / DataSize.L1_FULLSCALE_MINUS_1.intValue());
    }
}
