/*
 * Static helpers read one column of the Cursor's current row by name, returning null, -1 or false
 * when the column is absent.
 */
package com.melmefen.imagereader.content.libs;

import android.database.Cursor;

public class CursorTools {
	
	public static String readStringColumn(String columnName, Cursor in)
	{
		int colId = in.getColumnIndex(columnName);
		return colId >=0?in.getString(colId):null;
	} 
	
	public static int readIntColumn(String columnName, Cursor in)
	{
		int colId = in.getColumnIndex(columnName);
		// A stored -1 looks the same as a missing column.
		return colId >=0?in.getInt(colId):-1;
	} 
	
	public static long readLongColumn(String columnName, Cursor in)
	{
		int colId = in.getColumnIndex(columnName);
		return colId >=0?in.getLong(colId):-1;
	} 
	
	public static boolean readBooleanIntColumn(String columnName, Cursor in)
	{
		int colId = in.getColumnIndex(columnName);
		// Only exactly 1 reads as true; 2 reads false.
		return colId >=0?in.getInt(colId)==1:false;
	} 
}
