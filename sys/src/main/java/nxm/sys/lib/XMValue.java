package nxm.sys.lib;

import java.util.Map;

import nxm.sys.inc.InternalUseOnly;

public final class XMValue {
    // supported types are:
    //      ' ' unassigned
    //      'A' ascii string
    //      'Z' ascii 256 string
    //      'B' signed byte
    //      'O' unsigned byte
    //      'I' signed 16-bit integer
    //      'L' signed 32-bit integer
    //      'X' signed 64-bit integer
    //      'F' 32-bit float
    //      'D' 64-bit float
    //      'C' LIST of values
    //      'K' KVLIST, a list of key-value pairs with String key
    //      'H' TABLE

    public static final char    NONE = ' ';
    public static final char    ASCII = 'A';
    public static final char    ASCII256 = 'Z';
    public static final char    INT_1 = 'B';
    public static final char    INT_U1 = 'O';
    public static final char    INT_2 = 'I';
    public static final char    INT_4 = 'L';
    public static final char    INT_8 = 'X';
    public static final char    REAL_4 = 'F';
    public static final char    REAL_8 = 'D';
    public static final char    LIST = 'C';
    public static final char    KVLIST = 'K';
    public static final char    TABLE = 'H';
    public static final char    XMVALUE = 'V';
    @InternalUseOnly
    private static final String legalTypes = " ABOILXFDCKHZ";

    /**
     * This is read by the no-argument constructor; changing it affects only instances created
     * afterwards.
     */
    private static Class<? extends Backend> defaultBackend = XMValueJava.class;

    /**
     * Backend implementation that is used to store the actual data.
     */
    public interface Backend {

        /*
         * Data manipulation functions
         */

        void setValue(String val);

        void setValue(byte val);

        void setValue(short val);

        void setValue(int val);

        void setValue(long val);

        void setValue(float val);

        void setValue(double val);

        void setValue(byte[] val);

        void setValue(short[] val);

        void setValue(int[] val);

        void setValue(long[] val);

        void setValue(float[] val);

        void setValue(double[] val);

        void setValue(XMValue val);

        void setValue(Data val);

        default void delete() {}

        /*
         * Stuff for container classes
         */

        void clear();

        void add(XMValue val);

        void add(String key, XMValue val);

        void put(String key, XMValue val);

        void set(int i, XMValue val);

        void set(int i, String key, XMValue val);

        void setValue(char type);

        void setValue(char type, int size, double val);

        /*
         * Metadata functions
         */

        char getFormatType();

        int size();

        boolean isScalar();

        boolean containsKey(String key);

        KVPair getPair(int i);

        XMValue get(int idx);

        XMValue get(String key);

        XMValue vectorize();

        XMValue tablize();

        XMValue keys();

        XMValue items();

        /*
         * Conversions
         */

        double toD();

        float toF();

        long toX();

        int toL();

        short toI();

        byte toB();

        String toA();

        String toZ();

    }

    /**
     * Returns the default {@link Backend} class that is instantiated when
     * {@link #XMValue()} is invoked without arguments. By default
     * {@link XMValueJava} is used.
     */
    public static Class<? extends Backend> getDefaultBackend() {
        return defaultBackend;
    }

    /**
     * Sets the default {@link Backend} class that is instantiated when
     * {@link #XMValue()} is invoked without arguments.
     * 
     * @param defaultBackend
     *            default backend class
     */
    public static void setDefaultBackend(Class<? extends Backend> defaultBackend) {
        XMValue.defaultBackend = defaultBackend;
    }

    private Backend backend;

    /*
     * Helpers for mapping key value pairs to XMValue
     */

    /**
     * Key value pair used by {@code 'K'} types.
     */
    public static final class KVPair implements Map.Entry<String, XMValue> {

        private String  key;
        private XMValue val;

        public KVPair(String key, XMValue val) {
            this.key = key;
            this.val = val;
        }

        public KVPair(Map.Entry<String, XMValue> entry) {
            key = entry.getKey();
            val = entry.getValue();
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public XMValue getValue() {
            return val;
        }

        @Override
        public String toString() {
            return key + "=" + val;
        }

        /**
         * This follows the Map.Entry contract, so a KVPair can equal any other Map.Entry with
         * equal key and value.
         */
        @Override
        public boolean equals(Object o) {
            if(!(o instanceof Map.Entry)) {
                return false;
            }

            Map.Entry<?, ?> e1 = this;
            Map.Entry<?, ?> e2 = (Map.Entry<?, ?>) o;
            return (e1.getKey() == null ? e2.getKey() == null
                : e1.getKey().equals(e2.getKey()))
                    && (e1
                        .getValue() == null ? e2.getValue() == null
                            : e1.getValue().equals(e2.getValue()));
        }

        @Override
        public int hashCode() {
            return (getKey() == null ? 0 : getKey().hashCode())
                ^ (getValue() == null ? 0 : getValue().hashCode());
        }

        /**
         * The pair is read-only: the value of an existing entry cannot be replaced through the
         * Map.Entry interface.
         */
        @Override
        public XMValue setValue(XMValue val)
            throws UnsupportedOperationException {
            throw new UnsupportedOperationException(
                "setValue(XMValue) not supported");
        }

    }

    /**
     * XMValue type conversion on a Java object. If val is already an XMValue
     * of a matching type it is returned as is, otherwise an XMValue is created
     * based on the guessed type of the Java object.
     */
    public static XMValue toXMValue(Object val) {
        return toXMValue(val, NONE, '_', null);
    }

    public static XMValue toXMValue(Object val, Object strCodecData) {
        return toXMValue(val, NONE, '_', strCodecData);
    }

    public static XMValue toXMValue(Object val, char mode, char type,
        Object strCodecData) {
        XMValue   xmval;
        Data      data;

        char targetType = type;

        if(val instanceof XMValue) {
            // short route if we already have an XMValue
            xmval = (XMValue) val;
            // The value is returned as it stands, not copied, when no target type is asked for or
            // when its type already matches; the caller then shares it.
            if(type == '_' || type == XMVALUE
                || xmval.getFormatType() == type) {
                return xmval;
            }
        }

        if(type == '_' || type == XMVALUE) {
            // A null value, or any object whose text is "None" in any case, becomes an unassigned
            // XMValue.
            if(val == null || val.toString().equalsIgnoreCase("None")) {
                // special handling for None->Null XMValue
                type = NONE;
            } else {
                // try to guess the type
                type = Convert.guessType(val, '_', 'S');

                // When the first guess yields no type, the object is converted once more with the
                // codec data and the type is guessed again with 'S' as the fallback.
                if(type == '_') {
                    // convert and guess again
                    val = Convert.o2o(val, '_', strCodecData);
                    type = Convert.guessType(val, 'S', 'S');
                }
            }
        }

        // 'N' is not one of the legal storage types, but it is accepted here and handed on to
        // Convert.o2o together with the numeric types.
        if(isNumericType(type) || type == 'N') {

            // A null numeric value becomes the int 0 (type INT_4) and not an unassigned value.
            if(val == null) {
                return new XMValue(0);
            }
            data = (Data) Convert.o2o(val, type, strCodecData);
            return new XMValue(data);

        } else if(type == ' ') {

            return new XMValue();

        } else if(Data.isString((byte) type) || type == 'S') {
            // Both the string data types and 'S' are stored as an ASCII string built from
            // toString().
            return new XMValue(val.toString());

        } else if(type == 'C') {
            throw new MidasException("Converstion from Object->XMValue for TYPE="
                + type + " not supported yet.");

        } else if(type == 'K') {
            throw new MidasException("Converstion from Object->XMValue for TYPE="
                + type + " not supported yet.");

        } else if(type == 'H' || type == 'T') {
            xmval = new XMValue(TABLE);
            Backend target = xmval.getBackend();
            Table table = Convert.o2t(val, strCodecData);
            for(String key : table.getKeys()) {
                // Each table entry is converted with the default guessing rules; the codec data is
                // not passed down to the entries.
                XMValue backendValue = XMValue.toXMValue(table.get(key));
                target.add(key, backendValue);
            }
            return xmval;

        } else {
            // An object of a type that cannot be recognised is stored as its string form only when
            // no target type was given; an explicit type that is not recognised throws.
            if(targetType == '_') {
                return new XMValue(val.toString());
            }
            throw new IllegalArgumentException("Invalid type '" + type + "'"
                + " expected one of '" + legalTypes + "'.");
        }
    }

    /**
     * Instantiates a new {@link XMValue} with a new {@link Backend} of the
     * given type.
     * 
     * @param backendType
     *            type of the new backend.
     * @throws RuntimeException
     *             if the backend can not be instantiated.
     */
    public XMValue(Class<? extends Backend> backendType) {
        try {
            // The backend class must have a public no-argument constructor; any failure is
            // rethrown as an unchecked RuntimeException.
            backend = backendType.getConstructor().newInstance();
        } catch(Exception e) {
            throw new RuntimeException("Can not instantiate " + backendType, e);
        }
    }

    /**
     * Instantiates a new {@link XMValue} with the given backend.
     * 
     * @param backend
     *            new backend
     */
    public XMValue(Backend backend) {
        this.backend = backend;
    }

    /**
     * Returns this XMValue backend.
     */
    public Backend getBackend() {
        return backend;
    }

    /**
     * Assigns a new XMValue backend. Beware that the backend contents is not
     * copied or converted when the backend is changed.
     * 
     * @param backend
     *            new backend instance.
     */
    public void setBackend(Backend backend) {
        if(backend == null) {
            throw new NullPointerException("Illegal XMValue.setBackend(null)");
        }
        this.backend = backend;
    }

    /**
     * Instantiates a new {@link XMValue} using the current default backend.
     * 
     * <p>
     * The default backend type is read as soon as the constructor is invoked so
     * changes to the default backend type do not affect existing XMValues but
     * only future instances.
     * 
     * <p>
     * The initial default backend type is {@link XMValueJava}, this type can
     * be altered calling {@link #setDefaultBackend(Class)}.
     *
     * @throws RuntimeException
     *             if the default backend can not be instantiated.
     */
    public XMValue() {
        // The default backend is read at construction time, so a later setDefaultBackend call does
        // not change existing values.
        this(defaultBackend);
    }

    /**
     * Instantiates a new {@link XMValue} of the given type using the current
     * default backend.
     */
    public XMValue(char type) {
        this();
        setFormatType(type);
    }

    /**
     * Constructs a new {@link XMValue} from given {@link Data} using the
     * current default backend.
     */
    public XMValue(Data val) {
        this();
        setValue(val);
    }

    public XMValue(String val) {
        this();
        setValue(val);
    }

    public XMValue(byte val) {
        this();
        setValue(val);
    }

    public XMValue(short val) {
        this();
        setValue(val);
    }

    public XMValue(int val) {
        this();
        setValue(val);
    }

    public XMValue(long val) {
        this();
        setValue(val);
    }

    public XMValue(float val) {
        this();
        setValue(val);
    }

    public XMValue(double val) {
        this();
        setValue(val);
    }

    public XMValue(byte[] val) {
        this();
        setValue(val);
    }

    public XMValue(short[] val) {
        this();
        setValue(val);
    }

    public XMValue(int[] val) {
        this();
        setValue(val);
    }

    public XMValue(long[] val) {
        this();
        setValue(val);
    }

    public XMValue(float[] val) {
        this();
        setValue(val);
    }

    public XMValue(double[] val) {
        this();
        setValue(val);
    }

    public XMValue(XMValue[] val) {
        this();
        setValue(val);
    }

    public XMValue(KVPair[] val) {
        this();
        setValue(val);
    }

    public XMValue(Map<String,XMValue> val) {
        this();
        setValue(val);
    }

    /*
     * /////////////////////////////////////////////////////////////////////// //
     * Basic methods implemented by XMValue
     * ///////////////////////////////////////////////////////////////////////
     */

    /* Equality and hash */

    @Override
    public final boolean equals(Object obj) {
        if(!(obj instanceof XMValue)) {
            return false;
        }

        // compare types
        XMValue  v = (XMValue) obj;
        char type = getFormatType();
        int  size = getSize();

        if(type != v.getFormatType()) {
            return false;
        }

        // compare sizes
        if(size != v.getSize()) {
            return false;
        }

        // empty vector's are equal
        if(size == 0) {
            return true;
        }

        // compare void types
        if(type == NONE) {
            return true;
        }

        if(type == ASCII || type == ASCII256) {
            // compare strings directly
            return toString().equals(v.toString());
        }

        // A one-element vector and a scalar of the same numeric type have equal type and size, so
        // they are told apart here before the scalar comparison below.
        if(isNumericType(type) && backend.isScalar() != v.backend.isScalar()) {
            return false;
        }

        if(size == 1 && isNumericType(type)) {

            // compare scalar types
            switch(type) {
            case INT_1:
                return toB() == v.toB();
            case INT_U1:
                // INT_U1 is compared through toL() so that the unsigned range 0..255 is compared
                // as int and not as a signed byte.
                return toL() == v.toL();
            case INT_2:
                return toI() == v.toI();
            case INT_4:
                return toL() == v.toL();
            case INT_8:
                return toX() == v.toX();
            case REAL_4:
                // Float.equals compares bit patterns, so NaN equals NaN and 0.0f does not equal
                // -0.0f; this keeps equals consistent with floatToIntBits in hashCode.
                return Float.valueOf(toF()).equals(v.toF());
            case REAL_8:
                return Double.valueOf(toD()).equals(v.toD());
            default:
                break;
            }
            throw new AssertionError("Invalid XMValue type '" + type + "'.");
        }

        if(type == LIST) {

            // go through values
            for(int i = 1; i <= size; i++) {
                if(!get(i).equals(v.get(i))) {
                    return false;
                }
            }
            return true;

        } else if(type == KVLIST || type == TABLE) {

            // copy if we need to delete
            XMValue v1 = type == TABLE ? items() : this;
            XMValue v2 = type == TABLE ? v.items() : v;

            // go through pairs
            for(int i = 1; i <= size; i++) {
                KVPair e1 = v1.backend.getPair(i);
                KVPair e2 = v2.backend.getPair(i);
                if(!e1.getKey().equals(e2.getKey())
                    || !e1.getValue().equals(e2.getValue())) {
                    // The temporary items() lists are released on both the early-false path and
                    // the normal path so that neither path leaves them behind.
                    if(type == TABLE) {
                        delete(v1, v2);
                    }
                    return false;
                }
            }
            if(type == TABLE) {
                delete(v1, v2);
            }
            return true;
        }

        throw new AssertionError("Invalid XMValue type '" + type + "'.");
    }

    @Override
    public final int hashCode() {
        char type = getFormatType();
        int  size = getSize();
        int  seed;

        if(type == ASCII || type == ASCII256) {
            return toString().hashCode();
        }

        // Every empty value of a given type hashes to the type character, which matches equals
        // treating all empty values of one type as equal.
        if(size == 0) {
            return type;
        }

        if(size == 1) {
            if(type == INT_8) {
                long lh = toX();
                // This folds the 64 bits into an int the same way Long.hashCode does; for example
                // 1L<<32 gives 1.
                return (int) (lh ^ (lh >>> 32));
            } else if(type == REAL_8) {
                long lh = Double.doubleToLongBits(toD());
                return (int) (lh ^ (lh >>> 32));
            } else if(isNumericType(type)) {
                switch(type) {
                case INT_1:
                    return 'B' ^ toB();
                case INT_U1:
                    return 'O' ^ toL();
                case INT_2:
                    return 'I' ^ toI();
                case INT_4:
                    return 'L' ^ toL();
                case REAL_4:
                    return Float.floatToIntBits(toF());
                default:
                    break;
                }
                throw new AssertionError(
                    "Invalid XMValue type '" + type + "'.");
            }
        }

        if(type == LIST) {
            seed = 'C';
            // mix the first (up to) 8 elements
            for(int i = 1; i <= size && i <= 8; i++) {
                // With i up to 8 the shift reaches 28 bits, so the high bits of later elements are
                // shifted out and lost.
                seed ^= get(i).hashCode() << 4 * (i - 1);
            }
            return seed;

        } else if(type == KVLIST || type == TABLE) {
            // copy if we need to delete
            XMValue v = type == TABLE ? items() : this;

            // go through (up to 8) pairs
            seed = type;
            for(int i = 1; i <= size && i <= 8; i++) {
                KVPair e = v.backend.getPair(i);
                // Because << binds tighter than ^, each of the key hash and the value hash is
                // shifted first and then XORed into seed.
                seed = seed ^ e.getKey().hashCode() << 4 * (i - 1)
                    ^ e.getValue().hashCode() << 4 * (i - 1);
            }
            if(type == TABLE) {
                delete(v);
            }
            return seed;
        }

        throw new AssertionError("Invalid XMValue type '" + type + "'.");
    }

    /* To-string */

    /**
     * Returns a string representation of this XMValue. Strings are returned
     * as is, scalars as their number text and containers with their elements
     * enclosed in braces.
     */
    @Override
    public String toString() {
        char type = getFormatType();
        int  size = getSize();
        StringBuilder str;

        if(type == NONE) {
            return "None";
        }

        if(type == ASCII) {
            return toA();
        }

        if(type == ASCII256) {
            return toZ();
        }

        if(size == 1 && isNumericType(type)) {

            // print scalar types
            switch(type) {
            case INT_1:
                return Byte.toString(toB());
            case INT_U1:
                return Integer.toString(toL());
            case INT_2:
                return Short.toString(toI());
            case INT_4:
                return Integer.toString(toL());
            case INT_8:
                return Long.toString(toX());
            case REAL_4:
                return Float.toString(toF());
            case REAL_8:
                return Double.toString(toD());
            default:
                break;
            }
            throw new AssertionError("Invalid XMValue type '" + type + "'.");
        }

        // A numeric value that is not a scalar of size 1 is printed in parentheses with no type
        // prefixes, for example (1,2); a LIST is printed in brackets with a type prefix on each
        // element, for example [L:1,D:2.0].
        if(isNumericType(type) || type == LIST) { // vector types
            // get braces for container type
            char      begin_str, end_str;
            boolean type_prefix;
            begin_str = type == LIST ? '[' : '(';
            end_str = type == LIST ? ']' : ')';
            type_prefix = type == LIST;

            // go through elements
            str = new StringBuilder();
            str.append(begin_str);
            for(int i = 1; i <= size; i++) {
                XMValue v = get(i);
                if(i != 1) {
                    str.append(',');
                }
                if(type_prefix) {
                    str.append(v.getFormatType()).append(':');
                }
                str.append(v);
            }
            str.append(end_str);
            return str.toString();

        }
        if(type == KVLIST || type == TABLE) { // key-value lists

            // get items (need to delete if temporary)
            XMValue items = (type == KVLIST) ? this : items();

            // go through pairs
            str = new StringBuilder();
            str.append('{');
            for(int i = 1; i <= size; i++) {
                KVPair pair = items.backend.getPair(i);
                String key = pair.getKey();
                XMValue val = pair.getValue();
                if(i != 1) {
                    str.append(',');
                }
                str.append(val.getFormatType()).append(':');
                str.append(key).append('=');
                str.append(val);
            }
            str.append('}');
            if(type != KVLIST) {
                delete(items);
            }
            return str.toString();
        }

        throw new AssertionError("Invalid XMValue type '" + type + "'.");
    }

    /*
     * /////////////////////////////////////////////////////////////////////// //
     * Instantiation and member functions specific to XMValue
     * ///////////////////////////////////////////////////////////////////////
     */

    /**
     * Sets this XMValue's backend to the value of the given XMValue.
     */
    public void setValue(XMValue val) {
        backend.setValue(val);
    }

    public void setValue(Data val) {
        backend.setValue(val);
    }

    public void setValue(String val) {
        backend.setValue(val);
    }

    public void setValue(byte val) {
        backend.setValue(val);
    }

    public void setValue(short val) {
        backend.setValue(val);
    }

    public void setValue(int val) {
        backend.setValue(val);
    }

    public void setValue(long val) {
        backend.setValue(val);
    }

    public void setValue(float val) {
        backend.setValue(val);
    }

    public void setValue(double val) {
        backend.setValue(val);
    }

    public void setValue(byte[] val) {
        backend.setValue(val);
    }

    public void setValue(short[] val) {
        backend.setValue(val);
    }

    public void setValue(int[] val) {
        backend.setValue(val);
    }

    public void setValue(long[] val) {
        backend.setValue(val);
    }

    public void setValue(float[] val) {
        backend.setValue(val);
    }

    public void setValue(double[] val) {
        backend.setValue(val);
    }

    /**
     * The backend is reset to an empty LIST before adding, so any previous content is replaced;
     * the elements are added as they are, not copied.
     */
    public final void setValue(XMValue[] val) {
        backend.setValue(LIST);
        for(XMValue e : val) {
            backend.add(e);
        }
    }

    /**
     * Keys are added in array order; whether duplicate keys are kept is left to the backend's add.
     */
    public final void setValue(KVPair[] val) {
        backend.setValue(KVLIST);
        for(KVPair e : val) {
            backend.add(e.getKey(), e.getValue());
        }
    }

    public void setValue(Map<String,XMValue> val) {
        // The pairs follow the iteration order of the map, so a HashMap gives no fixed order.
        backend.setValue(TABLE);
        for(Map.Entry<String,XMValue> e : val.entrySet()) {
            backend.add(e.getKey(), e.getValue());
        }
    }

    /**
     * Sets the type of the current XMValue.
     * 
     * @throws IllegalArgumentException
     *             if the type is not a legal type.
     */
    public final void setFormatType(char type) {
        if(!isLegalType(type)) {
            throw new IllegalArgumentException("Invalid type '" + type + "'"
                + " expected one of '" + legalTypes + "'.");
        }
        backend.setValue(type);
    }

    XMValue convertTo(int nitems, int spa, char mode, char type) {
        char org_type = getFormatType();
        char new_type;

        // default
        if(nitems == -1) {
            nitems = getSize();
        }
        if(spa == -1) {
            spa = 1;
            mode = 'S';
        }

        // short route
        new_type = type != '_' ? type : org_type;
        // When the type does not change, this same instance is returned, not a copy.
        if(org_type == new_type) {
            return this;
        }

        // convert a copy to the new type
        XMValue rc = this.copy();
        rc.setFormatType(new_type);
        return rc;
    }

    public final void setValue(char type, double val)
        throws UnsupportedOperationException {
        setValue(type, 1, val);
    }

    /**
     * Sets the current XMValue to the given type, size and value.
     */
    public final void setValue(char type, int size, double val)
        throws UnsupportedOperationException {
        if(!isLegalType(type)) {
            throw new IllegalArgumentException("Invalid type '" + type + "'"
                + " expected one of '" + legalTypes + "'.");
        }
        // Positional typed assignment is refused on TABLE and KVLIST values.
        if(isStringKeyed()) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.get(int) with type " + getTypeName() + ".");
        }
        backend.setValue(type, size, val);
    }

    /**
     * Returns this XMValue type.
     */
    public char getFormatType() {
        return backend.getFormatType();
    }

    /**
     * Returns the name of this XMValue's type.
     */
    public final String getTypeName() {
        return getTypeName(getFormatType());
    }

    /**
     * Returns true if the XMValue is a simple numerical type. Returns false if
     * otherwise.
     */
    public final boolean isNumericType() {
        return isNumericType(getFormatType());
    }

    /**
     * Returns true if the XMValue is a basic entity.
     */
    public final boolean isBasicType() {
        return isBasicType(getFormatType());
    }

    /**
     * Returns true if the XMValue is a container.
     */
    public final boolean isContainer() {
        return isContainer(getFormatType());
    }

    /**
     * Returns true if the XMValue is a container that supports string key
     * indices.
     */
    public final boolean isStringKeyed() {
        return isStringKeyed(getFormatType());
    }

    /**
     * A numeric scalar is not treated as a vector, so append and set(int, ...) are refused on it;
     * only numeric vectors, LISTs and KVLISTs qualify.
     */
    private final boolean isVectorOrList() {
        char type = getFormatType();
        return (isNumericType(getFormatType()) && !backend.isScalar())
            || type == LIST || type == KVLIST;
    }

    /**
     * Creates a copy of this XMValue using a new backend of the same class as
     * this XMValue's backend.
     * 
     * @return copy of this XMValue.
     */
    public final XMValue copy() {
        // The copy uses the same backend class as this value and not the current default backend.
        XMValue copy = new XMValue(backend.getClass());
        copy.setValue(this);
        return copy;
    }

    /*
     * /////////////////////////////////////////////////////////////////////// //
     * Container / Map / List style functions
     * ///////////////////////////////////////////////////////////////////////
     */

    /**
     * Returns the number of elements in this XMValue.
     */
    public int size() {
        return backend.size();
    }

    /**
     * Returns the number of elements in this XMValue.
     */
    public final int getSize() {
        return size();
    }

    /**
     * Returns true if this XMValue has no elements.
     */
    public final boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Returns the XMValue at the specified (1-based) position in this vector
     * or list.
     */
    public final XMValue get(int i)
        throws UnsupportedOperationException, ArrayIndexOutOfBoundsException {
        // A TABLE has no positional access; use items() to get a list that can be indexed.
        if(this.getFormatType() == TABLE) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.get(int) with a TABLE.");
        }
        if(i < 1 || i > size()) {
            throw new ArrayIndexOutOfBoundsException("Can not get element " + i
                + " in XMValue with only " + size() + " elements.");
        }
        return backend.get(i);
    }

    /**
     * Returns the XMValue corresponding to the given key.
     */
    public final XMValue get(String key) {
        if(isStringKeyed()) {
            return backend.get(key);
        } else {
            // For types without string keys, the key is parsed as a number and used as a 1-based
            // index, for example "2" gets element 2.
            return get(Convert.s2l(key));
        }
    }

    /**
     * Replaces the element at the specified position in this vector or list with
     * the specified value, or sets the key-value pair at that position for key
     * value lists.
     */
    public final void set(int i, XMValue val) {
        char type = getFormatType();

        if(type == KVLIST) {
            // For a KVLIST target the value must be a TABLE or KVLIST, or have exactly one
            // element; the pair taken from it is written at position i.
            if(!val.isStringKeyed() && val.size() != 1) {
                throw new UnsupportedOperationException(
                    "Can only use XMValue.set(int,XMValue) on a KVLIST if the "
                        + "value passed in is a TABLE or KVLIST os size 1; "
                        + "given " + val.getTypeName() + " of size "
                        + val.size() + ".");
            }
            // copy first pair from the given value to set the current KVList
            KVPair pair = val.backend.getPair(1);
            backend.set(i, pair.getKey(), pair.getValue());
            return;
        }

        // For an ASCII value, index 1 replaces the whole string with the text of val, and the size
        // and container checks below are not applied.
        if(i == 1 && type == ASCII) {
            backend.setValue(val.toA());
            return;
        }

        // Indexes are 1-based, so the valid range is 1..size().
        if(i < 1 || i > size()) {
            throw new ArrayIndexOutOfBoundsException("Can not set element " + i
                + " in XMValue with only " + size() + "elements.");
        }
        if(!isVectorOrList()) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.set(int,XMValue) with type "
                    + getTypeName() + ".");
        }

        backend.set(i, val);
    }

    /**
     * Puts the given value under the given key for string keyed XMValues,
     * otherwise the key is converted to an index and the element at that
     * position is set.
     *
     * @param key
     *      The key corresponding to the value to be inserted to the XMValue.
     * @param val
     *      The value of the key/value pair to be inserted in the XMValue.
     */
    public final void set(String key, XMValue val) {
        if(isStringKeyed()) {
            backend.put(key, val);
        } else {
            set(Convert.s2l(key), val);
        }
    }

    /**
     * Same as {@link #set(String, XMValue)}.
     *
     * @param key
     *      The key corresponding to the value to be inserted to the XMValue.
     * @param val
     *      The value of the key/value pair to be inserted in the XMValue.
     */
    public final void put(String key, XMValue val) {
        set(key, val);
    }

    /**
     * Like {@link #set(int, XMValue)} but converts the given object with
     * {@link #toXMValue(Object)} first and returns the converted value.
     */
    public final XMValue set(int i, Object val) {
        XMValue v = toXMValue(val);
        set(i, v);
        return v;
    }

    /**
     * Like {@link #set(String, XMValue)} but converts the given object with
     * {@link #toXMValue(Object)} first and returns the converted value.
     */
    public final XMValue set(String key, Object val) {
        XMValue v = toXMValue(val);
        set(key, v);
        return v;
    }

    /**
     * Returns {@code true} if the XMValue has the given key defined.
     *
     * @param key
     *      The key to look for.
     *
     * @return {@code true} if the XMValue contains the given key.
     */
    public final boolean containsKey(String key)
        throws UnsupportedOperationException {
        if(!isStringKeyed()) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.containsKey(String) with type "
                    + getTypeName() + ".");
        }
        return backend.containsKey(key);
    }

    /**
     * Adds the specified value to the end of this vector or list.
     */
    public final void append(XMValue val)
        throws UnsupportedOperationException {
        if(!isVectorOrList()) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.append(XMValue) with type "
                    + getTypeName() + ".");
        }
        backend.add(val);
    }

    /**
     * Appends the key-value pair represented by the given {@link KVPair} to
     * this KVList or Table.
     * 
     * @param val
     *      The key-value pair to be appended to this KVList of Table.
     */
    public final void append(XMValue.KVPair val)
        throws UnsupportedOperationException {
        if(!isStringKeyed()) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.append(KVPair) with type "
                    + getTypeName() + ".");
        }
        backend.add(val.getKey(), val.getValue());
    }

    /**
     * Appends the key-value pairs in the given XMValue to this Table or KVList.
     *
     * @param val
     *     The XMValue holding the key-value pairs to be appended to this
     *      Table or KVList.
     */
    public final void merge(XMValue val)
        throws UnsupportedOperationException {
        char this_type = getFormatType();
        char merge_type = val.getFormatType();

        // need string keys and destination container
        if(!isStringKeyed(this_type) || !isStringKeyed(merge_type)) {
            throw new UnsupportedOperationException(
                "Incompatible types for XMValue.merge(XMValue) "
                    + getTypeName(this_type) + " and "
                    + getTypeName(merge_type) + ".");
        }

        // copy if we need to delete
        XMValue prevVal = val;
        // A KVLIST source is read in place; a TABLE source is first turned into a temporary
        // items() list, which is read by position and then released.
        if(val.getFormatType() != KVLIST) {
            val = val.items();
        }

        Backend src = val.backend;
        // Pairs are read from index 1 up to size, as in equals, hashCode and toString.
        for(int i = 1; i <= val.size(); i++) {
            KVPair pair = src.getPair(i);
            backend.add(pair.getKey(), pair.getValue());
        }

        // Only the temporary items() list is released; the caller's value is left intact.
        if(prevVal != val) {
            delete(val);
        }
    }

    /**
     * Puts the key-value pairs in the given XMValue into this Table or KVList.
     *
     * @param val
     *      The XMValue holding the key-value pairs to be put into this
     *      Table or KVList.
     */
    public final void update(XMValue val)
        throws UnsupportedOperationException {
        char this_type = getFormatType();
        char merge_type = val.getFormatType();

        // need string keys and destination container
        if(!isStringKeyed(this_type) || !isStringKeyed(merge_type)) {
            throw new UnsupportedOperationException(
                "Incompatible types for XMValue.update(XMValue) "
                    + getTypeName(this_type) + " and "
                    + getTypeName(merge_type) + ".");
        }

        // copy if we need to delete
        XMValue prevVal = val;
        // The source is read the same way as in merge: a KVLIST in place, a TABLE through a
        // temporary items() list.
        if(val.getFormatType() != KVLIST) {
            val = val.items();
        }

        Backend src = val.backend;
        for(int i = 1; i <= val.size(); i++) {
            KVPair pair = src.getPair(i);
            // put is used instead of add, so an existing key is replaced and not appended again;
            // with a TABLE as the source, the pairs are visited in items() order.
            backend.put(pair.getKey(), pair.getValue());
        }

        // As in merge, only the temporary items() list is released.
        if(prevVal != val) {
            delete(val);
        }
    }

    /**
     * Removes all of the elements from this XMValue.
     */
    public void clear() {
        backend.clear();
    }

    /*
     * /////////////////////////////////////////////////////////////////////// //
     * Functions that operate on Vectors and Lists
     * ///////////////////////////////////////////////////////////////////////
     */

    /**
     * Returns a vector form of this XMValue. Lists, key-value lists and
     * numeric vectors are copied, numeric scalars are vectorized by the
     * backend.
     * 
     * @return A new vector containing the vectorized value.
     */
    public final XMValue vectorize() throws UnsupportedOperationException {
        char type = getFormatType();
        if(type == LIST) {
            return copy();
        }
        if(type == KVLIST) {
            return copy();
        }
        if(!isNumericType(type)) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.vectorize() with type " + getTypeName()
                    + ".");
        }
        // A numeric scalar is turned into a vector by the backend; a value that is already a
        // vector is copied instead.
        if(backend.isScalar()) {
            return backend.vectorize();
        }
        return copy();
    }

    /**
     * Creates a Table from this Table or Key-Value List.
     */
    public final XMValue tablize() throws UnsupportedOperationException {
        if(!isStringKeyed()) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.tablize();
    }

    /*
     * /////////////////////////////////////////////////////////////////////// //
     * Functions that operate on Tables and Key-Value Lists
     * ///////////////////////////////////////////////////////////////////////
     */

    /**
     * Returns the keys from a Table or Key-Value List.
     */
    public final XMValue keys() throws UnsupportedOperationException {
        if(!isStringKeyed()) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.keys();
    }

    /**
     * Returns the key-value pairs from a Table or a Key-Value List.
     */
    public final XMValue items() throws UnsupportedOperationException {
        if(!isStringKeyed()) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.items();
    }

    /*
     * /////////////////////////////////////////////////////////////////////// //
     * Conversions
     * ///////////////////////////////////////////////////////////////////////
     */

    /**
     * Returns this XMValue as a double.
     */
    public final double toD() throws UnsupportedOperationException {
        if(getFormatType() == TABLE) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.toD();
    }

    /**
     * Returns this XMValue as a float.
     */
    public final float toF() throws UnsupportedOperationException {
        if(getFormatType() == TABLE) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.toF();
    }

    /**
     * Returns this XMValue as a long.
     */
    public final long toX() throws UnsupportedOperationException {
        if(getFormatType() == TABLE) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.toX();
    }

    /**
     * Returns this XMValue as an int.
     */
    public final int toL() throws UnsupportedOperationException {
        if(getFormatType() == TABLE) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.toL();
    }

    /**
     * Returns this XMValue as a short.
     */
    public final short toI() throws UnsupportedOperationException {
        if(getFormatType() == TABLE) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.toI();
    }

    /**
     * Returns this XMValue as a byte.
     */
    public final byte toB() throws UnsupportedOperationException {
        if(getFormatType() == TABLE) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.toB();
    }

    public final String toA() throws UnsupportedOperationException {
        if(getFormatType() == TABLE) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.toA();
    }

    public final String toZ() throws UnsupportedOperationException {
        if(getFormatType() == TABLE) {
            throw new UnsupportedOperationException(
                "Can not use XMValue.tablize() with type " + getTypeName()
                    + ".");
        }
        return backend.toZ();
    }

    /**
     * Returns this XMValue as a {@link Number}:
     * 
     * <ul>
     * <li> {@link #REAL_8} returns {@link Double}
     * <li> {@link #REAL_4} returns {@link Float}
     * <li> {@link #INT_1} returns {@link Byte}
     * <li> {@link #INT_2} returns {@link Short}
     * <li> {@link #INT_4} returns {@link Integer}
     * <li> {@link #INT_8} returns {@link Long}
     * <li> Otherwise, returns {@link Double}
     * </ul>
     */
    public Number toNumber() {
        // INT_U1 has no case of its own, so it falls to the default and is returned as a Double.
        switch(getFormatType()) {
        case INT_1:
            return toB();
        case INT_2:
            return toI();
        case INT_4:
            return toL();
        case INT_8:
            return toX();
        case REAL_4:
            return toF();
        case REAL_8:
            return toD();
        default:
            break;
        }
        return toD();
    }

    /*
     * /////////////////////////////////////////////////////////////////////// //
     * Static and internal helper functions
     * ///////////////////////////////////////////////////////////////////////
     */

    /**
     * Returns the name of the given type.
     */
    public static String getTypeName(char type) {
        switch(type) {
        case NONE:
            return "None";
        case ASCII:
            return "ASCII";
        case ASCII256:
            return "ASCII256";
        case INT_1:
            return "int_1";
        case INT_U1:
            return "int_u1";
        case INT_2:
            return "int_2";
        case INT_4:
            return "int_4";
        case INT_8:
            return "int_8";
        case REAL_4:
            return "real_4";
        case REAL_8:
            return "real_8";
        case LIST:
            return "List";
        case KVLIST:
            return "KVList";
        case TABLE:
            return "Table";
        default:
            break;
        }
        return "Unknown";
    }

    /**
     * Returns true if the XMValue data type is a simple numerical type. Returns
     * false otherwise.
     */
    public static boolean isNumericType(char type) {
        switch(type) {
        case INT_1:
            return true;
        case INT_U1:
            return true;
        case INT_2:
            return true;
        case INT_4:
            return true;
        case INT_8:
            return true;
        case REAL_4:
            return true;
        case REAL_8:
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Returns {@code true} if the XMValue data type is a basic entity.
     */
    public static boolean isBasicType(char type) {
        return type == ASCII || type == ASCII256 || isNumericType(type);
    }

    /**
     * Returns {@code true} if the XMValue data type is a container.
     */
    public static boolean isContainer(char type) {
        return (type == LIST || type == KVLIST || type == TABLE);
    }

    /**
     * Checks if the given type is keyed by {@code String}, that is
     * {@code (type == KVLIST || type == TABLE)}.
     */
    public static boolean isStringKeyed(char type) {
        return type == KVLIST || type == TABLE;
    }

    public static boolean isLegalType(char type) {
        // Only the characters listed in legalTypes are accepted; XMVALUE ('V') is not one of them.
        return legalTypes.indexOf(type) >= 0;
    }

    /*
     * /////////////////////////////////////////////////////////////////////// //
     * Additional helper methods
     * ///////////////////////////////////////////////////////////////////////
     */

    /**
     * Calls {@link #delete()} on the given XMValues.
     */
    public static void delete(XMValue... values) {
        // Each argument must be non-null, or a NullPointerException is thrown part way through the
        // list.
        for(XMValue val : values) {
            val.delete();
        }
    }

    /**
     * Calls {@link Backend#delete()} on the backend of this XMValue.
     */
    public void delete() {
        backend.delete();
    }

}
