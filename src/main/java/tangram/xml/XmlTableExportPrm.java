package tangram.xml;

/**
 * Parametre exportu tabuľky do XML.
 */
public class XmlTableExportPrm {
	public String sqlName;
	public String schema;
	public String template;
	public String version;
	public String filter;
	public String order;
	public int rows;

	/**
	 * Select tabuľky alebo view, prvý stĺpec je počet riadkov.
	 */
	public String getSelect() {
		String select = "SELECT count(*) over (), t.* FROM ";
		if (schema != null && schema.length() > 0) {
			select += schema + ".";
		}
		select += sqlName + " t";
		if (filter != null && filter.length() > 0) {
			select += " WHERE " + filter;
		}
		if (order != null && order.length() > 0) {
			select += " ORDER BY " + order;
		}
		return select;
	}
}
