package tangram.dm.buffer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hodnoty záznamu v pamäti, podľa mena stĺpca.
 * Vypočítané hodnoty (FCalc.C) čakajú, kým ich applyCalculated neprenesie medzi hodnoty.
 */
public class TngDmBufferCached
{
	public enum FCalc
	{
		C // hodnota vypočítaná formulárom
	}

	private final Map<String,Object> values = new LinkedHashMap<String,Object>();
	private final Map<String,Object> calculated = new LinkedHashMap<String,Object>();

	public boolean isEmpty()
	{
		return values.isEmpty();
	}

	public Object getValue(String name)
	{
		return values.get(name);
	}

	public Map<String,Object> getValues()
	{
		return values;
	}

	public void setValue(String name, Object value, FCalc calc)
	{
		if (calc == FCalc.C) calculated.put(name, value);
		else values.put(name, value);
	}

	public void applyCalculated()
	{
		values.putAll(calculated);
		calculated.clear();
	}

	/**
	 * Zahodí hodnoty, ďalšie čítanie ide do databázy.
	 */
	public void clearValues()
	{
		values.clear();
		calculated.clear();
	}
}
