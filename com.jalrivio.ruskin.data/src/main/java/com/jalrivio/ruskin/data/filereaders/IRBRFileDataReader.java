package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.io.IRBRRunnableWithProgress;

/**
 * An interface denoting objects that should be able to read data from an RBR instrument.
 *
 *
 */

public interface IRBRFileDataReader extends IRBRRunnableWithProgress {

    /**
     * Reads data from a file.
     * @throws RBRFileException if the file cannot be read
     */
    void readData() throws RBRFileException;

}
