/*
 * Reads and writes a dBase-style table: a 32-byte header, one 32-byte descriptor per field, a 0x0D
 * terminator byte, then fixed-size rows whose first byte marks deletion. open either parses an
 * existing header through readHeader or writes an empty one through update. The field list, row
 * count, data start and row size that these set are shared by every row method. Rows are addressed
 * by index, which toByteOffset maps into the data area; getDataTable decodes one row into a Table
 * by field type and setData encodes a Table back. insertData, removeData and setRecordDefs resize
 * the file, and only update writes the row count into the stored header.
 */
package nxm.sys.lib;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.Tablizable;

/**
 * A file in dBase III+ Format (<i>File Extension .dbf</i>)
 */
public class DbfFile extends BaseFile implements ListFile {
	/**
	 * Size in bytes of the fixed header block and of each field descriptor; update lays out the
	 * header area as one block per field, plus one block, plus the terminator byte.
	 */
	public static final int BUFSZ = 32;

	/**
	 * First header byte, written back unchanged by update; new files get 3.
	 */
	private int fileCode;
	/**
	 * Number of rows, not bytes; getSize and getNumberOfRows return it too, so sizes here are
	 * counted in rows.
	 */
	private int fileLength;
	/**
	 * Byte offset of row 0: 32 header bytes, 32 per field, plus the terminator byte.
	 */
	private int dataStart;
	/**
	 * Bytes per row: one deletion-flag byte plus the sum of the field lengths.
	 */
	private int recordSize;

	/**
	 * Field descriptors in row order; each Field's start is its byte offset inside a row, counting
	 * from 1 after the flag byte.
	 */
	private List<Field> fields;

	public DbfFile() { }
	@Deprecated
	public DbfFile(Object ref, Object filename) { 
		if (ref instanceof MidasReference)
			init((MidasReference) ref, filename);
		else
			init(Convert.ref2Midas(ref), filename);
	}
	public DbfFile(MidasReference ref, Object filename) { init(ref, filename); }
	
	/**
	 * Returns the number of Rows
	 */
	public double getNumberOfRows() { return fileLength; }

	@Override
	public double getSize() { return fileLength; }
	
	@Override
	public boolean getProtected() { return false; }
	
	@Override
	public int getRecordDefCount() { return fields.size(); }
	@Override
	public final void removeData(double o) { removeData(o, 1); }
	/**
	 * Takes a row index, not a byte offset; row 0 maps to dataStart.
	 */
	@Override
	public int seek(double o) { return super.seek(toByteOffset(o)); }

	/**
 	 * Short Description String
 	 */
	public String toString() { 
		return "DbfFile " + (io != null ? io.getTypeString() : "") + " Resource"; 
	}

	public String listHeader() {
		StringBuilder str = new StringBuilder(256);
		str.append("DbfFile     :  ").append(getURL()).append('\n');
		str.append("File Code   :  ").append(fileCode).append('\n');
		str.append("Record Size :  ").append(recordSize).append('\n');
		str.append("Data Start  :  ").append(dataStart).append('\n');
		str.append("Size        :  ").append(getSize()).append('\n');
		if (fields != null) {
			str.append("Fields      :  ").append(fields.size()).append('\n');
			fields.forEach(f -> str.append("  ").append(f).append('\n'));
		} else
			str.append("Fields      :  n/a\n");
		return str.toString();
	}
	
	public String listElements(double start, int elements, String format, int flags) {
		return getDataTable(start) + "\n";
	}

	public int listElementsPerLine(int lineWidth, String form, int flags) { return 1; }

	@InternalUseOnly("Only used by LayerShape")
	public String[] getElementArray(String elem) {
		return getElementArray(elem, 0, fileLength - 1);
	}

	@InternalUseOnly("Only used by LayerShape")
	public String[] getElementArray(String elem, int first, int last) {
		String[] vals = new String[last - first + 1];
		int n = 0;

		for (int i = first; i <= last; i++) {
			Table t = getDataTable(i);
			vals[n++] = t.getS(elem);
		}

		return vals;
	}

	@Deprecated
	public String getTypeString() { return "unknown"; }

	public boolean open() {
		if (!super.open())
			return false;

		// Bit 1 of flags selects reading an existing header; otherwise the file gets a fresh
		// header with no fields and no rows, written at once.
		if ((flags & 1) != 0) {
			readHeader();
		} else {
			fileCode = 3;
			fileLength = 0;
			dataStart = BUFSZ + 1;
			recordSize = 0;
			fields = new ArrayList<>(8);
			update();
		}
		
		return true;
	}

	private void readHeader() {
		byte[] hb = new byte[1024];
		// Only the first 32 bytes are filled; the values at offsets 4, 8 and 10 use the same 'E'
		// byte-order code that update writes with.
		io.read(hb, 0, BUFSZ, 0);
		fileCode = hb[0];
		fileLength = Convert.unpackL(hb, 4, (byte)'E');
		dataStart = Convert.unpackI(hb, 8, (byte)'E');
		recordSize = Convert.unpackI(hb, 10, (byte)'E');

		// Rejects a negative row count, a data start inside the fixed header, or empty rows before
		// any descriptor is read.
		if (fileLength < 0 || dataStart < BUFSZ + 1 || recordSize < 1)
			throw new IllegalArgumentException("Invalid DBF header: records=" + fileLength
					+ " dataStart=" + dataStart + " recordSize=" + recordSize);

		// Worked: dataStart 97 gives (97 - 33) / 32 = 2 descriptors.
		int numFields = (dataStart - BUFSZ - 1) / BUFSZ; // header + end-of-header
		int start = 1;
		fields = new ArrayList<>(numFields);
		for (int i = 0; i<numFields; i++) {
			// Each Field reads its own descriptor through dbf.read, which takes no offset, so the
			// loop relies on successive reads following each other.
			Field f = new Field(this, start);
			start += f.getLength();
			// start is now the offset just past this field and must stay within the row;
			// recordSize 11 with fields of 4 and 6 bytes gives start 5, then 11, which passes.
			if (start > recordSize)
				throw new IllegalArgumentException("Invalid DBF field descriptor: fields exceed recordSize="
						+ recordSize);
			fields.add(f);
		}
	}

	/* Rewrites the file header and the field descriptors (terminated by $0D),
	 * growing or shrinking the header area to fit the current fields.
	 */
	public void update() {
		byte[] hb = new byte[BUFSZ];
		byte[] eoh = { 0x0D };

		Time now = Time.currentTime();
		// Worked: two fields give 2 * 32 + 32 + 1 = 97.
		int newDataStart = fields.size() * BUFSZ + BUFSZ + 1;

		// The header area is resized at offset 32 before descriptors are written, so row data
		// shifts with it instead of being overwritten by the new descriptors.
		if (newDataStart < dataStart)
			removeBytes(BUFSZ, dataStart - newDataStart);
		if (newDataStart > dataStart)
			insertBytes(BUFSZ, newDataStart - dataStart);
		dataStart = newDataStart;

		// Recomputed from the field lengths, so fields of 10 and 8 bytes give 19.
		recordSize = 1; // for deleted flag
		int off = BUFSZ;
		for (Field f: fields) {
			io.write(f.buf, 0, f.buf.length, off);
			off += f.buf.length;
			recordSize += f.length;
		}
		
		// The terminator lands on the last byte before newDataStart.
		io.write(eoh, 0, eoh.length, off);

		Convert.packB(hb,  0, (byte)fileCode);
		// Bytes 1 to 3 hold the date of this update as two-digit year, month and day.
		Convert.packB(hb,  1, (byte)(now.getYear() % 100));
		Convert.packB(hb,  2, (byte)now.getMonth());
		Convert.packB(hb,  3, (byte)now.getDay());
		Convert.packL(hb,  4, fileLength, (byte)'E');
		// Both values are written as 16-bit numbers.
		Convert.packI(hb,  8, (short)dataStart, (byte)'E');
		Convert.packI(hb, 10, (short)recordSize, (byte)'E');
		io.write(hb, 0, BUFSZ, 0);
	}

	/**
	 * Fractional rows are scaled before truncation; with dataStart 97 and recordSize 19, row 2
	 * maps to 97 + 38 = 135.
	 */
	private long toByteOffset(double off) { return (long)(dataStart + off * recordSize); }
	
	public Field[] getFields() { return fields.toArray(new Field[fields.size()]); }
	
	public Table getDataTable(double off) {
		// Negative rows and reads that return nothing give null rather than an empty Table.
		if (off < 0)            return null;

		byte[] db = new byte[recordSize];

		int status = io.read(db, 0, recordSize, toByteOffset(off));
		if (status <= 0)        return null;

		Table tbl = new Table();
		// A '*' flag byte marks a deleted row; other rows get no _DELETED_ key at all.
		if (db[0] == '*') tbl.put("_DELETED_", true);

		fields.forEach(f -> {
			String str = Convert.unpackS(db, f.start, f.length);
			Object val;

			switch (f.type) {
			case 'D':
				str = str.trim();
				// Turns the stored YYYYMMDD text into a time string, read as J1950 seconds; a blank
				// date field becomes null.
				if (str.isEmpty()) {
					val = null;
					break;
				}
				// Splits the eight digits into year, month and day separated by colons, followed
				// by a midnight time part.
				str = str.substring(0, 4) + ":" + str.substring(4, 6) + ":" + str.substring(6) + "::00:00:00";
				val = new Time(str).getSec();
				break;
			case 'F':
			case 'N':
				// Fields with no decimals are read as whole numbers of any stored width; a blank
				// numeric field becomes null.
				String num = str.trim();
				val = num.isEmpty() ? null : (f.numdec == 0) ?
						new BigDecimal(num).doubleValue() :
						Double.valueOf(num);
				break;
			case 'L':
				// When the global ShapeFileBooleanAsString option is set, logical fields come back
				// as the text TRUE, FALSE or ? instead of a Boolean or null.
				if(Shell.getMidasContext().io.isOptionSet(CoreIO.IOOptions.ShapeFileBooleanAsString)) {
					if (StringUtil.isTrue(str.trim().toUpperCase()))
						val = "TRUE";
					else if (StringUtil.isFalse(str.trim().toUpperCase()))
						val = "FALSE";
					else
						val = "?";
				} else {
					// An empty or '?' value becomes null; anything else becomes a Boolean from
					// StringUtil.isTrue.
					val = ((str.isEmpty()) || (str.equals("?"))) ? null : Boolean.valueOf(StringUtil.isTrue(str));
				}
				break;
			default:
				val = str;
				break;
			}
			tbl.setKey(f.name, val);
		});
		return tbl;
	}

	/**
	 * Writes one whole row built from tbl and returns 1.
	 */
	public int setData(double off, Table tbl) {
		if (off < 0) return 0;

		// Need to adjust the file length heuristically :-(
		byte[] db = new byte[recordSize];

		// Writing at or beyond the end extends the row count to off+1, so rows in the gap are
		// whatever setLength leaves there.
		if (off >= fileLength) {
			// Worked: with 3 rows, writing row 5 sets the count to 6 and the file length to the
			// end of row 5; the stored header count changes only on the next update.
			fileLength = (int)off + 1;
			io.setLength(toByteOffset(fileLength));
		}
		// _DELETED_ set to true writes '*' in the flag byte, otherwise a blank.
		db[0] = (byte) (tbl.getState("_DELETED_", false) ? '*' : ' ');

		fields.forEach(f -> {
			String str;

			switch (f.type) {
			case 'D':
				Time t = Time.toTime(tbl.get(f.name));
				// Keeps the YYYYMMDD part of the time in the Filename format (7).
				str = t.toString(7, 0).substring(0, 8);
				break;
			case 'F':
			case 'N':
				// A missing value is written as 0.
				BigDecimal num = new BigDecimal(tbl.getS(f.name, "0"));
				// Rounded half-even to the field's decimals, so 2.345 with two decimals becomes
				// 2.34, then padded on the left to the field width.
				str = num.setScale(f.numdec, RoundingMode.HALF_EVEN).toString();
				str = StringUtil.padLeft(str, f.length);
				break;
			case 'L':
				// Blank, '?' and NULL in any case are stored as '?'; any other value goes through
				// getState and becomes T or F.
				switch (tbl.getS(f.name, "").toUpperCase()) {
				case "?":
					str = "?";
					break;
				case " ":
					str = "?";
					break;
				case "":
					str = "?";
					break;
				case "NULL":
					str = "?";
					break;
				default:
					str = tbl.getState(f.name) ? "T" : "F";	
					break;
				}
				break;
			default:
				str = tbl.getS(f.name, "");
			}
			Convert.packS(db, f.start, f.length, str);
		});

		io.write(db, 0, db.length, toByteOffset(off));

		return 1;
	}

	public void setData(double off, String fieldName, Object obj) {
		// Read-modify-write, so the other fields keep their stored values; when the row cannot be
		// read they are encoded from an empty Table, with numbers as 0 and logicals as '?'.
		Table tbl = getDataTable(off);
		if (tbl == null)
			tbl = new Table();
		tbl.put(fieldName, obj);
		setData(off, tbl);
	}

	public void insertData(double off, Object obj) {
		// A negative row appends after the last row, since getSize returns the row count.
		if (off < 0)
			off = getSize();
		insertBytes(toByteOffset(off),recordSize);
		// The count grows before setData so the new row lies inside the file and setData does not
		// extend it again.
		fileLength++;
		setData(off, (Table)obj);
	}

	public void removeData(double off, long count) {
		// A negative count removes everything from off to the last row: with 10 rows and off 4, 6
		// rows go.
		if (count < 0)
			count = (long)(fileLength - off);
		removeBytes(toByteOffset(off),count*recordSize);
		fileLength -= count;
	}

	public void setRecordDefs(Table defs) {
		int start = 1;
		fields.clear();
		for (String key : defs.getKeys()) {
			// Fields are laid out back to back from byte 1, each start following the previous
			// field's length; update then rebuilds the header area and recordSize.
			Field f = new Field(this, defs.getTable(key), start);
			start += f.getLength();
			fields.add(f);
		}
		update();
	}

	public Table getRecordDefs() {
		Table tbl = new Table();
		fields.forEach(f -> tbl.put(f.name, f.toTable()));
		return tbl;
	}

	public Table getRecordDef(int i) { return fields.get(i).toTable(); }

	//
	// Nested Classes
	//

	public class Field implements Tablizable {
		protected final byte[] buf = new byte[BUFSZ];
		final protected DbfFile dbf;
		public final String     name, format;
		public final char       type;
		public final int        start, length, numdec;

		/// Read Field From File
		protected Field(DbfFile dbf, int start) {
			this.dbf = dbf;
			this.start = start;
			dbf.read(buf, 0, BUFSZ);

			this.name = Convert.unpackS(buf,  0, 11);
			this.type = Character.toUpperCase(Convert.unpackC(buf, 11));
			// Length and decimals are read as unsigned bytes, so values up to 255 survive.
			this.length = Convert.unpackB(buf, 16) & 0xff;
			this.numdec = Convert.unpackB(buf, 17) & 0xff;

			// Dates and numbers with decimals map to SD, whole numbers to SL, and logicals to 1A.
			switch (type) {
			case 'D': format = "SD"; break;
			case 'F': format = (numdec == 0) ? "SL" : "SD"; break;
			case 'L': format = "1A"; break;
			case 'N': format = (numdec == 0) ? "SL" : "SD"; break;
			default:
				// Text widths are counted in 8-byte units rounded up: length 20 gives 3A, 80 gives
				// XA, 128 gives TA and 254 gives AA.
				int n = Math.max(1, (length + 7) / 8);
				if      (n <=  9)  format = n + "A";
				else if (n == 10)  format = "XA";
				else if (n <= 16)  format = "TA";
				else               format = "AA";
			}
		}

	    /// Construct Field from Table
	    protected Field(DbfFile dbf, Table def, int start) {
			this.dbf = dbf;

			name = def.getS("NAME");
			format = def.getS("FORMAT");
			this.start = start;

			String defType;
			int defLength;
			int defNumdec;
			// The second character of format picks the default type, length and decimals; SD, for
			// example, gives N, 19 and 15.
			switch (format.charAt(1)) {
			case 'A':
				defType = "C";
				defLength = Data.getBPA(format);
				defNumdec = 0;
				break;
			case 'B':
				defType = "N";
				defLength = 4;
				defNumdec = 0;
				break;
			case 'D':
				defType = "N";
				defLength = 19;
				defNumdec = 15;
				break;
			case 'F':
				defType = "N";
				defLength = 19;
				defNumdec = 15;
				break;
			case 'I':
				defType = "N";
				defLength = 6;
				defNumdec = 0;
				break;
			case 'L':
				defType = "N";
				defLength = 12;
				defNumdec = 0;
				break;
			case 'N':
				defType = "N";
				defLength = 4;
				defNumdec = 0;
				break;
			case 'X':
				defType = "N";
				defLength = 19;
				defNumdec = 0;
				break;
			case 'Z':
				defType = "C";
				defLength = Data.getBPA(format);
				defNumdec = 0;
				break;
			default:
				throw new IllegalArgumentException("Bad format: " + format);
			}

			// TYPE, LENGTH and NUMDEC in the definition override those defaults, then the type
			// clamps them: N and F to 19 digits and 15 decimals, C to 254, and D, L and M to fixed
			// widths.
			char _type = def.getS("TYPE", defType).charAt(0);
			int _length = def.getL("LENGTH", defLength);
			int _numdec = def.getL("NUMDEC", defNumdec);

			switch (_type) {
			case 'F': case 'N':
				_length = Math.min(19, _length);
				_numdec = Math.min(15, _numdec);
				break;
			case 'C':
				_length = Math.min(254, _length);
				_numdec = 0;
				break;
			case 'D':
				_length = 8;
				_numdec = 0;
				break;
			case 'L':
				_length = 1;
				_numdec = 0;
				break;
			case 'M':
				_length = 10;
				_numdec = 0;
				break;
			default:
				throw new IllegalArgumentException("Invalid DBF type: " + _type);
			}
			type = _type;
			length = _length;
			numdec = _numdec;

			// The name is NUL-padded to 11 bytes; bytes 12 to 15 and 18 to 31 stay zero.
			Convert.packS(buf, 0, 11, StringUtil.padRight(name, 11, '\0'));
			Convert.packC(buf, 11, type);
			Convert.packB(buf, 16, (byte)length);
			Convert.packB(buf, 17, (byte)numdec);
		}

		@Deprecated
	    public int readFrom(DbfFile dbf) {
			throw new UnsupportedOperationException();
	    }

	    @InternalUseOnly("This method should be marked 'protected' as it only used when reading from a DBF file")
	    public int getLength() { return length; }

	    public String toString() { return "DBF Field: " + toTable(); }

	    public Table toTable() {
			Table tbl = new Table();

			tbl.setKey("NAME", name);
			tbl.setKey("FORMAT", format);
			tbl.setKey("TYPE", type);
			tbl.setKey("LENGTH", length);
			tbl.setKey("NUMDEC", numdec);

			return tbl;
	    }
	}

	/**
	 * Returns an array of the Records
	 */
	@Deprecated
	public Record[] getRecords() {
		ArrayList<Record> list = new ArrayList<>(1024);
	
		// Reads every row in order from the start of the data area.
		seek(0.0);
		// seek(0.0) positions at dataStart, and each Record then reads the next recordSize bytes
		// in sequence.
		for (int i = 0; i < fileLength; i++) {
			Record record = new Record();
			record.readFrom(this);
			list.add(record);
		}
 
		Record[] records = list.toArray(new Record[list.size()]);
		return records;
	}

	@Deprecated
	public class Record {
	    /**
	     * Sized from the enclosing file's recordSize when created, so it does not follow later
	     * changes.
	     */
	    public byte[] db = new byte[recordSize];

	    public int getLength() { return recordSize; }

	    public int readFrom(DbfFile dbf) {
	    	dbf.read(db,0,recordSize);
	    	return getLength();
	    }
	}
}
