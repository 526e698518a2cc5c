/*
 * This is a standalone program that writes a 3×2 double matrix and a char array to a .mat file. It
 * then reads the file back through a filter that names only the matrix and prints how many arrays
 * were read.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jmatio.io.MatFileFilter;
import com.jmatio.io.MatFileReader;
import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class MatlabTest	{


	public static void main(String arg[]) throws FileNotFoundException, IOException{
		String name = "doublearr";
		String name2 = "dummy";
		String path = "/tmp/filter.mat";

		double[] dArr = new double[]{1.3,2,3,4,5,6};		
		// The row count of 3 makes the six values a 3×2 matrix, filled column by column.
		MLDouble md = new MLDouble(name, dArr, 3);

		MLChar mc = new MLChar(name2, "I am dummy");

		ArrayList<MLArray> list = new ArrayList<MLArray>();
		list.add(md);
		list.add(mc);

		System.out.println("hello");

	 	new MatFileWriter(path, list);

		// Only arrays whose names are added to the filter are read back.
		MatFileFilter mf = new MatFileFilter();
		mf.addArrayName(name);

		MatFileReader reader = new MatFileReader(path, mf);

		Map<String,MLArray> struct = reader.getContent();

		System.out.println("length: " + struct.size());

	}
}
