/*
 * Builds the whole backup document in memory by querying each table in _id order and appending
 * each non-null column as escaped text. It then makes sure the storage folder exists and passes
 * the text to Utils to write. escape steps through code points, so a character outside the Basic
 * Multilingual Plane becomes one numeric reference rather than two surrogate halves.
 */
package com.velnelia.mecontacts.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.velnelia.mecontacts.Utils;

import java.io.File;

/**
 * Writes the grids and cells tables to one backup file in the mecontacts folder on external
 * storage, in the form XmlImporter reads: export-database, then one element per table, row and
 * column, with no text between the elements. A null value has no column element.
 */
public class XmlExporter
{
	public static final String FILE_NAME = "mecontacts_backup.xml";
	private static final String[] TABLES = { "grids", "cells" };
	private SQLiteDatabase db;

	public XmlExporter(Context ctx, SQLiteDatabase db)
	{
		this.db = db;
	}

	/**
	 * Returns false when the file could not be written.
	 */
	public boolean exportData()
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<mecontacts><export-database name=\"data\">");
		for (String tableName : TABLES)
		{
			xml.append("<table name=\"").append(tableName).append("\">");
			// Ordering by _id writes rows in the order they were created.
			Cursor cursor = db.query(tableName, null, null, null, null, null, "_id");
			while (cursor.moveToNext())
			{
				xml.append("<row>");
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					// A null result means SQL NULL, while an empty string still gets a col
					// element, so the two stay distinct in the file.
					String value = cursor.getString(i);
					if (value != null)
					{
						xml.append("<col name=\"").append(cursor.getColumnName(i)).append("\">");
						xml.append(escape(value)).append("</col>");
					}
				}
				xml.append("</row>");
			}
			cursor.close();
			xml.append("</table>");
		}
		xml.append("</export-database></mecontacts>");

		// mkdirs returns false when the folder already exists; that result is ignored, and only
		// the save result decides the return value.
		new File(Environment.getExternalStorageDirectory(), Utils.STORAGE_DIR_NAME).mkdirs();
		return Utils.saveTextFileToStorage(FILE_NAME, xml.toString(), false);
	}

	/**
	 * Markup characters become entities and anything outside ASCII a character reference, so the
	 * file reads the same whatever the platform's default charset.
	 */
	private static String escape(String value)
	{
		StringBuilder escaped = new StringBuilder();
		// Example: for "é&", é (code point 233) becomes &#233; and & becomes &amp;. A tab, below
		// 0x20, becomes &#9;.
		for (int i = 0; i < value.length(); i = value.offsetByCodePoints(i, 1))
		{
			int c = value.codePointAt(i);
			if (c == '&')
				escaped.append("&amp;");
			else if (c == '<')
				escaped.append("&lt;");
			else if (c == '>')
				escaped.append("&gt;");
			else if (c < 0x20 || c > 0x7e)
				escaped.append("&#").append(c).append(';');
			else
				escaped.appendCodePoint(c);
		}
		return escaped.toString();
	}
}
