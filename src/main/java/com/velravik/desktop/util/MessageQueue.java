/*
 * Unbounded FIFO shared between threads: enqueue appends and wakes waiting threads, and dequeue
 * blocks until an item exists and then removes the oldest.
 */
package com.velravik.desktop.util;

import java.util.LinkedList;

public class MessageQueue
{
	private LinkedList items = new LinkedList();

	synchronized public void enqueue(Object item) 
	{
		items.add(item);
		notifyAll();
	}

	synchronized public Object dequeue() throws InterruptedException 
	{
		// Rechecks after every wake, because another consumer may have taken the item.
		while (items.size() == 0) 
		{
			wait();
		}
		return items.removeFirst();
	}

	synchronized public int size() 
	{
		return items.size();
	}

	synchronized public void clear() 
	{
		items.clear();
	}

	synchronized public boolean contains(Object item) 
	{
		return (items.contains(item));
	}
}
