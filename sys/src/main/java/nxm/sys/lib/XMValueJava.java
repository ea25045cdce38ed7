/*
 * Holds the contents of an XMValue in plain Java structures, selected by a one-character format
 * type. Numeric and string values live in a Data buffer, 'C' values in a Vector of XMValue, 'K'
 * values in a KeyVector and 'H' values in a Table. Every setter starts with reset, which clears
 * all four stores, so at most one of them is non-null and the type character decides which one the
 * accessors read. Indexed accessors take 1-based positions and subtract one before reaching the
 * store. Elements read out of a Data buffer are wrapped in fresh XMValue objects on new
 * XMValueJava backends, while 'C' entries are returned as the stored objects themselves.
 */
package nxm.sys.lib;

import java.util.Vector;

class XMValueJava implements XMValue.Backend
{
	/**
	 * Format character: ' ' is empty, 'A' string, 'B', 'I', 'L', 'X', 'F', 'D' hold byte, short,
	 * int, long, float and double, 'C' a list, 'K' a key vector and 'H' a table; 'O' and 'Z' are
	 * also accepted by some methods.
	 */
	private char type;
	private Data data;
	/**
	 * True after reset and after the single-value setters; array setters, non-scalar copies and
	 * vectorize leave it false.
	 */
	private boolean scalar;
	private Vector<XMValue> list;
	private KeyVector kvlist;
	private Table table;

	public XMValueJava()
	{
		reset(' ');
	}

	/**
	 * Lets keys, tablize and items preset the type and then assign the matching store directly.
	 */
	private XMValueJava(char type)
	{
		reset(type);
	}
	
	/**
	 * Wraps one element in its own backend so that get can return an independent scalar value.
	 */
	private XMValue newXMValue(String v)
	{
		XMValueJava b = new XMValueJava();
		b.setValue(v);
		return new XMValue(b);
	}

	private XMValue newXMValue(byte v)
	{
		XMValueJava b = new XMValueJava();
		b.setValue(v);
		return new XMValue(b);
	}

	private XMValue newXMValue(short v)
	{
		XMValueJava b = new XMValueJava();
		b.setValue(v);
		return new XMValue(b);
	}

	private XMValue newXMValue(int v)
	{
		XMValueJava b = new XMValueJava();
		b.setValue(v);
		return new XMValue(b);
	}

	private XMValue newXMValue(long v)
	{
		XMValueJava b = new XMValueJava();
		b.setValue(v);
		return new XMValue(b);
	}

	private XMValue newXMValue(float v)
	{
		XMValueJava b = new XMValueJava();
		b.setValue(v);
		return new XMValue(b);
	}

	private XMValue newXMValue(double v)
	{
		XMValueJava b = new XMValueJava();
		b.setValue(v);
		return new XMValue(b);
	}

	public void setValue(String v)
	{
		// reset comes first so that a list, table or key vector left from an earlier type does not
		// survive next to the new data.
		reset('A');
		data = new Data(v);
		scalar = true;
	}
	
	public void setValue(byte v)
	{
		reset('B');
		data = new Data(v);
		scalar = true;
	}

	public void setValue(short v)
	{
		reset('I');
		data = new Data(v);
		scalar = true;
	}

	public void setValue(int v)
	{
		reset('L');
		data = new Data(v);
		scalar = true;
	}

	public void setValue(long v)
	{
		reset('X');
		data = new Data(v);
		scalar = true;
	}

	public void setValue(float v)
	{
		reset('F');
		data = new Data(v);
		scalar = true;
	}

	public void setValue(double v)
	{
		reset('D');
		data = new Data(v);
		scalar = true;
	}
	
	/**
	 * Arrays use the same type codes as the matching scalar setters but set scalar to false, so a
	 * one-element array still reports as non-scalar.
	 */
	public void setValue(byte[] v)
	{
		reset('B');
		data = new Data(v);
		scalar = false;
	}

	public void setValue(short[] v)
	{
		reset('I');
		data = new Data(v);
		scalar = false;
	}

	public void setValue(int[] v)
	{
		reset('L');
		data = new Data(v);
		scalar = false;
	}

	public void setValue(long[] v)
	{
		reset('X');
		data = new Data(v);
		scalar = false;
	}

	public void setValue(float[] v)
	{
		reset('F');
		data = new Data(v);
		scalar = false;
	}

	public void setValue(double[] v)
	{
		reset('D');
		data = new Data(v);
		scalar = false;
	}

	/**
	 * The conversions read data directly, so they need a numeric or string type; for ' ', 'C', 'K'
	 * and 'H' data is null.
	 */
	public double toD()
	{
		return data.toD();
	}
	
	public float toF()
	{
		return data.toF();
	}
	
	public long toX()
	{
		return data.toX();
	}
	
	public int toL()
	{
		return data.toNumber().intValue();
	}
	
	public short toI()
	{
		return data.toI();
	}
	
	public byte toB()
	{
		return data.toB();
	}
	
	/**
	 * Unlike the numeric conversions, these return null instead of failing when no Data buffer is
	 * held.
	 */
	public String toA()
	{
		return data != null ? data.toString() : null;
	}
	
	public String toZ()
	{
		return data != null ? data.toString() : null;
	}

	public char getFormatType()
	{
		return type;
	}

	/**
	 * Builds a 'K' value holding a single pair; get uses it to return one entry of a key vector as
	 * its own value.
	 */
	private XMValue newXMValue(String key, XMValue val)
	{
		XMValueJava b = new XMValueJava();
		b.reset('K');
		b.kvlist = new KeyVector();
		b.kvlist.add(key, val);
		return new XMValue(b);
	}

	/**
	 * Only the type is set here; no store is created, so callers must assign the matching store
	 * afterwards.
	 */
	private void reset(char t)
	{
		type = t;
		data = null;
		scalar = true;
		list = null;
		table = null;
		kvlist = null;
	}

	/**
	 * Goes through setValue(XMValueJava), so data, table and key vector are copied but the entries
	 * of a 'C' list are shared.
	 */
	private XMValueJava copy()
	{
		XMValueJava b = new XMValueJava();
		b.setValue(this);
		return b;
	}
	
	/**
	 * The Data is copied so later changes to the caller's buffer do not reach this value; a size
	 * of exactly 1 counts as scalar, so sizes 0 and 3 are both non-scalar.
	 */
	public void setValue(Data v)
	{
		reset((char)v.getFormatType());
		data = v.copy();
		data.setSPA(1);
		scalar = v.getSize() == 1 ? true : false;
	}
	
	public void setValue(XMValue v)
	{
		// A backend of this class is copied field by field; any other backend is rebuilt through
		// the public XMValue accessors below.
		XMValue.Backend b = v.getBackend();
		if (b instanceof XMValueJava)
		{
			setValue((XMValueJava)b);
			return;
		}

		char t = v.getFormatType();
		int s = v.getSize();
		if (t == ' ')
		{
			reset(t);
			return;
		}
		if (t == 'A')
		{
			setValue(v.toA());
			return;
		}
		if (XMValue.isNumericType(t))
		{
			reset(t);
			// A scalar source is routed to the single-value setters, which call reset again and
			// set the Data themselves.
			scalar = b.isScalar();
			if (scalar)
			{
				switch (t)
				{
				case 'B':
					setValue(v.toB());
					return;
				case 'D':
					setValue(v.toD());
					return;
				case 'F':
					setValue(v.toF());
					return;
				case 'I':
					setValue(v.toI());
					return;
				case 'L':
					setValue(v.toL());
					return;
				case 'X':
					setValue(v.toX());
					return;
				default:
					throw new AssertionError("Invalid XMValue type '" + t + "'.");
				}
			}
			else
			{
				// Builds a buffer with format "S" plus the type and s elements, then copies source
				// elements 1 to s into indices 0 to s-1.
				switch (type)
				{
				case 'B':
					data = new Data("SB", s);
					for (int i=0; i<s; i++)
					{
						data.setB(i, v.get(i+1).toB());
					}
					break;
				case 'D':
					data = new Data("SD", s);
					for (int i=0; i<s; i++)
					{
						data.setD(i, v.get(i+1).toD());
					}
					break;
				case 'F':
					data = new Data("SF", s);
					for (int i=0; i<s; i++)
					{
						data.setF(i, v.get(i+1).toF());
					}
					break;
				case 'I':
					data = new Data("SI", s);
					for (int i=0; i<s; i++)
					{
						data.setI(i, v.get(i+1).toI());
					}
					break;
				case 'L':
					data = new Data("SL", s);
					for (int i=0; i<s; i++)
					{
						data.setL(i, v.get(i+1).toL());
					}
					break;
				case 'X':
					data = new Data("SX", s);
					for (int i=0; i<s; i++)
					{
						data.setX(i, v.get(i+1).toX());
					}
					break;
				default:
					throw new AssertionError("Invalid XMValue type '" + type + "'.");
				}
				return;
			}
		}
		if (t == 'C')
		{
			reset(t);
			// Elements are added by reference, so the new list shares its entries with the source.
			list = new Vector<>();
			for (int i=0; i<s; i++)
				list.add(v.get(i+1));
			return;
		}
		if (t == 'K')
		{
			reset(t);
			kvlist = new KeyVector();
			for (int i=0; i<s; i++)
			{
				XMValue.KVPair pair = b.getPair(i+1);
				add(pair.getKey(), pair.getValue());
			}
			return;
		}
		if (t == 'H')
		{
			reset(t);
			table = new Table();
			// The pairs are read by index from the backend of the vectorized source, and add puts
			// each into the new table.
			XMValue.Backend bb = b.vectorize().getBackend();
			for (int i=0; i<s; i++)
			{
				XMValue.KVPair pair = bb.getPair(i+1);
				add(pair.getKey(), pair.getValue());
			}
			return;
		}
		throw new AssertionError("Invalid XMValue type '" + type + "'.");
	}
	
	private void setValue(XMValueJava b)
	{
		// Data is copied, the list is copied shallowly so its elements are shared, and table and
		// key vector go through their own copy methods.
		reset(b.type);
		if (b.data != null)
		{
			scalar = b.scalar;
			data = b.data.copy();
			return;
		}
		switch (type)
		{
		case ' ':
			break;
		case 'C':
			list = new Vector<XMValue>(b.list); // 浅拷贝
			break;
		case 'H':
			table = b.table.copy();
			break;
		case 'K':
			kvlist = b.kvlist.copy();
			break;
		default:
			throw new AssertionError("Invalid XMValue type '" + type + "'.");
		}
	}

	public int size()
	{
		if (data != null)
			return data.getSize();
		switch (type)
		{
		case ' ':
			return 0;
		case 'C':
			return list.size();
		case 'H':
			return table.size();
		case 'K':
			return kvlist.size();
		}
		throw new AssertionError("Invalid XMValue type '" + type + "'.");
	}
	
	/**
	 * Keeps the type and store and only empties them; a Data buffer is shrunk to size 0.
	 */
	public void clear()
	{
		if (data != null)
		{
			data.setSize(0);
			return;
		}
		switch (type)
		{
		case ' ':
			break;
		case 'C':
			list.clear();
			break;
		case 'H':
			table.clear();
			break;
		case 'K':
			kvlist.clear();
			break;
		default:
			throw new AssertionError("Invalid XMValue type '" + type + "'.");
		}
	}

	public boolean isScalar()
	{
		return scalar;
	}

	/**
	 * Positions are 1-based, so get(1) reads index 0. 'A' returns the whole string whatever i is,
	 * ' ' returns the int 0 for any i, and 'K' returns the pair as a one-entry key vector.
	 */
	public XMValue get(int i)
	{
		switch (type)
		{
		case ' ':
			return newXMValue(0);
		case 'A':
			return newXMValue(data.toString());
		case 'B':
			return newXMValue(data.getB(i-1));
		case 'C':
			return list.get(i-1);
		case 'D':
			return newXMValue(data.getD(i-1));
		case 'F':
			return newXMValue(data.getF(i-1));
		case 'I':
			return newXMValue(data.getI(i-1));
		case 'K':
			return newXMValue(kvlist.getKey(i-1), (XMValue)kvlist.get(i-1));
		case 'L':
			return newXMValue(data.getL(i-1));
		case 'O':
			return newXMValue(data.getP(i-1));
		case 'X':
			return newXMValue(data.getX(i-1));
		}
		throw new AssertionError("Invalid XMValue type '" + type + "'.");
	}
	
	// 本函数只适用于键矢量, 不适用于表
	public void set(int i, String k, XMValue v)
	{
		// Needs a 'K' value; for other types kvlist is null.
		kvlist.set(i-1, k, v);
	}
	
	/**
	 * 'A' and 'Z' replace the whole string regardless of i, 'Z' through the two-argument Data
	 * constructor; numeric types write inside the current size, and add is the way to grow them.
	 */
	public void set(int i, XMValue v)
	{
		switch (type)
		{
		case 'A':
			data = new Data(v.toA());
			break;
		case 'B':
			data.setB(i-1, v.toB());
			break;
		case 'C':
			list.set(i-1, v);
			break;
		case 'D':
			data.setD(i-1, v.toD());
			break;
		case 'F':
			data.setF(i-1, v.toF());
			break;
		case 'I':
			data.setI(i-1, v.toI());
			break;
		case 'L':
			data.setL(i-1, v.toL());
			break;
		case 'X':
			data.setX(i-1, v.toX());
			break;
		case 'Z':
			data = new Data(v.toZ(), true);
			break;
		default:
			throw new AssertionError("Invalid XMValue type '" + type + "'.");
		}
	}

	/**
	 * Reads from the key vector only, with 1-based positions, so it needs a 'K' value.
	 */
	public XMValue.KVPair getPair(int i)
	{
		String key = kvlist.getKey(i-1);
		XMValue val = (XMValue)kvlist.get(i-1);
		return new XMValue.KVPair(key, val);
	}

	public XMValue get(String key)
	{
		switch (type)
		{
		case 'H':
			return (XMValue)table.get(key);
		case 'K':
			return (XMValue)kvlist.get(key);
		}
		throw new AssertionError("Invalid XMValue type '" + type + "'.");
	}

	/**
	 * Creates an empty store for the type; numeric types get a zero-length Data whose format is
	 * "S" plus the type character.
	 */
	public void setValue(char type)
	{
		reset(type);
		switch (type)
		{
		case ' ':
			break;
		case 'A':
			data = new Data("");
			break;
		case 'B':
			data = new Data("SB", 0);
			break;
		case 'C':
			list = new Vector<XMValue>();
			break;
		case 'D':
			data = new Data("SD", 0);
			break;
		case 'F':
			data = new Data("SF", 0);
			break;
		case 'H':
			table = new Table();
			break;
		case 'I':
			data = new Data("SI", 0);
			break;
		case 'K':
			kvlist = new KeyVector();
			break;
		case 'L':
			data = new Data("SL", 0);
			break;
		case 'O':
			data = new Data("SO", 0);
			break;
		case 'X':
			data = new Data("SX", 0);
			break;
		case 'Z':
			data = new Data("", true);
			break;
		default:
			throw new AssertionError("Invalid XMValue type '" + type + "'.");
		}
	}
	
	/**
	 * Fills size elements with value cast to the element type; for example ('L', 3, 2.7) gives
	 * three ints of 2, because the int cast truncates. A size of 0 yields an empty store.
	 */
	public void setValue(char type, int size, double value)
	{
		reset(type);
		int i = 0;
		if (type == 'C')
		{
			// One XMValue is created and added size times, so every list entry is the same object.
			XMValue v = newXMValue(value);
			list = new Vector<XMValue>();
			while (i++ < size)
				list.add(v);
			return;
		}
		switch (type)
		{
		case 'B':
			data = new Data("SB", size);
			byte b = (byte)value;
			while (i < size)
				data.setB(i++, b);
			break;
		case 'D':
			data = new Data("SD", size);
			double d = value;
			while (i < size)
				data.setD(i++, d);
			break;
		case 'F':
			data = new Data("SF", size);
			float f = (float)value;
			while (i < size)
				data.setF(i++, f);
			break;
		case 'I':
			data = new Data("SI", size);
			short c = (short)value;
			while (i < size)
				data.setI(i++, c);
			break;
		case 'L':
			data = new Data("SL", size);
			int l = (int)value;
			while (i < size)
				data.setL(i++, l);
			break;
		case 'O':
			data = new Data("SO", size);
			byte p = (byte)value;
			while (i < size)
				data.setP(i++, p);
			break;
		case 'X':
			data = new Data("SX", size);
			long x = (long)value;
			while (i < size)
				data.setX(i++, x);
			break;
		default:
			throw new AssertionError("Invalid XMValue type '" + type + "'.");
		}
	}
	
	/**
	 * Only tables and key vectors have keys; every other type ends in the AssertionError.
	 */
	public boolean containsKey(String key)
	{
		switch (type)
		{
		case 'H':
			return table.containsKey(key);
		case 'K':
			return (kvlist.findKey(key) >= 0);
		}
		throw new AssertionError("Invalid XMValue type '" + type + "'.");
	}

	public void add(XMValue v)
	{
		if (type == 'C')
		{
			list.add(v);
			return;
		}
		// Grows the buffer by one and writes at the old size; for example size 4 becomes 5 and the
		// new element lands at index 4.
		int size = data.getSize();
		data.setSize(size + 1);
		switch (type)
		{
		case 'B':
			data.setB(size, v.toB());
			break;
		case 'D':
			data.setD(size, v.toD());
			break;
		case 'F':
			data.setF(size, v.toF());
			break;
		case 'I':
			data.setI(size, v.toI());
			break;
		case 'L':
			data.setL(size, v.toL());
			break;
		case 'O':
			data.setB(size, v.toB());
			break;
		case 'X':
			data.setX(size, v.toX());
			break;
		default:
			throw new AssertionError("Invalid XMValue type '" + type + "'.");
		}
	}
	
	/**
	 * Types other than 'H' and 'K' fall through the switch, so the call is silently ignored.
	 */
	public void add(String key, XMValue val)
	{
		switch (type)
		{
		case 'H':
			table.put(key, val);
			break;
		case 'K':
			kvlist.add(key, val);
			break;
		}
	}

	/**
	 * 本函数只适用于表和键矢量.
	 */
	public void put(String key, XMValue val)
	{
		switch (type)
		{
		case 'H':
			table.put(key, val);
			break;
		case 'K':
			kvlist.put(key, val);
			break;
		}
	}
	
	/**
	 * Works on a copy, so this value keeps its own scalar flag.
	 */
	public XMValue vectorize()
	{
		XMValueJava b = this.copy();
		b.scalar = false;
		return new XMValue(b);
	}
	
	/**
	 * Any type other than 'H' is read as a key vector; the keys come back as a 'C' list of string
	 * values.
	 */
	public XMValue keys()
	{
		String[] keys = (type=='H')?table.getKeys():kvlist.getKeys();
		XMValueJava b = new XMValueJava('C');
		b.list = new Vector<XMValue>();
		for (String key : keys)
			b.list.add(newXMValue(key));
		return new XMValue(b);
	}
	
	/**
	 * A table is just copied; otherwise the key-vector entries are put into a new table in
	 * key-vector order.
	 */
	public XMValue tablize()
	{
		if (type == 'H')
			return new XMValue(copy());
		XMValueJava v = new XMValueJava('H');
		v.table = new Table();
		for (int i=0; i<kvlist.size(); i++)
			v.table.put(kvlist.getKey(i), kvlist.get(i));
		return new XMValue(v);
	}

	/**
	 * The reverse of tablize: a key vector is copied, and a table's keys are added in the order
	 * that getKeys returns them.
	 */
	public XMValue items()
	{
		if (type == 'K')
			return new XMValue(copy());
		XMValueJava b = new XMValueJava('K');
		b.kvlist = new KeyVector();
		for (String key : table.getKeys())
			b.kvlist.add(key, table.get(key));
		return new XMValue(b);
	}

}
