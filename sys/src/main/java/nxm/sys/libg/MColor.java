package nxm.sys.libg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RescaleOp;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasColor;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Util;

/**
 * Holds either one color (tcolor, with ncolor 0) or a color array (tcolors, with ncolor set to its
 * length).
 */
public class MColor implements MidasColor {

	int ncolor=0;
	Color tcolor;
	Color tcolors[];

	// Constructors (NOTE: The "cname" argument is unused)

	public MColor() {}
	public MColor(String cname,Color c) 		{ ncolor=0; tcolor=c; }
	/**
	 * The array is kept as given, so later changes by the caller show through here.
	 */
	public MColor(String cname,Color[] colors)	{ ncolor=colors.length; tcolors=colors; }

	/** Returns a java.awt.Color instance given red, green, blue 8-bit integer values (0 to 255) */
	public static Color getColor(int r, int g, int b) {
		return MidasColor.getColor(r, g, b);
	}

	/** Returns the specified java.awt.Color color with the specified alpha
	 * but does not change the original given color.
	 * @param colorStringOrObj the color or string representation of the color (e.g. "blue") for retrieval
	 * @param alpha the alpha value (0 to 255) of the returned color
	 */
	public static Color getColor(Object colorStringOrObj, int alpha) { // based on MidasColor.getColor 
		Color c = getColor(colorStringOrObj); 
		if (c != null && c.getAlpha() != alpha) { 
			c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
		}
		return c; 
	}

	/** Returns the specified java.awt.Color color.
	 * <p> 
	 * Same as MidasColor.getColor(Object)
	 *<pre>
		Color c = MColor.getColor("red");
		Color c = MColor.getColor("orange");
		</pre>
	 * @param colorStringOrObj the color or string representation of the color (e.g. "blue") for retrieval
	 */
	public static Color getColor(Object colorStringOrObj) {
		
	    return MidasColor.getColor(colorStringOrObj);
	
	}
	
	/**
	 * Note: Not currently part of API
	 * @param javaStr String containing the color formatted as {@link Color#toString()}.
	 * @return The color created from the integer components, or null if the String has no r, g and b components.
	 */
	private static Color getColorFromJavaString(String javaStr) {
		// must at least have rgb. If alpha is missing, assume it is 255
		if (javaStr.indexOf("r=")>=0 && javaStr.indexOf("g=")>=0 
				&& javaStr.indexOf("b=")>=0) {
			int r = getIntfromColorString('r', javaStr);
			int g = getIntfromColorString('g', javaStr);
			int b = getIntfromColorString('b', javaStr);
			if (javaStr.indexOf("a=")>=0) {
				int a = getIntfromColorString('a', javaStr);
				return new Color(r, g, b, a);
			} else {
				return new Color (r, g, b);
			}
		} else return null;
	}
	
	private static int getIntfromColorString(char component, String javaStr) {
		String myStr = javaStr;
		int start = myStr.indexOf(component+"=");
		myStr = myStr.substring(start);		
		int end = myStr.indexOf(",")<0 ? myStr.indexOf("]") : myStr.indexOf(",");
		return Integer.parseInt(myStr.substring(2, end));
	}
	
	/** Returns a java.awt.Color instance from an MidasColor constant index. */
	public static Color getColorByIndex(int index) {
		return MidasColor.getColorByIndex(index);
	}

	/** Returns a java.awt.Colors[] array:<pre>
	 GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine */
	public static Color[] getColorMap(String name, int ncolor, int alpha){
		// The alpha is applied to each entry, including the black in slot 0.
		Color[] colormap = getColorMap(name,ncolor);
		int len = colormap.length;
		for(int i=0;i<len;i++){
			Color c = getColor(colormap[i],alpha);
			colormap[i]=c;
		}
		return colormap;
	}

	/** Returns a java.awt.Colors[] array:<pre>
	 GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine */
	public static Color[] getColorMap(String s, int ncolors) {
		if (s.indexOf(',')<0) {
				// Parser.find returns the 1-based position in this list. That position is also the
				// case number in getColorMap(int,int), so the two lists must stay in the same
				// order.
				int type = Parser.find("GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist",s,0);
				if (type>0) return getColorMap(type,ncolors);
		}
		// Strips one enclosing pair of quotes or parentheses, for example "(red,blue)" becomes
		// "red,blue".
		if (s.charAt(0)=='"'||s.charAt(0)=='(') s = s.substring(1,s.length()-1);
		Parser p = new Parser(s,true);
		// A negative count means one color for each listed element.
		if (ncolors<0) ncolors = p.elements();
		// The -1 type gives a map where only slot 0 (black) is set. It is then filled from the
		// Parser elements, which are 1-based. Empty elements become black.
		Color colors[] = getColorMap(-1,ncolors);
		for (int i=1; i<=ncolors; i++) {
			String cs = p.get(i);
			if (cs.length()>0) colors[i] = getColor(cs);
			else colors[i] = Color.black;
		}
		return colors;
	}

	/**	Returns a java.awt.Colors[] array corresponding to:<pre>
		GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist */
	public static Color[] getColorMap(int type, int ncolor){

		Color colors[];
		switch(type){
		case 11 : // XDatalist
			if (ncolor<0) ncolor = 16;
			colors = new Color[ncolor+1];
			interpColors(colors,CM_SPECTRUM);
			break;
		case 10 : // Spectrum
			if (ncolor<0) ncolor = 32;
			colors = new Color[ncolor+1];
			interpColors(colors,CM_SPECTRUM);
			break;
		case 9 : // Grid
			if (ncolor<2) ncolor = 2;
			colors = new Color[ncolor+1];
			colors[1] = getColor(60,60,60);
			colors[2] = getColor(25,25,25);
			break;
		case 8 : // MapLine
			if (ncolor<8) ncolor = 8;
			colors = new Color[ncolor+1];
			colors[1] = getColor(30,40,55);
			colors[2] = getColor(45,45,45);
			colors[3] = getColor(20,30,30);
			colors[4] = getColor(0,20,50);
			colors[5] = getColor(25,15,15);
			colors[6] = getColor(40,40,0);
			colors[7] = colors[2];
			colors[8] = colors[3];
			break;
		case 1 : // GrayScale
			if (ncolor<0) ncolor = 32;
			colors = new Color[ncolor+1];
			interpColors(colors,CM_GRAY);
			break;
		case 2 : // Ramp
			if (ncolor<0) ncolor = 32;
			colors = new Color[ncolor+1];
			interpColors(colors,CM_RAMP);
			break;
		case 3 : // XRamp
			if (ncolor<0) ncolor = 32;
			colors = new Color[ncolor+1];
			interpColors(colors,CM_XRAMP);
			break;
		case 4 : // Wheel
			if (ncolor<0) ncolor = 32;
			colors = new Color[ncolor+1];
			interpColors(colors,CM_WHEEL);
			break;
		case 5 : // Terrain
			if (ncolor<0) ncolor = 32;
			colors = new Color[ncolor+1];
			interpColors(colors,CM_TERRAIN);
			break;
		case 6 : // Multi
			if (ncolor<0) ncolor = 32;
			colors = new Color[ncolor+1];
			interpColors(colors,CM_MULTI);
			break;
		case 7 : // T5Layer
			if (ncolor<5) ncolor = 5;
			colors = new Color[ncolor+1];
			colors[1] = T5_COLOR1_CEP;
			colors[2] = T5_COLOR2_HORIZON;
			colors[3] = T5_COLOR3_TDOA;
			colors[4] = T5_COLOR4_FDOA;
			colors[5] = T5_COLOR5_TRACE5000;
			break;
			
		default :
			if (ncolor<0) ncolor = 1;
			colors = new Color[ncolor+1];
		}
		colors[0] = Color.black;
		return colors;
	}

	public static String mapLegendList = "CoastLine,Political,InterPol,River,Rail,Road";

	/** Map line colors. */
	public static Table getMapColorTable() {
		// Slots 1 to 6 of the MapLine map line up with the six names in mapLegendList.
		Color colors[] = getColorMap(8,-1);
		Table ct = new Table();
		Parser p = new Parser(mapLegendList);
		for (int i=1; i<=p.elements(); i++) {
			String name = p.get(i).toUpperCase();
			ct.put(name,toString(colors[i]));
		}
		return ct;
	}

	/** Returns the colors of a table as a color map. */
	public static Color[] getColorMap(Table ctab) {
		Table.Iterator ti = ctab.iterator();
		// Table values fill slots 1..size, in iterator order. Slot 0 is black, as in the other
		// maps.
		Color colors[] = new Color[ti.size+1];
		colors[0] = Color.black;
		for (int i=0; i<ti.size; i++)
			colors[i+1] = getColor(ti.values[i].toString());
		return colors;
	}

	public static Color[] reverseColorMap(Color[] cmap) {
		// Starts at 1, so the black in slot 0 stays in place.
		return Util.reverseArray(cmap,1);
	}

	public static Color[] invertColorsMap(Color[] cmap) {
		// Starts at 1, which leaves slot 0 as it is.
		return invertColors(cmap,1);
	}

	public static Color[] invertColors(Color[] cmap, int firstClr) {
		if (cmap==null) return null;
		int len = cmap.length;   
		for (int ii = firstClr; ii < len; ii++)
			cmap[ii] = invert(cmap[ii]);
		return cmap;
	}

	public static Color invert(Color inColor) {
		return MidasColor.invert(inColor);
	}

	/**
	 * The table is read in groups of four bytes: a position from 0 to 100, then red, green and
	 * blue as percents from 0 to 100. Entry 0 of colors is left untouched and is filled from index
	 * 1 up.
	 */
	public static void interpColors(Color[] colors, byte[] table)  {
		int i, j;
		float p, pp, pq;
		int ncolors = colors.length - 1;  // number of colors, not counting black
		for (i=1; i<=ncolors; i++) {
			// Spreads the colors evenly over 0..100; for example 5 colors give p = 0, 25, 50, 75,
			// 100. A single color takes p = 0.
			if (ncolors==1) p=0; else p = ((i-1)*100f)/(ncolors-1);
			// Stops at the first group whose position reaches p, so j-4 and j bracket p. The
			// search starts at 4 so that j-4 is never negative.
			for (j=4; j<table.length; j+=4)
				if (table[j]>=(int)p) break;
			pp = (p-table[j-4])/(table[j]-table[j-4]);
			// The clamp keeps p inside the bracket when it falls before the first position or
			// after the last one.
			pp = Math.max(0f, Math.min(1f, pp));
			pq = 1 - pp;
			// For example, with pp = 0.25 between red 0 and red 100, red = 25/100 = 0.25.
			float r=Math.min(1f,(table[j+1]*pp+table[j+1-4]*pq)/100);
			float g=Math.min(1f,(table[j+2]*pp+table[j+2-4]*pq)/100);
			float b=Math.min(1f,(table[j+3]*pp+table[j+3-4]*pq)/100);
			colors[i] = new Color(r, g, b);
		}
	}

	/** Returns an IndexColorModel for the provided java.awt.Color[] colors */
	public static ColorModel getColorModel(Color cmap[]) {
		ColorModel cm;
		int i; 
		int size = cmap.length;
		// An 8-bit IndexColorModel holds at most 256 entries, so cmap must not be longer than
		// that. Slot 0 is included as a normal entry.
		int bits = 8;
		byte r[] = new byte[size];
		byte g[] = new byte[size];
		byte b[] = new byte[size];
		byte a[] = new byte[size];

		for (i=0; i<size; i++){
			r[i] = (byte)cmap[i].getRed();
			g[i] = (byte)cmap[i].getGreen();
			b[i] = (byte)cmap[i].getBlue();
			a[i] = (byte)cmap[i].getAlpha();
		}

		cm = new IndexColorModel(bits,size,r,g,b,a);
		return cm;
	}

	/**
	* Returns a mixed java.awt.Color of two colors.
	* <p> 
	* Same as MidasColor.getColorMix(Color,Color,double)
	* <p>
	* @param c0 A java.awt.Color
	* @param c1 Another java.awt.Color
	* @param percent Amount of mixing between c0 and c1
	* @return The mixed java.awt.Color
	*/
	public static Color getColorMix(Color c0, Color c1, double percent) {
		return MidasColor.getColorMix(c0, c1, percent);
	}

	/** Returns a java.awt.Color as an HTML color string. */
	public static String toString(Color c) {
		if (c==null) return "null";
		// use a standard name if possible
		String s = MidasColor.NamedColors.getColorName(c);
		// Otherwise append a "#"
		if (s == null) {
			// First get hex rgb
			int rgb = c.getRGB();
			// toHexString drops leading zeros. An alpha below 0x10 then gives fewer than 8 digits,
			// for example 0x05FF0000 becomes "5ff0000", which the padding turns into "05ff0000".
			String rgbhex = Integer.toHexString(rgb);
			rgbhex= StringUtil.padLeft(rgbhex, 8, '0');
			// Remove alpha if not transparent
			if ((rgb & 0xFF000000) == 0xFF000000) {
				// Opaque colors print as #rrggbb, for example 0xFFFF0000 gives "#ff0000". Colors
				// that are not opaque keep all eight digits, #aarrggbb.
				rgbhex = rgbhex.substring(2);
			}
			s = "#" + rgbhex;
		}
		return s;
	}

	/** Returns an HTML color string for the java.awt.Color[] colors. */
	public static String toString(Color colors[]) {
		StringBuilder s = new StringBuilder();
		for (int i=0; i<colors.length; i++) {
			if (i!=0) s.append(',');
			s.append(toString(colors[i]));
		}
		return s.toString();
	}

	public static BufferedImage adjustImage(BufferedImage img, int x0, int y0, int x1, int y1,
			int cnt, int brt, int alpha, boolean greyScale) {	

		if (cnt==50 && brt==50 && alpha==-1 && !greyScale) return img; // no change
		// x1 and y1 are exclusive, so the region is w by h pixels. The output image is also w by
		// h, but setRGB writes it at x0,y0. The region must start at 0,0 or fit inside the output
		// for that write to stay in bounds.
		int h = y1 - y0;
		int w = x1 - x0;
		BufferedImage out = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		int buf[] = img.getRGB(x0,y0,w,h,new int[w*h],0,w); 

		// Calculate one alpha transform for all pixels
		float cf = cnt/(float)50;   // cf < 1, compresses brightness towards grey, cf>1 expands it to black or white. 
		float bf = brt/(float)50;                                 // bf<1, darken, bf>1 brighten
		int af = (alpha==-1)?(-1):(Math.min(255,Math.max(0,alpha)));        // af between 0 and 255

		for (int i=0; i<buf.length; i++) {
			buf[i] = adjustColor0(buf[i], cf, bf, af, greyScale);      // this calculates alpha transform only once
		}
		out.setRGB(x0, y0, w, h, buf, 0, w);
		return out;
	}

	/**
	 * @param img The image to alpha transform
	 * @param x0 Transform portion of img starting at x0
	 * @param y0 Transform portion of img starting at y0
	 * @param x1 Transform portion of img up to x1
	 * @param y1 Transform portion of img up to y1
	 * @return The transformed image
	 */
	static BufferedImage adjustImageFast(BufferedImage img, int x0, int y0, int x1, int y1,
			int cnt, int brt, int alpha, boolean greyScale) {	

		boolean contrastChange   = cnt!=50;
		boolean brightnessChange = brt!=50; 
		boolean alphaChange      = alpha!=-1;
		if (!contrastChange && !brightnessChange && !alphaChange && !greyScale) 
			return img; // no change

		int h = y1 - y0;
		int w = x1 - x0;

		BufferedImage out = null;

		// On Java 9 or later, a brightness-only change uses RescaleOp.
		float brtf = brt/(float)50;      // brtf<1, darken image, brt>1 brighten image

		// This path scales the whole image and ignores the region, so the output has img's size
		// rather than w by h.
		if (Shell.getJavaMajorVersion()>=9 && brightnessChange &&
				!contrastChange && !alphaChange && !greyScale) {
			// The scale factor is the same 0..2 range used by adjustColor0. RescaleOp clamps each
			// result to the valid channel range.
			RescaleOp op = new RescaleOp(brtf, 0, null);
			out = op.filter(img, null);
		} else {
			out = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);

			// build buf from img (center buf on x0, y0)
			int buf[] = img.getRGB(x0,y0,w,h,new int[w*h],0,w);     // buf from img 

			// Calculate one alpha transform for all pixels
			float cf = cnt/(float)50;   // cf < 1, compresses brightness towards grey, cf>1 expands it to black or white. 
			int af = (alpha==-1)?(-1):(Math.min(255,Math.max(0,alpha)));        // af between 0 and 255 

			// Transform buf
			for (int i=0; i<buf.length; i++) {
				buf[i] = adjustColor0(buf[i], cf, brtf, af, greyScale);      // this calculates alpha transform only once
			}

			// Put updated buf into output image (center buf on x0, y0)
			out.setRGB(x0, y0, w, h, buf, 0, w);    
		} 
		return out;
	}

	/**
	 * @param rgb Input color/alpha ARGB int
	 * @param cnt Contrast change, percent: 50 is no change, 0 is no contrast, 100 is high contrast
	 * @param brt Brightness change, percent: 50 is no change, 0 is dark, 100 is bright
	 * @param alpha New alpha: -1 is no change, otherwise 0 (transparent) to 255 (opaque)
	 * @param greyScale output is greyScale if true
	 * @return Updated rgb
	 */
	public static int adjustColor(int rgb, int cnt, int brt, int alpha, boolean greyScale) {
		float cf = cnt/(float)50;   // cf < 1, compresses brightness towards grey, cf>1 expands it to black or white. 
		float bf = brt/(float)50;                                 // bf<1, darken, bf>1 brighten
		int   af = (alpha==-1)?(-1):(Math.min(255,Math.max(0,alpha)));
		// The factors are computed before this check, but when nothing changes the input is
		// returned as it is.
		if (cnt==50 && brt==50 && alpha==-1 && !greyScale) return rgb; // no change
		return adjustColor0(rgb, cf, bf, af, greyScale);
	}

	// We assume changes are valid, ie cf>0, bf>0; af==-1 keeps the alpha
	private static int adjustColor0(int rgb, float cf, float bf, int af, boolean greyScale) {
		// rgb = 0x AA RR GG BB
		int a = (rgb>>24)&0xFF; 
		int r = (rgb>>16)&0xFF; 
		int g = (rgb>> 8)&0xFF; 
		int b = (rgb>> 0)&0xFF; 
		a = af!=-1? af : a;                                 // alpha trans

		if (greyScale) {
			// Grey mode uses a plain average of r, g and b. The same value is then written to all
			// three channels.
			int avg = (r+g+b)/3;                    // grey scale
			int gs = (int)(((avg*bf-128)*cf + 128)); // brightness trans
			r = g = b = Math.min(255,Math.max(0,gs));
		} else {
			r = (int)(((r*bf-128)*cf + 128)); // brightness trans
			g = (int)(((g*bf-128)*cf + 128)); // brightness trans
			b = (int)(((b*bf-128)*cf + 128)); // brightness trans
			r = Math.min(255,Math.max(0,r));
			g = Math.min(255,Math.max(0,g));
			b = Math.min(255,Math.max(0,b));
		}
		// a comes from a masked byte or from af, which is already clamped to 0..255, so the shift
		// cannot spill into other bits.
		rgb = (a<<24) | (r<<16) | (g<<8) | (b<<0);
		return rgb;
	}

	/**
	 *<p>
	 * For each pixel in rgbBuf, set the alpha to the specified 
	 * value (leaving red green and blue untouched). The array 
	 * is updated in place. If rgbBuf is null or of zero length, 
	 * then function does nothing (returns immediately).
	 * <pre>
	 * <code>
	 * int buf[] = img.getRGB(x,y,w,h,new int[w*h],0,w);
	 * MColor.applyAlpha(buf,20);
	 * img.setRGB(x,y,w,h,buf,0,w);
	 * </code>
	 * </pre>
	 *
	 * @param rgbBuf     An array of pixel color integers
	 * @param newAlpha   Values 0-255. 255 is fully opaque, 0 is 
	 *                   fully transparent. Only the low 8 bits are used.
	 */
	public static void applyAlpha(int rgbBuf[], int newAlpha) {
		if (rgbBuf==null||rgbBuf.length==0) return;
		// Only the low 8 bits are used, so 256 becomes 0 and 300 becomes 44.
		int a = (newAlpha & 255)<<24;
		int len = rgbBuf.length;
		for (int ii=0; ii<len; ii++) {
			rgbBuf[ii] = ((rgbBuf[ii]&0xFFFFFF)|a);
		}
	}

	/** Convert an alpha percent (0-100) to an alpha value (0-255) */
	protected static int pct2alpha(int percent) {
		float pct   = percent/(float)100;             // float pct between 0 and 1
		// The result is truncated, for example 50 percent gives 127.
		int   alpha = (int)(pct*255);                 // int alpha between 0 and 255
		alpha       = Math.min(alpha,            255);  // do not allow alpha > 255
		alpha       = Math.max(alpha,            0);    // do not allow alpha < 0
		return alpha;
	}

	/** Convert an alpha value (0-255) to an alpha percent (0-100) */
	protected static int alpha2pct(int alpha) {
		// The result is truncated, for example alpha 128 gives 50 percent.
		int pct = (int)(alpha/2.55);
		pct         = Math.min(pct,                100);          // cap alpha at 100
		pct         = Math.max(pct,                0);              // cap alpha at 0
		return pct;
	}

	/**
	* Returns a blend of two colors.
	* <p>
	* Same as MidasColor.blend(Color c1, Color c2, double ratio)
	*
	* @param c1 the first color
	* @param c2 the second color
	* @param ratio the blend ratio
	* @return the blended color
	*/
	public static Color blend(Color c1, Color c2, double ratio) {
		return MidasColor.blend(c1, c2, ratio);
	}

	/** Returns a "distance" between two colors.
	 * <p>
	* Same as MidasColor.colorDifference(Color c1, Color c2)
	 *
	 * @param c1 the first color
	 * @param c2 the second color 
	 * @return the difference between the colors
	 */
	public static double colorDifference(Color c1, Color c2) {
		return MidasColor.colorDifference(c1, c2);
	}

	/** Returns an even blend of the two colors.
	* <p>
	* Same as MidasColor.blend(c1, c2, 0.5)
	*
	* @param c1 the first color
	* @param c2 the second color 
	* @return Color
	*/
	public static Color blend(Color c1, Color c2) {
		return MidasColor.blend(c1, c2, 0.5);
	}

	/**
	 * Blends each pixel in img with the specified color, in place.
	 * @param img A BufferedImage, returned unchanged if null
	 * @param c   A Color; if null, img is returned unchanged
	 * @param mix The blend ratio passed to {@link #blend(Color, Color, double)}
	 */
	public static BufferedImage colorImage(BufferedImage img, Color c, float mix) {
		// The image's own pixels are rewritten, so the returned image is the same object.
		if (c==null || img==null) return img;
		Color tmpColor = c;
		int h = img.getHeight();
		int w = img.getWidth();
		int rgb[] = new int[h*w];
		img.getRGB(0,0,w,h,rgb,0,w);
		for (int xx=0; xx<rgb.length; xx++) {
			// Passing true keeps each pixel's alpha before blending.
			tmpColor = new Color(rgb[xx], true);
			tmpColor = blend(tmpColor, c, mix);
			rgb[xx] = tmpColor.getRGB();
		}
		img.setRGB(0,0,w,h,rgb,0,w);
		return img;
	}

	/** Returns java.awt.Color for Midas constants such as MAP and DRAW. */
	@InternalUseOnly
	public static Color getSpecialXMidasColor(int color) {
		return MidasColor.getSpecialXMidasColor(color);
	}

	/** Converts a color integer from BGR (blue, green, red) to a RGB (red, green, blue) order
	 * or vice-versa. Swaps the red and blue bytes while keeping the alpha and green bytes.
	 * @param bgrColor the color in BGR (blue green red) color order.
	 * @return RGB (red green blue) color order.
	 */
	public static int BGRtoRGB(int bgrColor) {
		return RGBtoBGR(bgrColor);
	}

	/** Converts a color from BGR (blue, green, red) to a RGB (red, green, blue) order
	 * or vice-versa. Swaps the red and blue bytes while keeping the green byte.
	 * @param bgrColor the color in BGR (blue green red) color order which must be non-null.
	 * @return RGB (red green blue) color order and the same alpha value as the input color.
	 */
	public static Color BGRtoRGB(Color bgrColor) {
		return RGBtoBGR(bgrColor);
	}

	/** Converts a color integer from RGB (red, green, blue) to a BGR (blue, green, red) order
	 * or vice-versa. Swaps the red and blue bytes while keeping the alpha and green bytes.
	 * @param rgbColor the color in RGB (red green blue) color order.
	 * @return BGR (blue green red) color order.
	 */
	public static int RGBtoBGR(int rgbColor) {
		// With the input in RGB order, bb here holds the red byte and rr holds the blue byte. The
		// swap happens in the repacking below.
		int aa = ((rgbColor >> 24) & 0xFF);
		int bb = ((rgbColor >> 16) & 0xFF);
		int gg = ((rgbColor >>  8) & 0xFF);
		int rr = ((rgbColor >>  0) & 0xFF);
		int revArgb = ((aa << 24) | (rr << 16) | (gg << 8) | (bb << 0));
		return revArgb;
	}

	/** Converts a color from RGB (red, green, blue) to a BGR (blue, green, red) order
	 * or vice-versa. Swaps the red and blue bytes while keeping the green byte.
	 * @param rgbColor the color in RGB (red green blue) color order.
	 * @return BGR (blue green red) color order and the same alpha value as the input color.
	 */
	public static Color RGBtoBGR(Color rgbColor) {
		int rgb = rgbColor.getRGB();
		int revBGR = RGBtoBGR(rgb);
		// The alpha flag is true whenever the alpha byte is non-zero.
		boolean hasAlpha = ((rgb &  0xFF000000) != 0);
		return new Color(revBGR, hasAlpha);
	}

	/** Same as MidasColor.getLegacyColor(String).
	 * @deprecated
	 */
	@Deprecated
	public static Color getLegacyColor(String clr) {
		return MidasColor.getLegacyColor(clr);
	}
}
