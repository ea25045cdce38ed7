/*
 * Keeps a set of enum flags as bits, one per constant at its ordinal, with set, clear, toggle and
 * subset tests that take a flag, its name or another mask. forType picks the storage from the
 * enum's constant count: an int for up to 32, a long for up to 64, a BitSet beyond that. Each
 * subclass overrides every bit operation for its own field. Masks built by constant() refuse
 * changes with ConstantValueException, and copy() returns an editable clone. The legacy forms
 * mirror the bits into a public int field of another object by reflection, reading it before
 * queries and writing it after changes.
 */
package nxm.sys.lib;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.regex.Pattern;

import nxm.sys.inc.InternalUseOnly;

public class MaskValue<E extends Enum<E>> implements Cloneable {
	/**
	 * Splits mask text on a comma or a vertical bar, so "A,B" and "A|B" parse alike.
	 */
	private final static Pattern SEPARATOR = Pattern.compile("[,|]");

	/**
	 * Enum class whose constants give the flag positions; equals compares it by identity, so masks
	 * of different enums never match.
	 */
	protected final Class<E> type;
	/**
	 * When true every mutator throws ConstantValueException; constant() raises it only after the
	 * initial flags are applied, and copy() clears it on the clone.
	 */
	protected boolean isFinal;
	/**
	 * Bit i holds the flag with ordinal i in the int form; the long and BitSet subclasses never
	 * write it and keep their bits in their own fields.
	 */
	protected int value;
	
	/**
	 * Low len bits, used by setAll and setHexValue; it is zero for subclasses built with the
	 * one-argument constructor, which keep their own mask or length.
	 */
	private final int bitMask;
	
	/**
	 * Used by the long and BitSet forms, so the int mask stays zero for them.
	 */
	protected MaskValue(Class<E> type) {
		this.type = type;
		this.bitMask = 0;
	}
	
	/**
	 * Builds a mask of the lowest len bits: len 3 gives 0b111 = 7, and len 32 sets every bit
	 * including the sign bit, giving -1.
	 */
	private MaskValue(Class<E> type,int len) {
		int bm=0;
		for(int i=0;i<len;++i) {
			bm |= 1<<i;
		}
		this.type=type;
		this.bitMask = bm;
	}
	
	/**
	 * Shallow copy that also copies isFinal; the class is Cloneable, so the AssertionError branch
	 * is not expected to run.
	 */
	@Override @SuppressWarnings("unchecked")
	public MaskValue<E> clone() {
		try {
			return (MaskValue<E>) super.clone();
		} catch(CloneNotSupportedException e) {
			throw new AssertionError("Could not clone instance of "+getClass());
		}
	}
	
	/**
	 * Returns an editable copy.
	 */
	public MaskValue<E> copy() {
		// The clone is made with clone() (the BitSet form copies its bits); only isFinal is
		// changed on it.
		final MaskValue<E> mv = clone();
		mv.isFinal=false;
		return mv;
	}

	/**
	 * Chooses the representation from the constant count, then sets each given value; with no
	 * values the mask starts empty. Example: an enum of 40 constants gets the long form with its
	 * low 40 bits as the full mask.
	 */
	public static <E extends Enum<E>> MaskValue<E> forType(final Class<E> type,final E...values) {
		MaskValue<E> mv;
		final int len = type.getEnumConstants().length;
		if(len<=32) mv=new MaskValue<>(type,len);
		else if(len<=64) mv=new MaskValueLong<>(type,len);
		else mv=new MaskValueBitSet<>(type,len);
		for(E v : values) mv.set(v);
		return mv;
	}

	/**
	 * Looks up the public field by name on the object's runtime class; any lookup failure becomes
	 * an IllegalArgumentException naming the field.
	 */
	public static <E extends Enum<E>> MaskValue<E> forLegacyField(final Object legacyObject,final String legacyField,final Class<E> type,final E...values) {
		final Field f;
		try {
			f = legacyObject.getClass().getField(legacyField);
		} catch(Exception e) {
			throw new IllegalArgumentException("Can not access field "+legacyField+" in "+legacyObject);
		}
		return forLegacyField(legacyObject,f,type,values);
	}

	/**
	 * Only int and long storage can mirror a field, so enums of more than 64 constants are
	 * refused. The given values are set after the constructor has read the field, so they are
	 * added to its current bits and written back to it.
	 */
	public static <E extends Enum<E>> MaskValue<E> forLegacyField(final Object legacyObject,final Field legacyField,final Class<E> type,final E...values) {
		MaskValue<E> mv;
		final int len = type.getEnumConstants().length;
		if(len<=32) mv=new MaskValueLegacy32<>(legacyObject,legacyField,type,len);
		else if(len<=64) mv=new MaskValueLegacy64<>(legacyObject,legacyField,type,len);
		else throw new IllegalArgumentException("Legacy mask values only support 64 flags.");
		for(E v : values) mv.set(v);
		return mv;
	}

	/**
	 * The enum class comes from the first value, so at least one value is required; an empty call
	 * fails on the array index.
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Enum<E>> MaskValue<E> with(final E...values) {
		return forType(values[0].getDeclaringClass(),values);
	}

	/**
	 * The flags are set before isFinal is raised, because set() throws once the mask is final.
	 */
	public static <E extends Enum<E>> MaskValue<E> constant(final Class<E> type,final E...values) {
		final MaskValue<E> mv = forType(type,values);
		mv.isFinal=true;
		return mv;
	}

	public static <E extends Enum<E>> MaskValue<E> constant(final E...values) {
		MaskValue<E> mv = with(values);
		mv.isFinal=true;
		return mv;
	}

	/**
	 * Parses into a fresh empty mask that is also its own default, so a null text or a leading
	 * DEFAULT or DEF yields the flags set so far, which are none.
	 */
	public static final <E extends Enum<E>> MaskValue<E> fromString(final CharSequence maskStr,final Class<E> type) {
		final MaskValue<E> mv = forType(type);
		mv.setValue(maskStr,mv);
		return mv;
	}
	
	/**
	 * Starts from an editable copy of current, or of def when current is null, so +, - and ~
	 * tokens modify that start value, while DEFAULT resets to def. Example: current {A}, def {B}:
	 * "+C" gives {A,C} and "DEF,+C" gives {B,C}.
	 */
	public static final <E extends Enum<E>> MaskValue<E> fromString(final CharSequence maskStr,final MaskValue<E> current,final MaskValue<E> def) {
		final MaskValue<E> mv = (current==null ? def.copy() : current.copy());
		mv.setValue(maskStr,def);
		return mv;
	}
	
	/**
	 * Equal only for the same enum class and the same int bits; the long and BitSet forms override
	 * this to compare their own fields.
	 */
	@Override
	public synchronized boolean equals(final Object obj) {
		if(obj instanceof MaskValue) {
			final MaskValue<?> mv = (MaskValue<?>) obj;
			return mv.type==type && mv.value==value;
		} else return false;
	}
	
	@Override
	public synchronized int hashCode() {return value;}

	/**
	 * Writes a leading bar and then each set flag followed by a bar, so flags A and C give "|A|C|"
	 * and an empty mask gives "|". setValue(CharSequence) reads this back, because the empty first
	 * token clears the mask.
	 */
	@Override
	public synchronized String toString() {
		StringBuilder str = new StringBuilder("|");
		for(E flag : type.getEnumConstants()) {
			if(isSet(flag)) {
				str.append(flag).append('|');
			}
		}
		return str.toString();
	}

	/**
	 * The bit position is the ordinal; an int shift is enough here because this form is only
	 * chosen for at most 32 constants.
	 */
	public synchronized boolean isSet(final E flag) {
		return (value & (1<<flag.ordinal()))!=0;
	}
	public synchronized void set(final E flag) {
		if(isFinal) throw new ConstantValueException();
		value |= (1<<flag.ordinal());
	}
	public synchronized void unset(final E flag) {
		if(isFinal) throw new ConstantValueException();
		value &= ~(1<<flag.ordinal());
	}
	public synchronized void toggle(final E flag) {
		if(isFinal) throw new ConstantValueException();
		value ^= (1<<flag.ordinal());
	}

	/**
	 * True when every bit of mv is also set here, so an empty mv is always contained.
	 */
	public synchronized boolean isSet(final MaskValue<E> mv) {
		return (value & mv.value)==mv.value;
	}
	public synchronized void set(final MaskValue<E> mv) {
		if(isFinal) throw new ConstantValueException();
		value |= mv.value;
	}
	public synchronized void unset(final MaskValue<E> mv) {
		if(isFinal) throw new ConstantValueException();
		value &= ~mv.value;
	}
	public synchronized void toggle(final MaskValue<E> mv) {
		if(isFinal) throw new ConstantValueException();
		value ^= mv.value;
	}
	public synchronized void setValue(final MaskValue<E> mv) {
		if(isFinal) throw new ConstantValueException();
		value = mv.value;
	}
	
	public synchronized void setAll() {
		if(isFinal) throw new ConstantValueException();
		value = bitMask;
	}
	public synchronized void setNone() {
		if(isFinal) throw new ConstantValueException();
		value=0;
	}

	/**
	 * Resolves a name against the constants' toString, first exactly and then ignoring case, so an
	 * exact match wins over a case-only match on another constant. On failure the message lists
	 * the constants whose field lacks InternalUseOnly; a constant whose toString names no public
	 * field is listed too.
	 */
	private final E fromString(final String str) throws IllegalArgumentException {
		final E[] enums = type.getEnumConstants();
		ArrayList<E> validEnumValues = new ArrayList<E>();
		for(final E e : enums) {
			if(e.toString().equals(str)) return e;
		}
		for(final E e : enums) {
			final String enumStr = e.toString();
			if(enumStr.equalsIgnoreCase(str)) return e;
			boolean isInternalUseOnly = false;
			try {
				isInternalUseOnly = e.getClass().getField(enumStr).isAnnotationPresent(InternalUseOnly.class);
			} catch(NoSuchFieldException ex) {}
			if(!isInternalUseOnly){
				validEnumValues.add(e);
			}
		}
		throw new IllegalArgumentException("Mask value '"+str+"' not found in "+validEnumValues+"");
	}
	
	public final void setValue(final E flag,final boolean on) {
		if(on) set(flag); else unset(flag);
	}
	/**
	 * The name is resolved first, so an unknown name throws IllegalArgumentException before
	 * anything changes.
	 */
	public final void setValue(final String flag,final boolean on) {
		setValue(fromString(flag),on);
	}
	
	public final boolean getValue(final E flag) {
		return isSet(flag);
	}
	public final boolean getValue(final String flag) {
		return isSet(flag);
	}
	
	public final boolean isSet(final String flag) {
		return isSet(fromString(flag));
	}
	/**
	 * The name-based forms dispatch to the E overloads, so subclass overrides, including the
	 * legacy field sync, still apply.
	 */
	public final void set(final String flag) {
		set(fromString(flag));
	}
	public final void unset(final String flag) {
		unset(fromString(flag));
	}
	public synchronized void toggle(final String flag) {
		toggle(fromString(flag));
	}

	public final void setValue(final MaskValue<E> mv,final boolean on) {
		if(on) set(mv); else unset(mv);
	}
	public final boolean getValue(final MaskValue<E> mv) {
		return isSet(mv);
	}
	
	/**
	 * Parses the whole text while holding this mask's lock. Null means DEFAULT. Text accepted by
	 * StringUtil.isHexInteger is applied as raw bits through setHexValue and reported through
	 * Shell.deprecate; any other text is applied token by token, left to right.
	 */
	public final synchronized void setValue(CharSequence maskStr,final MaskValue<E> def) {
		if(maskStr==null) {maskStr="DEFAULT"; }
		if(StringUtil.isHexInteger(maskStr.toString())) {
			setHexValue(Convert.o2l(maskStr));
			Shell.deprecate("Use of HEX for mask values is deprected, use " + this + " in place of " + maskStr);
			return;
		}
		
		String[] tokens = SEPARATOR.split(maskStr);
		// Split drops trailing empty tokens, so text made only of separators, such as "|" or ",,",
		// yields no tokens and clears the mask.
		if(tokens.length==0) { setNone(); return; }
		
		for(int i=0;i<tokens.length;++i) {
			final String token=tokens[i];
			// Keywords count only as the first token; later ALL, NONE or DEFAULT tokens are looked
			// up as flag names.
			if(i==0) {
				if(token.equalsIgnoreCase("DEFAULT")) { setValue(def); continue; }
				if(token.equalsIgnoreCase("DEF")) { setValue(def); continue; }
				if(token.equalsIgnoreCase("ALL")) { setAll(); continue; }
				if(token.equalsIgnoreCase("NONE")) { setNone(); continue; }
				// An empty first token comes from a leading separator, as in toString output.
				if(token.equalsIgnoreCase("")) { setNone(); continue; }
			}

			// Empty tokens from doubled separators, as in "A,,B", are skipped.
			if(token.length() == 0) continue;
			final char op = token.charAt(0);
			
			// a leading plain flag replaces the current value instead of modifying it
			if(i==0 && op!='+' && op!='-' && op!='~') setNone();
			// Example: "A,-B" clears, sets A and then clears B. "+A,~B" keeps the current flags,
			// adds A and flips B. A plain token after the first only adds its flag.
			switch(op) {
				case '+': set(token.substring(1)); break;
				case '-': unset(token.substring(1)); break;
				case '~': toggle(token.substring(1)); break;
				default: set(token); break;
			}
		}
	}
	
	/**
	 * Keeps only bits of existing constants: with 3 constants, bitMask 7 turns 0x0F into 7. The
	 * legacy int form is pushed to its field here because the direct assignment bypasses its
	 * overridden mutators.
	 */
	public final synchronized void setHexValue(final int val) {
		if(this.type.getEnumConstants().length>32) {throw new UnsupportedOperationException("Can not get hex mask value for "+this.type); }
		value = val&bitMask;
		if(this instanceof MaskValueLegacy32) ((MaskValueLegacy32<?>) this).setLegacy();
	}
	
	/**
	 * Returns the raw int bits; refused for enums of more than 32 constants, whose bits are not
	 * held in value.
	 */
	public final synchronized int getHexValue() {
		if(this.type.getEnumConstants().length>32) {throw new UnsupportedOperationException("Can not get hex mask value for "+this.type); }
		return value;
	}
	
	/**
	 * Bit for a single flag: ordinal 3 gives 8.
	 */
	public static <E extends Enum<E>> int getHexValue(final E value) {
		final Class<?> type = value.getDeclaringClass();
		if(type.getEnumConstants().length>32) {throw new UnsupportedOperationException("Can not get hex mask value for "+type); }
		
		return (1<<value.ordinal());
	}
	
	/**
	 * Thrown by every mutator of a mask whose isFinal is set.
	 */
	private static final class ConstantValueException extends UnsupportedOperationException {
		private static final long serialVersionUID = 2010061000290L;
		public ConstantValueException() {
			super("Can not modify a MaskValue created with MaskValue.constant(..)");
		}
	}
	
	/**
	 * Long form for 33 to 64 constants; it overrides every bit operation and leaves the inherited
	 * int value unused. Mask arguments are cast to this class, so they must use the same
	 * representation, which forType gives for the same enum.
	 */
	private static class MaskValueLong<E extends Enum<E>> extends MaskValue<E> {
		protected long val;
		/**
		 * Low len bits; it shadows the inherited int mask, which stays zero here.
		 */
		private final long bitMask;
		
		private MaskValueLong(Class<E> type, int len) {
			super(type);
			long bm=0L;
			for(int i=0;i<len;++i) {
				bm |= 1L<<i;
			}
			this.bitMask = bm;
		}
		
		@Override
		public synchronized boolean equals(Object obj) {
			if(obj instanceof MaskValueLong) {
				MaskValueLong<?> mvl = (MaskValueLong<?>) obj;
				return mvl.type==type && mvl.val==val;
			} else return false;
		}

		@Override
		public synchronized int hashCode() {
			// Folds the high 32 bits onto the low 32, so flags with ordinal 32 and up still affect
			// the hash.
			return (int) ((val>>>32) ^ val);
		}
		
		@Override
		public synchronized void setAll() {
			if(isFinal) throw new ConstantValueException();
			val = bitMask;
		}

		@Override
		public synchronized void setNone() {
			if(isFinal) throw new ConstantValueException();
			val=0L;
		}
		
		@Override
		public synchronized boolean isSet(E flag) {
			// Uses a long shift; an int shift would wrap ordinals 32 and up onto the low bits,
			// since 1<<32 is 1.
			return (val & (1L<<flag.ordinal()))!=0L;
		}
	
		@Override
		public synchronized void set(final E flag) {
			if(isFinal) throw new ConstantValueException();
			val |= (1L<<flag.ordinal());
		}
		
		@Override
		public synchronized void unset(final E flag) {
			if(isFinal) throw new ConstantValueException();
			val &= ~(1L<<flag.ordinal());
		}
		
		@Override
		public synchronized void toggle(final E flag) {
			if(isFinal) throw new ConstantValueException();
			val ^= (1L<<flag.ordinal());
		}

		@Override
		public synchronized boolean isSet(final MaskValue<E> mv) {
			final MaskValueLong<E> mvl = (MaskValueLong<E>) mv;
			return (val & mvl.val)==mvl.val;
		}
		
		@Override
		public synchronized void set(final MaskValue<E> mv) {
			if(isFinal) throw new ConstantValueException();
			final MaskValueLong<E> mvl = (MaskValueLong<E>) mv;
			val |= mvl.val;
		}
		
		@Override
		public synchronized void unset(final MaskValue<E> mv) {
			if(isFinal) throw new ConstantValueException();
			final MaskValueLong<E> mvl = (MaskValueLong<E>) mv;
			val &= ~mvl.val;
		}
		
		@Override
		public synchronized void toggle(final MaskValue<E> mv) {
			if(isFinal) throw new ConstantValueException();
			final MaskValueLong<E> mvl = (MaskValueLong<E>) mv;
			val ^= mvl.val;
		}
		
		@Override
		public synchronized void setValue(final MaskValue<E> mv) {
			if(isFinal) throw new ConstantValueException();
			final MaskValueLong<E> mvl = (MaskValueLong<E>) mv;
			val = mvl.val;
		}
	}
	
	/**
	 * BitSet form for more than 64 constants; len bounds setAll, while every other operation
	 * touches only the ordinals given.
	 */
	private final static class MaskValueBitSet<E extends Enum<E>> extends MaskValue<E> {
		private BitSet bs;
		private final int len;
		
		private MaskValueBitSet(final Class<E> type,final int len) {
			super(type);
			this.bs=new BitSet(len);
			this.len=len;
		}

		/** A copy gets its own bits, so changing it leaves this mask alone. */
		@Override @SuppressWarnings("unchecked")
		public MaskValueBitSet<E> clone() {
			final MaskValueBitSet<E> mv = (MaskValueBitSet<E>) super.clone();
			mv.bs = (BitSet) bs.clone();
			return mv;
		}
		
		@Override
		public synchronized boolean equals(final Object obj) {
			if(obj instanceof MaskValueBitSet) {
				final MaskValueBitSet<?> mvbs = (MaskValueBitSet<?>) obj;
				// BitSet.equals compares only which bits are set, not capacity, so equal flag sets
				// match.
				return mvbs.type==type && bs.equals(mvbs.bs);
			} else return false;
		}

		@Override
		public synchronized int hashCode() {
			return bs.hashCode();
		}

		@Override
		public synchronized void setAll() {
			if(isFinal) throw new ConstantValueException();
			// Sets bits 0 to len-1; the end index is exclusive.
			bs.set(0,len,true);
		}

		@Override
		public synchronized void setNone() {
			if(isFinal) throw new ConstantValueException();
			bs.clear();
		}

		@Override
		public synchronized boolean isSet(final E flag) {
			return bs.get(flag.ordinal());
		}
	
		@Override
		public synchronized void set(final E flag) {
			if(isFinal) throw new ConstantValueException();
			bs.set(flag.ordinal());
		}
		
		@Override
		public synchronized void unset(final E flag) {
			if(isFinal) throw new ConstantValueException();
			bs.clear(flag.ordinal());
		}

		@Override
		public synchronized void toggle(final E flag) {
			if(isFinal) throw new ConstantValueException();
			bs.flip(flag.ordinal());
		}

		@Override
		public synchronized boolean isSet(final MaskValue<E> mv) {
			final MaskValueBitSet<E> mvbs = (MaskValueBitSet<E>) mv;
			// Works on a copy so the AND leaves this mask's bits untouched; the copy ANDed with
			// mvbs equals mvbs exactly when every flag of mv is set here.
			final BitSet temp = bs.get(0, bs.length());
			temp.and(mvbs.bs);
			return temp.equals(mvbs.bs);
		}
		
		@Override
		public synchronized void set(final MaskValue<E> mv) {
			if(isFinal) throw new ConstantValueException();
			final MaskValueBitSet<E> mvbs = (MaskValueBitSet<E>) mv;
			bs.or(mvbs.bs);
		}
		
		@Override
		public synchronized void unset(final MaskValue<E> mv) {
			if(isFinal) throw new ConstantValueException();
			final MaskValueBitSet<E> mvbs = (MaskValueBitSet<E>) mv;
			bs.andNot(mvbs.bs);
		}
		
		@Override
		public synchronized void toggle(final MaskValue<E> mv) {
			if(isFinal) throw new ConstantValueException();
			final MaskValueBitSet<E> mvbs = (MaskValueBitSet<E>) mv;
			bs.xor(mvbs.bs);
		}
		
		@Override
		public synchronized void setValue(final MaskValue<E> mv) {
			if(isFinal) throw new ConstantValueException();
			// Clears the bits and then copies those of mv, so the BitSet is never shared.
			setNone();
			set(mv);
		}
	}
	
	/**
	 * Int form that mirrors its bits into an int field of another object. Queries and flag-wise
	 * changes first pull the field, so outside writes are seen, and changes push the result back;
	 * setAll, setNone and setValue replace the whole value, so they only push.
	 */
	private static final class MaskValueLegacy32<E extends Enum<E>> extends MaskValue<E> {
		private final Object legacyObject;
		private final Field legacyField;
		
		private MaskValueLegacy32(Object legacyObject, Field legacyField, Class<E> type,int len) {
			super(type,len);
			// Checked before the try, so a wrong field type gets its own message.
			if(legacyField.getType()!=int.class) throw new IllegalArgumentException("Only int fields can be used.");
			try {
				this.legacyObject=legacyObject;
				this.legacyField=legacyField;
				// The mask starts from the field's current int as it is, without applying bitMask.
				value = legacyField.getInt(legacyObject);
			} catch(Exception e) {
				throw new IllegalArgumentException("Can not access "+legacyField+" in "+legacyObject,e);
			}
		}

		/**
		 * Adopts the field's value when it differs from the last known bits, warning through Shell
		 * that it was changed from outside.
		 */
		private void getLegacy() {
			try {
				final int legacyValue = legacyField.getInt(legacyObject);
				if(value!=legacyValue) {
					Shell.warning("External changes to "+legacyObject+" made via "+legacyField+" this is deprecated.");
					value=legacyValue;
				}
			} catch(Exception e) {
				throw new RuntimeException("Can not access "+legacyField+" in "+legacyObject,e);
			}
		}
		
		private void setLegacy() {
			try {
				legacyField.setInt(legacyObject,value);
			} catch(Exception e) {
				throw new RuntimeException("Can not access "+legacyField+" in "+legacyObject,e);
			}
		}
		
		/**
		 * Pulls the field first, then returns a plain, unlinked and editable mask with the same
		 * bits, so changing the copy leaves the field alone.
		 */
		@Override
		public synchronized MaskValue<E> copy() {
			getLegacy();
			final MaskValue<E> mv = forType(type);
			mv.setValue(this);
			return mv;
		}
		
		@Override
		public synchronized boolean equals(Object obj) {
			getLegacy();
			return super.equals(obj);
		}
		
		@Override
		public synchronized int hashCode() {
			getLegacy();
			return super.hashCode();
		}
		
		@Override
		public synchronized boolean isSet(E flag) {
			getLegacy();
			return super.isSet(flag);
		}
		
		@Override
		public synchronized boolean isSet(MaskValue<E> mv) {
			getLegacy();
			return super.isSet(mv);
		}
		
		@Override
		public synchronized void setAll() {
			super.setAll();
			setLegacy();
		}
	
		@Override
		public synchronized void setNone() {
			super.setNone();
			setLegacy();
		}
	
		@Override
		public synchronized void set(final E flag) {
			getLegacy();
			super.set(flag);
			setLegacy();
		}
		
		@Override
		public synchronized void unset(final E flag) {
			getLegacy();
			super.unset(flag);
			setLegacy();
		}

		@Override
		public synchronized void toggle(final E flag) {
			getLegacy();
			super.toggle(flag);
			setLegacy();
		}
		
		@Override
		public synchronized void set(final MaskValue<E> mv) {
			getLegacy();
			super.set(mv);
			setLegacy();
		}
		
		@Override
		public synchronized void unset(final MaskValue<E> mv) {
			getLegacy();
			super.unset(mv);
			setLegacy();
		}
		
		@Override
		public synchronized void toggle(final MaskValue<E> mv) {
			getLegacy();
			super.toggle(mv);
			setLegacy();
		}
		
		/**
		 * No pull first, because the whole value is replaced.
		 */
		@Override
		public synchronized void setValue(final MaskValue<E> mv) {
			super.setValue(mv);
			setLegacy();
		}
	}
	
	/**
	 * Long form for 33 to 64 constants that mirrors only its low 32 bits into the int field; flags
	 * with ordinal 32 and up live only in val.
	 */
	private static final class MaskValueLegacy64<E extends Enum<E>> extends MaskValueLong<E> {
		private final Object legacyObject;
		private final Field legacyField;
		
		private MaskValueLegacy64(Object legacyObject, Field legacyField, Class<E> type, int len) {
			super(type,len);
			if(legacyField.getType()!=int.class) throw new IllegalArgumentException("Only int fields can be used.");
			try {
				this.legacyObject=legacyObject;
				this.legacyField=legacyField;
				// Masks with 0xFFFFFFFFL so a negative int is not sign-extended: a field of -1
				// gives the low 32 bits set and the high bits clear.
				val = 0xFFFFFFFFL & legacyField.getInt(legacyObject);
			} catch(Exception e) {
				throw new IllegalArgumentException("Can not access "+legacyField+" in "+legacyObject,e);
			}
		}

		// the legacy int field only mirrors the lower 32 flags
		private void getLegacy() {
			try {
				final int legacyValue = legacyField.getInt(legacyObject);
				// Compares only the low 32 bits, and on a difference replaces them while keeping
				// the high bits.
				if((int)val!=legacyValue) {
					Shell.warning("External changes to "+legacyObject+" made via "+legacyField+" this is deprecated.");
					val = (val & (~0xFFFFFFFFL)) | (0xFFFFFFFFL & legacyValue);
				}
			} catch(Exception e) {
				throw new RuntimeException("Can not access "+legacyField+" in "+legacyObject,e);
			}
		}
		
		private void setLegacy() {
			try {
				// The cast keeps only the low 32 bits.
				legacyField.setInt(legacyObject,(int)val);
			} catch(Exception e) {
				throw new RuntimeException("Can not access "+legacyField+" in "+legacyObject,e);
			}
		}
		
		@Override
		public synchronized MaskValue<E> copy() {
			getLegacy();
			// forType returns the long form for this enum, so the cast to MaskValueLong inside
			// setValue holds for this instance.
			final MaskValue<E> mv = forType(type);
			mv.setValue(this);
			return mv;
		}
		
		@Override
		public synchronized boolean equals(Object obj) {
			getLegacy();
			return super.equals(obj);
		}
		
		@Override
		public synchronized int hashCode() {
			getLegacy();
			return super.hashCode();
		}
		
		@Override
		public synchronized boolean isSet(E flag) {
			getLegacy();
			return super.isSet(flag);
		}
		
		@Override
		public synchronized boolean isSet(MaskValue<E> mv) {
			getLegacy();
			return super.isSet(mv);
		}
		
		@Override
		public synchronized void setAll() {
			super.setAll();
			setLegacy();
		}
	
		@Override
		public synchronized void setNone() {
			super.setNone();
			setLegacy();
		}
	
		@Override
		public synchronized void set(final E flag) {
			getLegacy();
			super.set(flag);
			setLegacy();
		}
		
		@Override
		public synchronized void unset(final E flag) {
			getLegacy();
			super.unset(flag);
			setLegacy();
		}

		@Override
		public synchronized void toggle(final E flag) {
			getLegacy();
			super.toggle(flag);
			setLegacy();
		}
		
		@Override
		public synchronized void set(final MaskValue<E> mv) {
			getLegacy();
			super.set(mv);
			setLegacy();
		}
		
		@Override
		public synchronized void unset(final MaskValue<E> mv) {
			getLegacy();
			super.unset(mv);
			setLegacy();
		}
		
		@Override
		public synchronized void toggle(final MaskValue<E> mv) {
			getLegacy();
			super.toggle(mv);
			setLegacy();
		}
		
		@Override
		public synchronized void setValue(final MaskValue<E> mv) {
			super.setValue(mv);
			setLegacy();
		}
	}
}
