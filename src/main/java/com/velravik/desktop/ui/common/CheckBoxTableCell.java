/*
 * Serves one JCheckBox as both renderer and editor for Boolean table cells. The renderer path
 * reuses the editor setup, which copies the table's selection or normal colours and ticks the box
 * from the cell value. Editing listeners are kept in an EventListenerList. They are told of a stop
 * or a cancel through one shared ChangeEvent, and the edited value is read back from the box's
 * selected state.
 */
package com.velravik.desktop.ui.common;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class CheckBoxTableCell extends JCheckBox implements
		TableCellEditor, TableCellRenderer 
{
	/**
	 * Holds listeners as alternating class and listener entries, which both fire methods walk.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	protected ChangeEvent changeEvent = new ChangeEvent(this);
		
	public CheckBoxTableCell() {
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) 
	{
		if (isSelected) 
		{
			setForeground(table.getSelectionForeground());
			super.setBackground(table.getSelectionBackground());
		}
		else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		// The cast requires a Boolean: a null value fails on unboxing, and any other type throws
		// ClassCastException.
		setSelected((Boolean)value);
		return this;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) 
	{
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	public void addCellEditorListener(CellEditorListener cellEditorListener) 
	{
		listenerList.add(CellEditorListener.class, cellEditorListener);
	}

	public void removeCellEditorListener(CellEditorListener cellEditorListener) 
	{
		listenerList.remove(CellEditorListener.class, cellEditorListener);
	}

	protected void fireEditingStopped() 
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i++) {
			// Only class entries match here, so the listener for each match is the element right
			// after it.
			if (listeners[i] == CellEditorListener.class) {
				((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
			}
		}
	}

	protected void fireEditingCanceled() 
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == CellEditorListener.class) {
				((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
			}
		}
	}

	public void cancelCellEditing() 
	{
		fireEditingCanceled();
	}

	/**
	 * Editing always ends successfully, and listeners are notified before true is returned so the
	 * table can then read getCellEditorValue.
	 */
	public boolean stopCellEditing() 
	{
		fireEditingStopped();
		return true;
	}

	public boolean isCellEditable(EventObject eventObject) { return true; }

	public boolean shouldSelectCell(EventObject eventObject) { return true; }

	public Object getCellEditorValue() { return new Boolean(isSelected()); }
}
