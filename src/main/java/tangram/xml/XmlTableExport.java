/*
 * Streams the result of a SQL select into an XML document made of a table element with descriptive
 * attributes, a columns list with one entry per result column, and a rows element with one row
 * element per record. The file overload opens a windows-1250 writer and hands it to the Writer
 * overload. That overload runs the query, takes the row count from the first column of the first
 * record, writes the header and then the rows, and reports progress to the callback. The helpers
 * leave out null or empty attributes and null values, and escape text before it is written.
 */
package tangram.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import tangram.exception.TngExceptionAbort;
import tangram.interfaces.TngProgressable;
import tangram.library.TngConnection;
import tangram.library.TngUtilities;

public final class XmlTableExport {

	/**
	 * Export data to XML file
	 * 
	 * @param prm - export parameters
	 * @param connection - database connection the data is read from
	 * @param file - XML file
	 * @param progress - progress callback
	 * 
	 */
	public static void exportTable(XmlTableExportPrm prm, TngConnection connection, File file, TngProgressable progress)	throws Exception {
		Writer writer =  null;
		try {
			// The charset here must match the encoding named in the XML declaration that
			// writeHeader writes.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "windows-1250"));
			exportTable(prm, connection, writer, progress);
			// Closing on the normal path lets a flush or close error reach the caller; the finally
			// block still closes the writer when the export throws.
			writer.close();
		} finally {
			TngUtilities.closeSafe(writer);
		}
	}

	/**
	 * Export data to Writer
	 * 
	 * @param prm - export parameters
	 * @param connection - database connection the data is read from
	 * @param writer - output writer
	 * @param progress - progress callback
	 * 
	 */
	public static void exportTable(XmlTableExportPrm prm, TngConnection connection, Writer writer, TngProgressable progress) throws Exception {
		Statement st = null;
		try {
			st = connection.execStatement(prm.getSelect());
			ResultSet res = st.getResultSet();
			List<XmlColumn> columns = XmlColumns.getColumns(res.getMetaData(), true);
			String[] cols = XmlColumns.getNames(columns);
			// The first record is read before the header is written, because the header's rows
			// attribute needs the count that record carries.
			boolean readed = res.next();
			if (readed) {
				// With an empty result this line is skipped, so prm.rows keeps its previous value
				// for both the header and the progress maximum.
				prm.rows = res.getInt(1);
			}
			progress.setProgressMax(prm.rows);
			
			writeHeader(writer, prm, columns);			
			writer.write("<rows>\n");
			while (readed) {
				// Cancellation is checked once per record, so an abort leaves a partly written
				// document behind.
				if (progress.isProgressCanceled()) {
					throw new TngExceptionAbort();
				}
				writer.write("<row>\r\n");
				for (int i = 0; i < cols.length; i++) {
					// the first result column holds the row count, data columns start at index 2
					Object value = res.getObject(i + 2);
					// A null column value gets no element at all, so readers must treat a missing
					// element as null.
					if (value != null) {
						String column = cols[i];
						writer.write("<"); writer.write(column); writer.write(">");
						writeValue(writer, value);
						writer.write("</"); writer.write(column); writer.write(">\r\n");
					}
				}
				writer.write("</row>\r\n");
				progress.addProgressValue(1L);
				readed = res.next();
			}
			writer.write("</rows>\n");
			writer.write("</table>");
			writer.flush();
		} finally {
			// The statement is closed here even when the export fails or is cancelled.
			connection.close(st);
		}		
	}
	
	private static void writeHeader(Writer writer, XmlTableExportPrm prm, List<XmlColumn> columns) throws Exception {
		writer.write("<?xml"); writeAttribute(writer, "version", "1.0"); writeAttribute(writer, "encoding", "WINDOWS-1250");writer.write("?>\r\n");
		writer.write("<table"); 
		writeAttribute(writer, "name", prm.sqlName);
		writeAttribute(writer, "schema", prm.schema);
		writeAttribute(writer, "template", prm.template);
		writeAttribute(writer, "version", prm.version);
		writeAttribute(writer, "time", TngUtilities.dateTimeToStr(new Date()));
		writeAttribute(writer, "columns", Integer.toString(columns.size()));
		writeAttribute(writer, "rows", Integer.toString(prm.rows));
		writeAttribute(writer, "filter", prm.filter);
		writeAttribute(writer, "order", prm.order);
		writer.write(">\r\n");
		writeColumns(writer, columns);
	}

	private static void writeColumns(Writer writer, List<XmlColumn> columns) throws Exception {
		writer.write("<columns>\r\n");
		for (int i = 0; i < columns.size(); i++) {
			XmlColumn c = columns.get(i);
			writer.write("<column");
			writeAttribute(writer, "name", c.name);
			writeAttribute(writer, "type", c.type);
			// Zero precision or scale is left out, so a column with scale 0 shows no scale
			// attribute.
			if (c.precision != 0) writeAttribute(writer, "precision", Integer.toString(c.precision));
			if (c.scale != 0) writeAttribute(writer, "scale", Integer.toString(c.scale));
			if (c.notNull) writeAttribute(writer, "notNull", "true");
			writer.write("/>\r\n");
		}
		writer.write("</columns>\r\n");
	}
	
	private static void writeAttribute(Writer writer, String atribute, String value) throws Exception {
		// Null and empty values are skipped, so optional export parameters simply drop out of the
		// header.
		if (value == null || value.length() == 0) return;
		writer.write(" "); writer.write(atribute); writer.write("=\""); writeStringEscaped(writer, value); writer.write("\"");
	}

	private final static SimpleDateFormat fmtDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private static void writeValue(Writer writer, Object value) throws Exception {
		if (value instanceof BigDecimal) {
			// BigDecimal text is written without escaping.
			writer.write(value.toString());
		} else if (value instanceof Date) {
			String h = fmtDateTime.format((Date)value);
			// A midnight timestamp is cut to its first 10 characters, the dd.MM.yyyy part, so pure
			// dates appear without a time.
			if (h.endsWith("00:00:00")) {
				writer.write(h, 0, 10);	
			} else {
				writer.write(h);
			}
		} else {
			writeStringEscaped(writer, value.toString());
		}
	}
	
	private static void writeStringEscaped(Writer writer, String string) throws Exception {
		// The first scan finds the earliest character that needs escaping; a string without one is
		// written in a single call.
		int firstEscaped = -1;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == '&' || c =='<' || c == '"' || c < ' ') {
				firstEscaped = i;
				break;
			}
		}
		if (firstEscaped < 0) {
			writer.write(string);
			return;
		} else {
			if (firstEscaped > 0) {
				writer.write(string, 0, firstEscaped);
			}
		}
		for (int i = firstEscaped; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == '&'){ writer.write("&amp;"); } 
			else if (c =='<'){ writer.write("&lt;"); }
			else if (c == '"'){ writer.write("&quot;"); }
			else if (c < ' ') {writer.write("&#"); writer.write(Integer.toString(c));  writer.write(';');}
			else writer.write(c);
		}
	}
}
