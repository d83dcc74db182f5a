/*
 * Callbacks for views that refresh, clear or show one Hand2 record.
 */
package com.velravik.desktop.stats;

public interface HandHistoryListener {

	public void refresh();

	public void clear();

	public void display(Hand2 table);

}
