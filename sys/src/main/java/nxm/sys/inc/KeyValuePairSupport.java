package nxm.sys.inc;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import nxm.sys.lib.Table;

/**
 * This class is intended for internal use only supporting {@link KeyValuePair}.
 * <p>
 * The key of a pair is the parameter name of its serializable lambda, found via
 * the lambda's {@link SerializedLambda} form.
 */
@InternalUseOnly("This should only be used by KeyValuePair.")
final class KeyValuePairSupport implements KeyValuePairSwapBCEL {
	/** Fallback flag for the parameter name lookup; currently off. */
	private static final boolean FALLBACK = false;

	/**
	 * Prints the entry for a lambda whose parameter is named ABC, with 123 as its value.
	 */
	public static void main(String... argv) {
		System.out.println(">>> " + toMapEntry(ABC->123));
	}

	/** No one should ever be instantiating this class */
	private KeyValuePairSupport() {}

	/**
	 * The weak keys let a lambda and its cached entry be collected once the lambda is no longer
	 * used elsewhere.
	 */
	private static final WeakHashMap<KeyValuePair<?>, Map.Entry<String, ?>> cache = new WeakHashMap<>(128);

	static <V> Map.Entry<String, V> toMapEntry(final KeyValuePair<V> p) {
		// This first look only speeds up hits; the second look inside the lock decides.
		Map.Entry<String, ?> e;
		synchronized (cache) {
			e = cache.get(p);
		}
		if (e != null)
			return (Map.Entry<String, V>)e;

		final String[] params = getLambdaParameterNames(p);
		// The last parameter is taken because captured variables come before the lambda's own
		// parameter in the implementing method.
		final String key = params[params.length-1];

		synchronized (cache) {
			e = cache.get(p);
			if (e != null)  // Another thread may have created it meanwhile
				return (Map.Entry<String, V>)e;

			// The input parameter name is the key
			final V val = p.value((Void)null);
			e = new AbstractMap.SimpleImmutableEntry<>(key, val);
			cache.put(p, e);
			return (Map.Entry<String, V>)e;
		}  // end synch(cache)
	}

	/**
	 * Keys are kept as written; toTable upper-cases them instead.
	 */
	static MapKBT toMap(final KeyValuePair<?>... kvPairs) {
		final MapKBT map = MapKBT.newMap();
		for (final KeyValuePair<?> p: kvPairs) {
			final Map.Entry<String, ?> e = p.toMapEntry();
			map.put(e.getKey(), e.getValue());
		}

		return map;
	}

	static MapKBT toMap(final Iterable<KeyValuePair<?>> kvPairs) {
		final MapKBT map = MapKBT.newMap();
		for (final KeyValuePair<?> p: kvPairs) {
			final Map.Entry<String, ?> e = p.toMapEntry();
			map.put(e.getKey(), e.getValue());
		}

		return map;
	}

	static Table toTable(final KeyValuePair<?>... kvPairs) {
		final Table tbl = new Table();
		for (final KeyValuePair<?> p: kvPairs) {
			final Map.Entry<String, ?> e = p.toMapEntry();
			tbl.put(e.getKey().toUpperCase(), e.getValue());  // upper case keys
		}

		return tbl;
	}

	static Table toTable(final Iterable<KeyValuePair<?>> kvPairs) {
		final Table tbl = new Table();
		for (final KeyValuePair<?> p: kvPairs) {
			final Map.Entry<String, ?> e = p.toMapEntry();
			tbl.put(e.getKey().toUpperCase(), e.getValue());  // upper case keys
		}

		return tbl;
	}

	/** Prints the class file bytes near the method name and the StackMapTable; always returns null. */
	private static String[] findLambdaParams(final Method m, final byte[] classAsBytes) {
		final String methodName = m.getName();
		byte[] methodNameBytes = null;
		try {
			methodNameBytes = methodName.getBytes("UTF8");
		} catch (final Exception e) {
			System.out.println("Exception ......:"+e);
			return null;
		}
		// findLocation returns one less than the match, so the dump starts one byte before the
		// name.
		final int argsLoc = findLocation(classAsBytes, methodNameBytes);
		if (argsLoc == -1) {
			return null;
		} else {
			int charToPrint = argsLoc;
			byte thisByte;
			do {
				thisByte = classAsBytes[charToPrint++];
				System.out.println("arg byte:"+thisByte);
				// Only printable ASCII, 33 to 125, is also shown as a character.
				if (thisByte > 32 && thisByte < 126) {
					System.out.println("arg char:"+(char)thisByte);
				}
			} while (charToPrint < classAsBytes.length && charToPrint < argsLoc+80);
		}

		{
			final String methodNameAfter = "StackMapTable";
			final int stackTableLoc = findLocation(classAsBytes, methodNameAfter.getBytes());
			if (stackTableLoc == -1) {
				return null;
			} else {
				int charToPrint = stackTableLoc;
				byte thisByte;
				do {
					thisByte = classAsBytes[charToPrint++];
					if (thisByte > 32 && thisByte < 126) {
						System.out.println("arg char:"+(char)thisByte);
					}
				} while (charToPrint < classAsBytes.length && charToPrint < stackTableLoc+80);
			}
		}

		return null;
	}

	/**
	 * Find the location of one byte array in the byte array.
	 * @param haystack	Byte array to search.
	 * @param needle	Byte array to find
	 * @return one less than the index of the match, or -1 if not found
	 */
	 private static int findLocation(final byte[] haystack, final byte[] needle) {
		 boolean done = false;
			for (int i=0; i<haystack.length; i++) {
				if (haystack[i] == needle[0]) {
					// A one-byte needle never sets done, and haystack[i+k] can read past the end
					// when a match starts near it.
					for (int k=1; k<needle.length && haystack[i+k]==needle[k]; k++) {
						if (k == needle.length-1)
							done = true;
					}
					if (done)
						return i-1;
				}
			}
		 return -1;
		}


	private static String[] getLambdaParameterNames(final KeyValuePair<?> obj) {
		if (! (obj instanceof java.io.Serializable))
			throw new AssertionError("Object not serializable: "+obj);
		try {
			// Serializable lambdas carry a writeReplace method that returns their
			// SerializedLambda.
			final Method writeReplaceMethod = obj.getClass().getDeclaredMethod("writeReplace");  // Present on serializable lambdas
			writeReplaceMethod.setAccessible(true);
			final SerializedLambda serializedLambda = (SerializedLambda)writeReplaceMethod.invoke(obj);
			final String signature = serializedLambda.getImplMethodSignature();
			// The descriptor looks like "(Ljava/lang/Integer;)Ljava/lang/Object;", and the
			// parameters lie between index 1 and the ')'.
			final int sigEnd = signature.lastIndexOf(')');

			// Parse the parameter types from the method descriptor
			final List<Class<?>> types = new ArrayList<>(8);
			for (int i=1; i<sigEnd;) {
				char typeChar = signature.charAt(i++);
				switch (typeChar) {
					case 'B': types.add(byte.class);
						break;
					case 'C': types.add(char.class);
						break;
					case 'D': types.add(double.class);
						break;
					case 'F': types.add(float.class);
						break;
					case 'I': types.add(int.class);
						break;
					case 'J': types.add(long.class);
						break;
					case 'L': {
						// Object types run from 'L' to ';', and the '/' separators become '.' for
						// Class.forName.
						int semi = signature.indexOf(';', i);
						String clazz = signature.substring(i, semi).replace('/', '.');
						types.add(Class.forName(clazz));
						i = semi + 1;
						break;
					}
					case 'S': types.add(short.class);
						break;
					case 'Z': types.add(boolean.class);
						break;
					case '[': {
						// Array names stay in descriptor form such as "[I" or
						// "[Ljava.lang.String;", which Class.forName takes directly; the '/'
						// separators of an object element name become '.'.
						String clazz = "[";
						typeChar = signature.charAt(i++);
						while (typeChar == '[') {
							typeChar = signature.charAt(i++);
							clazz += "[";
						}
						if (typeChar == 'L') {
							int semi = signature.indexOf(';', i);
							clazz += "L" + signature.substring(i, semi + 1).replace('/', '.');
							types.add(Class.forName(clazz));
							i = semi + 1;
						} else {
							clazz += typeChar;
							types.add(Class.forName(clazz));
						}
						break;
					}
					default:
						throw new AssertionError("Invald type: "+typeChar+" in "+signature);
				}
			}

			final String fullPathClassFile = serializedLambda.getImplClass()+".class";
			final String className = serializedLambda.getImplClass().replace('/', '.');
			final Class<?>[] typeArray = types.toArray(new Class[types.size()]);

			  final Class<?> cls;
			  cls = Class.forName(className);
			  // The parameter types have to match exactly, or getDeclaredMethod throws and the
			  // reflective error becomes an AssertionError.
			  final Method m = cls.getDeclaredMethod(serializedLambda.getImplMethodName(), typeArray);

			  return KeyValuePairSwapBCEL.getParamNames(cls, m, className+".class", fullPathClassFile);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError("Object not serializable: "+obj, e);
		}

	}



	/**
	 * Gives real names only when the class was compiled with parameter names kept; otherwise the
	 * names are arg0, arg1 and so on.
	 */
	static String[] getParamNamesBasic(final Class<?> c, final Method m) throws ReflectiveOperationException {
		final Parameter[] params = m.getParameters();
		final String[] names = new String[params.length];
		for (int i=0; i<params.length; i++) {
			names[i] = params[i].getName();
		}
		return names;
	}

}
