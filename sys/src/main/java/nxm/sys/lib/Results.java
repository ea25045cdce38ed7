package nxm.sys.lib;

import java.util.Hashtable;
import java.util.Map;

import nxm.sys.inc.InternalUseOnly;

public class Results extends Table {

   private static final long serialVersionUID = 2015110200370L;

/** The flag bits that are always set on a Results
 */
   private static final int RESULTS_FLAGS = 0x7000;

   public Results() {
      super();
      // A Results with no explicit ref refers to itself.
      this.ref = this;
      this.flags |= RESULTS_FLAGS;
   }

   public Results(Object ref) {
      this.ref = ref;
      this.flags |= RESULTS_FLAGS;
   }

   @Override
   public void setFlags(int mask) {
      super.setFlags(mask | RESULTS_FLAGS);
   }

   @InternalUseOnly("Since NeXtMidas 3.7.0")
   public static int validNameLength(String buffer, int index) {
      return validNameLength(buffer,null,index,buffer.length());
   }

   @InternalUseOnly("Since NeXtMidas 3.7.0: Only used by nxm.sys.lib.Convert")
   public static int validNameLength(byte[] buffer, int index, int size) {
      return validNameLength(null,buffer,index,size);
   }

/** Returns the length of a valid data name.
 * <p>
 *    This function defines the valid data name syntax.  A valid name is a
 *    series of characters delimited by period characters.  Valid characters
 *    are alphabetic for the first character, and alphabetic,
 *    numeric and underscore in the following positions.
 *    <P>
 *    <em>At least one data name must be present.  A specification with
 *        no name is invalid.</em>
 *
*/
   @InternalUseOnly("Since NeXtMidas 3.7.0: Only used by nxm.sys.lib.Results and nxm.sys.lib.Convert")
   public static int validNameLength(String sb, byte[] bb, int index, int size) {
      int i = index;
      int ip = 0;
      int ips = index;
      int iq = 0;
      int ic = 0;
      int hd = 0;
      char cl = ' ';

      // Loop tracks ip as parenthesis depth, iq as inside-quote state, hd as top-level dot count,
      // ic as position of a ':' at depth 1, and ips as where the last simple part's '(' opened.
      while (i < size) {
         char c = (sb != null) ? sb.charAt(i) : (char)bb[i];
         if ((c < 'A') || (c > 'Z')) {
            if ( (c < 'a') || (c > 'z')) {
               // The first character must be a letter; any other start yields length 0.
               if (i == index) return 0; // require a name
               if ( (c < '0') || (c > '9')) {
                  if (c != '_') {
                     // Quotes only toggle inside parentheses; at top level a quote ends the name.
                     if (c == '\"' && ip > 0) {
                        iq = 1 - iq;
                     } else if (iq > 0) {
                        // any character is valid inside double quotes:
                        // do nothing
                     } else if (cl == '.' && ip <= 0) {
                        // no character can follow '.' at top level:
                        return (i - 1) - index;
                     } else if (c == '.') {
                        if (ip == 0) {
                           hd++; // count 'has data' dots at top level
                           ic = 0;
                        }
                     } else if (c == '(') {
                        if (ip == 0 && ic == 0) {
                           ips = i; // retain points to last opened simple Complex Part
                        }
                        ip++; // increase complex-parts nesting level
                     } else if (c == ')' && ip > 0) {
                        ip--; // decrease complex-parts nesting level
                     } else if (c == ':' && (i - ips) == 1 && "DFXLIJBNPA,ZSOTZVCKH_UQ".indexOf(cl) >= 0) {
                        // do nothing
                     } else if (c == ':' && ip == 1) {
                        ic = i; // but points to last Numeric Part
                     } else {
                        // any other character is invalid outside parentheses:
                        if (ip <= 0) break;
                     }
                  }
               }
            } else {
               // Folding keeps the last-character checks case-insensitive, e.g. 'd' is treated as
               // 'D'.
               c -= 32; // fold lowercase to uppercase
            }
         }
         i++;
         cl = c;
      }

      // A name ending in '.' excludes the dot, e.g. "A.B." gives length 3.
      if (cl == '.') i--; // drop a trailing '.'
      if (ic > 0 && ips > 0) {
         // With a numeric ':' part present, the length stops before the simple '(' part so it is
         // split off.
         i = ips; // extract by default the simple Complex Part
      }

      return i - index;
   }

   /** Returns the length of a valid data name (i.e. without
    * <em>complex part</em> in case of sub-struct access).
    * (old version of {@link #validNameLength(String,byte[],int,int)})
    * <p>
    * This function defines the valid data name syntax.  A valid name is a
    * series of characters delimited by period characters.  Valid characters
    * are alphabetic for the first character, and alphabetic,
    * numeric and underscore in the following positions.
    * <P>
    * <em>At least one data name must be present.  A specification with
    *     no name is invalid.</em>
    *
    * @deprecated
    */
   @Deprecated
   public static int validNameLength_old(String sb, byte[] bb, int index, int size) {
      int i = index;
      int ip = 0;
      char cl = ' ';
      while (i < size) {
         char c = (sb != null) ? sb.charAt(i) : (char)bb[i];
         if ( (c < 'A') || (c > 'Z') ) {
            if ( (c < 'a') || (c > 'z') ) {
               if (i == index) return 0;
               if ( (c < '0') || (c > '9') ) {
                  if (c != '_') {
                     if ( (cl == '.') && (ip <= 0) ) return (i - 1) - index;
                     if (c == '.') {
                        // dots separate names
                     } else if (c == '(') {
                        ip++;
                     } else if (c == ')' && ip > 0) {
                        ip--;
                     } else if (c == ':' && (i - index) == 1) {
                     } else if (ip <= 0) {
                        if (cl == '.') {
                           return (i - 1) - index;
                        } else {
                           return i - index;
                        }
                     }
                  }
               }
            }
         }
         i++;
         cl = c;
      }
      // Reaching the end counts all characters, including a trailing '.'.
      return size - index;
   }
   
   @InternalUseOnly("Since NeXtMidas 3.7.0, this method was always meant for internal use only by Macro and XPANEL;XBC")
   public void addFunction(String name, Function f) {
      // The function table is created lazily, so getFunctions returns null until one is added.
      if (this.fht == null)
         this.fht = new Hashtable<String, Function>();
      this.fht.put(name, f);
   }
   
   @InternalUseOnly("Since NeXtMidas 3.7.0, this method was always meant for internal use only by Macro and XPANEL;XBC")
   public Map<String, Function> getFunctions() {
      return this.fht;
   }
}
