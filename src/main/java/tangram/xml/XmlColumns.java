/*
 * Turns JDBC result-set metadata into XmlColumn records, optionally skipping the leading row-count
 * column, and lists their names in the same order.
 */
package tangram.xml;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Stĺpce výsledku dotazu.
 */
public class XmlColumns {

	/**
	 * Vráti stĺpce výsledku, pri skipRowCount bez prvého stĺpca s počtom riadkov.
	 */
	public static List<XmlColumn> getColumns(ResultSetMetaData md, boolean skipRowCount) throws Exception {
		List<XmlColumn> columns = new ArrayList<XmlColumn>();
		// JDBC columns are 1-based, so starting at 2 skips the count(*) column that
		// XmlTableExportPrm.getSelect puts first.
		for (int i = skipRowCount ? 2 : 1; i <= md.getColumnCount(); i++) {
			XmlColumn c = new XmlColumn();
			c.name = md.getColumnName(i);
			c.type = md.getColumnTypeName(i);
			c.precision = md.getPrecision(i);
			c.scale = md.getScale(i);
			// Columns reported as nullableUnknown count as nullable.
			c.notNull = md.isNullable(i) == ResultSetMetaData.columnNoNulls;
			columns.add(c);
		}
		return columns;
	}

	public static String[] getNames(List<XmlColumn> columns) {
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = columns.get(i).name;
		}
		return names;
	}
}
