package com.jalrivio.ruskin.server.utils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Implementation of a fixed length FIFO buffer (first in first out - a queue)
 * 
 *
 * @param <E> type of the elements in the buffer
 */
public class FixedLengthFIFO<E> extends LinkedList<E>
{
	private static final long serialVersionUID = -7482205030375182003L;

	// defaiult size
	int maxitems = 10;
	
	/**
	 * Provide constructor to the class for setting the fifo length
	 * @param itemstotal - maximum number of items in the fifo
	 */
	 public FixedLengthFIFO(int itemstotal)
	 {
		 maxitems = itemstotal;
	 }
	
	/**
	 *  Restrict the size of the buffer on offer
	 *  @param o - the object to add to the buffer 
	 *  @return the result of adding the object to the list
	 */
    public boolean offer(E o){

		while (true)
		{
			if (size() >= maxitems){
				this.poll();
			}else{
				break;
			}
		}
		return super.offer(o);
		
	}

	/**
	 * Test harness
	 * @param args
	 */
    public static void main(String[] args) {
        // This prints "Add Me11" through "Add Me20" in order, since the first ten were evicted.
        Queue<String> memo = new FixedLengthFIFO<String>(10);
        /// add 20 items
        for (int i = 1; i <= 20; ++i) {
            memo.offer("Add Me" + Integer.toString(i));
        }

        String item = null;

        while ((item = memo.peek()) != null) {
            System.out.println((item = memo.poll()));
        }
    }
}
