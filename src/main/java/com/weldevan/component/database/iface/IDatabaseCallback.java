/*
 * Callback contract that reports the outcomes of database read, write and delete operations.
 */
package com.weldevan.component.database.iface;

public interface IDatabaseCallback {
	public void onRead(boolean isSuccess);

	public void onWrite(long row, int column);
	
	public void onDelete(int row);
}
