/*
 * Adds a writeData operation, which may throw IOException, to the runnable-with-progress contract.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.data.io.IRBRRunnableWithProgress;

import java.io.IOException;

public interface IRBRFileDataWriter extends IRBRRunnableWithProgress {
	
	
	public void writeData() throws IOException;
	
}
