/*
 * Callback that receives a table's info and whether its operation succeeded.
 */
package com.velravik.desktop.ui.help;

import com.calrevia.admin.TableInfo;

public interface ResultListener
{
	void onResult(TableInfo tableInfo, boolean success);
}
