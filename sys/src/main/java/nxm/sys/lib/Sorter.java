package nxm.sys.lib;

/*
 * Keeps the entries with the largest keys, in descending key order.
 * Methods probably need to be re-separated into set and get operations.
 */
public class Sorter {
	/** Number of items being sorted */
	public int size;
	private float key_vector[];
	private float val_vector[];
	private final static float invalid = -1e+20f;

	/**
	 * Construct the sorter.
	 * @param size number of items to be sorted
	 */
	public Sorter(int size) {
		this.size = size;
		key_vector = new float[size];
		val_vector = new float[size];
	}

	/**
	 * Call before add: new arrays hold zeros, which count as real keys.
	 */
	public void init() {
		for (int i = 0; i < size; i++) {
			key_vector[i] = invalid;
			val_vector[i] = invalid;
		}
	}

	/**
	 * Equal keys go ahead of existing ones, and each insert drops the last entry. A key below
	 * every entry of a full sorter is discarded.
	 */
	public void add(float key, float val) {
		int i = 0;
		while ((key_vector[i] != invalid)
				   &&(key < key_vector[i])
				   ){
			i += 1;
			if (i >= size) {return;}
		}
		for (int j = size-1; j > i; j--){
			key_vector[j] = key_vector[j-1];
			val_vector[j] = val_vector[j-1];
		}
		key_vector[i] = key;
		val_vector[i] = val;
	}

	public float getKey(int index, float defVal) {
		if (key_vector[index] != invalid) {return key_vector[index];} else {return defVal;}
	}
	public float getVal(int index, float defVal) {
		if (val_vector[index] != invalid) {return val_vector[index];} else {return defVal;}
	}


}
