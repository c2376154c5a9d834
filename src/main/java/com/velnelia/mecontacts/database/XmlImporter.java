/*
 * Restores grids and their cells from an XML backup into the SQLite database. findXmlFile picks
 * the file, parse reads it into a list of Table, TableRow and TableCell objects held in tableList,
 * and restoreFromXML writes that list inside one transaction. The calls must come in that order:
 * parse needs file, and restoreFromXML returns -1 while tableList is null. Grid rows get new ids
 * on insert, and cell rows are relinked to them through a map from old to new ids.
 */
package com.velnelia.mecontacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.velnelia.mecontacts.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlImporter
{
	/**
	 * Set by findXmlFile; if it was never set, opening the stream throws and parse returns false.
	 */
	private File file;
	private Context ctx;
	/**
	 * Null until parse succeeds, and null again after a failed parse; restoreFromXML checks it.
	 */
	private ArrayList<Table> tableList = null;
	
	public XmlImporter(Context ctx)
	{
		this.ctx = ctx;
	}

	public boolean parse()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		tableList = new ArrayList<Table>();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			// never resolve external entities from the backup file
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					// Any external entity resolves to an empty reader, so references to it add no
					// text.
					return new InputSource(new StringReader(""));
				}
			});
			FileInputStream in = new FileInputStream(this.file);
			Document dom;
			try
			{
				dom = builder.parse(in);
			}
			finally
			{
				// Closing in finally releases the file even when parsing throws.
				in.close();
			}
			Element root = dom.getDocumentElement();
			NodeList databases = root.getElementsByTagName("export-database");
			// Only the first export-database element is read; if there is none, item returns null
			// and the resulting exception makes parse return false.
			Node databaseNode = databases.item(0);
			NodeList tables = databaseNode.getChildNodes();
			// Each child of the database element is taken as a table, each of its children as a
			// row and each grandchild as a column; every such node must carry a name attribute,
			// since a node without attributes, such as a text node, makes getAttributes return
			// null and parse return false.
			for (int i=0; i < tables.getLength(); i++)
			{
				Node tableNode = tables.item(i);
				String attribName = tableNode.getAttributes().getNamedItem("name").getNodeValue();
				Table table = new Table(attribName);
				NodeList tableRows = tableNode.getChildNodes();
				for (int j = 0; j < tableRows.getLength(); j++)
				{
					// The row is attached before its cells are filled, so a row element with no
					// children is still kept, with no cells.
					TableRow tableRow = new TableRow();
					table.addTableRow(tableRow);
					NodeList tableCols = tableRows.item(j).getChildNodes();
					for (int k=0; k < tableCols.getLength(); k++)
					{
						Node colNode = tableCols.item(k);
						attribName = colNode.getAttributes().getNamedItem("name").getNodeValue();
						String cellValue = getNodeTextValue(colNode);
						TableCell tableCell = new TableCell(attribName, cellValue);
						tableRow.addTableCell(tableCell);
					}
				}
				tableList.add(table);
			}
			return true;
		}
		catch(Exception e)
		{
			// Clearing the list makes a later restoreFromXML return -1 instead of importing a
			// partial parse.
			tableList = null;
			return false;
		}
	}

	/**
	 * Returns the value of the first child only, or null when the element has no children; for a
	 * text child holding a&nbsp;b the result is a&b.
	 */
	private String getNodeTextValue(Node node)
	{
		String textVal = null;
		NodeList colChildren = node.getChildNodes();
		if (colChildren.getLength() > 0)
		{
			Node n = colChildren.item(0);
			textVal = n.getNodeValue();
			textVal = textVal.replace("&nbsp;", "&");
		}
		return textVal;
	}

	public int restoreFromXML()
	{
		// -1 means nothing was imported: it is returned when no parse succeeded and kept when
		// executeImport throws.
		int gridCount = -1;
		if (tableList == null)
		{
			return gridCount;
		}
		DatabaseHelper mDbHelper = DatabaseHelper.getHelper(ctx);
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		try
		{
			mDb.beginTransaction();
			gridCount = executeImport(mDb, tableList);
			mDb.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			// endTransaction commits only if setTransactionSuccessful was reached, so one failed
			// insert rolls back every grid and cell of the import.
			mDb.endTransaction();
			mDb.close();
		}
		return gridCount;
	}

	/**
	 * Grids are inserted in a first pass over all tables and cells in a second, so the id map is
	 * complete before any cell needs it, whatever order the tables have in the file.
	 */
	private int executeImport(SQLiteDatabase mDb, ArrayList<Table> tableList) throws Exception
	{
		// maps grid ids from the backup file to the ids of the newly inserted rows
		HashMap<String, String> newGridMap = new HashMap<String, String>();
		// imported grids go after the existing ones, in the order of the file
		int position = new GridsDbAdapter(ctx).open().fetchMaxPosition();
		for (Table table : tableList)
		{
			if (table.tableName.equals("grids"))
			{
				ArrayList<TableRow> tableRows = table.getTableRows();
				for (TableRow tableRow : tableRows)
				{
					ContentValues cvs = new ContentValues();
					ArrayList<TableCell> tableCells = tableRow.getTableCells();
					String oldGridId = null;
					for (TableCell tableCell : tableCells)
					{
						if (tableCell.columnName.equals("_id"))
						{
							oldGridId = tableCell.value;
							continue;
						}
						cvs.put(tableCell.columnName, tableCell.value);
					}
					// Pre-increment: with an existing maximum of 3, the first two imported grids
					// get positions 4 and 5. The position advances even for a row that is then
					// skipped.
					cvs.put(GridsDbAdapter.KEY_POSITION, ++position);
					// A grid row without an _id cell is not inserted and gets no map entry.
					if (oldGridId != null)
					{
						long rowId = mDb.insert("grids", null, cvs);
						// insert returns -1 on failure; throwing here ends the import and leads to
						// the rollback.
						if (rowId < 1)
						{
							throw new Exception();
						}
						else
						{
							newGridMap.put(oldGridId, Long.toString(rowId));
						}
					}
				}
			}
		}
		for (Table table : tableList)
		{
			if (table.tableName.equals("cells"))
			{
				ArrayList<TableRow> tableRows = table.getTableRows();
				for (TableRow tableRow : tableRows)
				{
					ContentValues cvs = new ContentValues();
					ArrayList<TableCell> tableCells = tableRow.getTableCells();
					for (TableCell tableCell : tableCells)
					{
						// The old cell id is dropped so the database assigns a new one.
						if (tableCell.columnName.equals("_id"))
						{
							continue;
						}
						else if (tableCell.columnName.equals("grid_id"))
						{
							// For example, a cell with grid_id 7 whose grid was inserted as row 12
							// is stored with grid_id 12; a grid_id with no imported grid aborts
							// the whole import.
							String newGridId = newGridMap.get(tableCell.value);
							if (newGridId == null)
							{
								throw new Exception();
							}
							cvs.put(tableCell.columnName, newGridId);
							continue;
						}

						cvs.put(tableCell.columnName, tableCell.value);
					}
					long cellId = mDb.insert("cells", null, cvs);
					if (cellId < 1)
					{
						throw new Exception();
					}
				}
			}
		}
		// Counts distinct old grid ids, so two grid rows with the same _id count once though both
		// were inserted.
		return newGridMap.size();
	}

	public boolean findXmlFile()
	{
		File storageDir = new File(Environment.getExternalStorageDirectory(), Utils.STORAGE_DIR_NAME);
		// listFiles returns null when the directory is missing or cannot be read, which the check
		// below treats as no file.
		File[] xmlFiles = storageDir.listFiles(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				return pathname.toString().endsWith(".xml");
			}
		});

		// Only the first match is used and checked for readability; listFiles gives no defined
		// order, so with several .xml files which one is taken is not fixed.
		if ((xmlFiles == null) || (xmlFiles.length < 1) || (!xmlFiles[0].canRead()))
			return false;

		this.file = xmlFiles[0];
		return true;
	}

	class Table
	{
		private ArrayList<TableRow> tableRows = new ArrayList<TableRow>();
		public final String tableName;

		public Table(String tableName)
		{
			this.tableName = tableName;
		}

		private void addTableRow(TableRow tableRow)
		{
			tableRows.add(tableRow);
		}

		public ArrayList<TableRow> getTableRows()
		{
			return tableRows;
		}
	}

	class TableCell
	{
		public final String columnName;
		/**
		 * Null when the column element had no child node.
		 */
		public final String value;

		public TableCell(String columnName, String value)
		{
			this.columnName = columnName;
			this.value = value;
		}
	}

	class TableRow
	{
		private ArrayList<TableCell> tableCells = new ArrayList<TableCell>();

		private void addTableCell(TableCell tableCell)
		{
			tableCells.add(tableCell);
		}

		public ArrayList<TableCell> getTableCells()
		{
			return tableCells;
		}
	}
}
