/*
 * Plain holder for one result column's name, type, size and nullability.
 */
package tangram.xml;

/**
 * Stĺpec výsledku dotazu.
 */
public class XmlColumn {
	public String name;
	public String type;
	public int precision;
	public int scale;
	public boolean notNull;
}
