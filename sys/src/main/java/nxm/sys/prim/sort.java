/*
 * Sorts the records of the IN file into OUT, doing one step per process call. Process moves
 * through three stages, tracked in stage: read one record per call into records, sort the whole
 * vector once with a RecordComparator built from KEYS, then write one record per call. Open must
 * run first, because it sets the record count, the indexes and the comparator. The comparator is
 * built only when the first key matches a record name in the input.
 */
package nxm.sys.prim;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.RecordComparator;
import nxm.sys.lib.Table;

/**
 * Sort records of files.
 */
public class sort extends Primitive
{
	//args
	private DataFile inputFile;
	private DataFile outputFile;
	private Vector<Table> records;
	private Comparator<Object> sorter;
	private int recordLength;
	private int readIndex, writeIndex;
	private int recordCount;
	private int stage;

	//constants for state
	private static final int 
		STAGE_READ = 1,
		STAGE_SORT = 2,
		STAGE_WRITE = 3;

	//open the files and prep the arrays
	public int open()
	{
		inputFile = MA.getDataFile("IN");
		inputFile.open();
		
		outputFile = MA.getDataFile("OUT",inputFile,2); //duplicate
		outputFile.open();
				
		recordLength = inputFile.getRecLength();
		
		// The file size is used as the number of records to read.
		recordCount = (int) inputFile.getSize();
		
		stage = STAGE_READ;
		records = new Vector<Table>();
		readIndex = 0;
		writeIndex = 0;
		
		//get the key name
		String[] keys = MA.getS("KEYS").split("[|]");

		//trim whitespace from keys
		for(int i=0;i<keys.length;i++)
			keys[i] = keys[i].trim().toUpperCase();

		//first check to see if its a rec name
		String key = keys[0];

		//trim off leading sign
		if(key.startsWith("-"))
			key = key.substring(1);
		if(key.startsWith("+"))
			key = key.substring(1);

		// Only the lookup copy loses its leading sign; the keys given to RecordComparator keep
		// theirs.
		String recName = null;
		int recnum = -1;

		// Record names are matched without regard to case, and the first match wins.
		for(int i=0;i<inputFile.getSubSize();i++)
		{
			recName = inputFile.getRecName(i);
			if(recName.equalsIgnoreCase(key))
			{
				recnum = i;
				break;
			}
		}

		if(recnum >-1)
		{
			sorter = new RecordComparator(keys);
		} else {
			M.error("SORT: Could not find record "+keys[0]+" in file "+inputFile.getURL());
		}
		
		return 0;
	}

	public int process()
	{
		//on success return 0
		//on done, return 9

		int status = 0;
                			
		// With 3 records: calls 1 to 3 read records 0 to 2, call 4 switches to sort, call 5 sorts,
		// calls 6 to 8 write, and call 9 returns 9.
		switch(stage)
		{
			case STAGE_READ:
				if(readIndex < recordCount)
				{
					records.add(inputFile.getDataTable(readIndex));				
					readIndex++;
				}else{
					stage = STAGE_SORT;
				}
				break;

			case STAGE_SORT:
				Collections.sort(records,sorter);
				stage = STAGE_WRITE;
				break;
			
			case STAGE_WRITE:
				if(writeIndex < records.size())
				{
					// Records are written back at their new sorted positions, 0 upward.
					outputFile.setData(writeIndex,records.get(writeIndex));
					writeIndex++;
				}else{
					status = 9;
				}
				break;
				
				default:
					throw new RuntimeException("sort.process(): invalid stage ("+stage+")");
				}
		return status;
	}

	//close the files
	public int close()
	{
		inputFile.close();
		outputFile.close();
		return 0;
	}
}
