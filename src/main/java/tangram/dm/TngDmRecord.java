/*
 * Holds one table row, identified by its ID, with column values kept in a TngDmBufferCached.
 * getValue loads the whole row on first use, when the cache is empty. write sends every cached
 * value back in one UPDATE and commits. Values marked as calculated take part in write only after
 * applyCalculated has moved them into the values map.
 */
package tangram.dm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tangram.dm.buffer.TngDmBufferCached;
import tangram.exception.TngException;
import tangram.library.Nat;
import tangram.library.TngConnection;

/**
 * Záznam tabuľky podľa ID, čítaný a zapisovaný cez vyrovnávaciu pamäť hodnôt.
 */
public class TngDmRecord
{
	private final TngConnection connection;
	private final String table;
	private final long id;
	private final TngDmBufferCached cache = new TngDmBufferCached();

	public TngDmRecord(TngConnection connection, String table, long id)
	{
		this.connection = connection;
		this.table = table;
		this.id = id;
	}

	public TngDmBufferCached getCache()
	{
		return cache;
	}

	/**
	 * Hodnota stĺpca, pri prázdnej pamäti najprv načíta záznam z databázy.
	 */
	public Object getValue(String name) throws Exception
	{
		// Any empty cache triggers a read, so after clearValues the next getValue reloads the row.
		if (cache.isEmpty()) read();
		return cache.getValue(name);
	}

	private void read() throws Exception
	{
		Statement st = connection.execStatement("SELECT * FROM "+connection.schemaTable(table)+" WHERE ID="+id);
		try
		{
			ResultSet rs = st.getResultSet();
			// If no row has this ID, this throws a TngException naming the id and the table.
			if (!rs.next()) throw new TngException(Nat.x("Záznam %1 v tabuľke %2 neexistuje", id, table));
			ResultSetMetaData md = rs.getMetaData();
			// Each column is stored under its metadata name as a plain value, with calc null. This
			// includes ID, so a later write also sets ID to its own value.
			for (int i=1; i<=md.getColumnCount(); i++)
				cache.setValue(md.getColumnName(i), rs.getObject(i), null);
		}
		finally
		{
			// The statement is closed even when the row is missing.
			connection.close(st);
		}
	}

	/**
	 * Zapíše hodnoty z pamäti do záznamu a potvrdí transakciu.
	 */
	public void write() throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("UPDATE "+connection.schemaTable(table)+" SET ");
		// The cache map keeps insertion order, so the placeholder positions match the order of the
		// values list. Example: {ID=1, R01=1000} gives "UPDATE t SET ID=?, R01=? WHERE ID=1".
		for (Map.Entry<String,Object> e : cache.getValues().entrySet())
		{
			if (!values.isEmpty()) sql.append(", ");
			sql.append(e.getKey()).append("=?");
			values.add(e.getValue());
		}
		sql.append(" WHERE ID=").append(id);
		// With an empty cache, no statement is executed and no commit happens.
		if (values.isEmpty()) return;
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		try
		{
			// JDBC parameters are 1-based, so value i binds to placeholder i+1.
			for (int i=0; i<values.size(); i++)
				ps.setObject(i+1, values.get(i));
			connection.executeUpdate(ps);
		}
		finally
		{
			connection.close(ps);
		}
		connection.commit();
	}
}
