package nxm.sys.inc;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.regex.Pattern;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.ReflectUtil;

/**
 * Interface of color constant values and methods used in Midas
 *
 */
public interface MidasColor {

    /**
     * Arguments are percentages of full intensity, written in hex or decimal: 0x50 is 80, which
     * gives a component of 0.8.
     */
    Color RED = getColor(0x50, 0, 0);
    Color DARK_RED = getColor(0x37, 0, 0);
    Color DARK_GOLDENROD = getColor(0x4b, 50, 0);
    Color YELLOW = getColor(0x50, 0x50, 0);
    Color LIGHT_GREEN = getColor(0x19, 0x55, 0);
    Color DARK_GREEN = getColor(0, 0x4b, 0);
    Color LIME_GREEN = getColor(20, 100, 20);
    Color DARK_LIME_GREEN = getColor(0, 0x3C, 0);
    Color CYAN = getColor(0, 0x5A, 0x4b);
    Color MODERATE_BLUE = getColor(0x19, 0x1e, 0x4b);
    Color PEARLY_PURPLE = getColor(0x3c, 0x1e, 0x32);
    Color DARK_GRAY = getColor(0x1e, 0x1e, 0x1e);

    /** Pattern used to remove whitespace characters */
    Pattern WHITESPACE_REGEX = Pattern.compile("\\s");

    /** String describing valid contour color maps */
    String colorMapList = "GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist";

    /**
     * These codes are one-based positions in colorMapList, GRAYSCALE 1 through XDATALIST 11, so
     * the list and the numbers must change together.
     */
    int GRAYSCALE = 1;
    int RAMP = 2;
    int XRAMP = 3;
    int WHEEL = 4;
    int TERRAIN = 5;
    int MULTI = 6;
    int T5 = 7;
    int MAPLINE = 8;
    int GRID = 9;
    int SPECTRUM = 10;
    int XDATALIST = 11;
    /**
     * MAXTYPE2D equals MULTI and MAXTYPE equals GRID, so SPECTRUM and XDATALIST lie above MAXTYPE.
     */
    int MAXTYPE2D = 6;
    int MAXTYPE = 9;

    /**
     * Deprecated, use {@code T5_INDEX_CEP}
     */
    @Deprecated
    int C_CEP = 1;
    /** Used to determine index to use to get CEP color. */
    int T5_INDEX_CEP = 1;
    /**
     * Deprecated, use {@code T5_INDEX_HORIZON}
     */
    @Deprecated
    int C_HORIZON = 2;
    /** Used to determine index to use to get Horizon color. */
    int T5_INDEX_HORIZON = 2;
    /**
     * Deprecated, use {@code T5_INDEX_TDOA}
     */
    @Deprecated
    int C_TDOA = 3;
    /** Used to determine index to use to get TDOA color. */
    int T5_INDEX_TDOA = 3;
    /**
     * Deprecated, use {@code T5_INDEX_FDOA}
     */
    @Deprecated
    int C_FDOA = 4;
    /** Used to determine index to use to get FDOA color. */
    int T5_INDEX_FDOA = 4;
    /**
     * Deprecated, use {@code T5_INDEX_TRACE5000}
     */
    @Deprecated
    int C_T5000 = 5;
    /** 
     * Used to determine index to use to get Trace 5000 color.
     */
    int T5_INDEX_TRACE5000 = 5;

    /**
     * These byte indexes reuse the values 1 to 5 of the int T5_INDEX constants but form a separate
     * set.
     */
    byte T5_INDEX_GRAY = 1;
    byte T5_INDEX_DARK_GREEN = 2;
    byte T5_INDEX_RED = 3;
    byte T5_INDEX_YELLOW = 4;
    byte T5_INDEX_GREEN = 5;


    /** Default CEP color */
    Color T5_COLOR1_CEP = DARK_GRAY;
    /** Default Horizon color */
    Color T5_COLOR2_HORIZON = DARK_LIME_GREEN;
    /** Default TDOA color */
    Color T5_COLOR3_TDOA = RED;
    /** Default FDOA color */
    Color T5_COLOR4_FDOA = YELLOW;
    /** Default T5000 color */
    Color T5_COLOR5_TRACE5000 = LIME_GREEN;

    int C_COASTLINE = 1;
    int C_POLITICAL = 2;
    int C_INTERPOL = 3;
    int C_RIVER = 4;
    int C_RAIL = 5;
    int C_ROAD = 6;
    int C_POL_OLD = 7;
    int C_INTPOL_OLD = 8;

    /** Used to determine index to use to get centerline color. */
    int C_AXIS = 1;
    /** Used to determine index to use to get grid line color. */
    int C_GRID = 2;

    /* Priorities */
    int NOSHARE = 1;

    int DEFCOLORS = 32;

    /** Default grayscale colormap */
    byte[] CM_GRAY = {
            0, 0, 0, 0,
            100, 100, 100, 100
    };

    /** Default Ramp colormap */
    byte[] CM_RAMP = {
            0, 10, 0, 23, 18, 34, 0, 60, 36, 58, 20, 47, 55, 74, 20, 28, 72, 90, 43, 0, 87, 100, 72, 0,
            100, 100, 100, 76
    };

    /** Default Wheel color map */
    byte[] CM_WHEEL = {
            0, 100, 100, 0, 20, 0, 80, 40, 30, 0, 100, 100, 50, 10, 10, 90, 65, 100, 0, 100, 88, 100, 40, 0,
            100, 100, 100, 0
    };

    /** Default Terrain color map */
    byte[] CM_TERRAIN = {
            0, 0, 0, 40, 50, 0, 45, 55, 50, 0, 55, 55, 50, 0, 70, 20, 75, 75, 40, 25, 100, 100, 100, 95,
            100, 100, 100, 100
    };

    /** Default Multi-color map */
    byte[] CM_MULTI = {
            0, 0, 75, 0, 17, 0, 90, 90, 34, 0, 0, 90, 49, 90, 0, 90, 66, 90, 0, 0, 83, 90, 90, 0,
            100, 95, 95, 95
    };

    /** Default alternate Ramp color map */
    byte[] CM_XRAMP = {
            0, 0, 0, 15, 10, 0, 0, 50, 31, 0, 65, 75, 50, 0, 85, 0, 70, 75, 80, 0, 83, 100, 60, 0,
            100, 100, 0, 0
    };

    /** Default Spectrum color map */
    byte[] CM_SPECTRUM = {
            0, 0, 75, 0, 22, 0, 90, 90, 37, 0, 0, 85, 49, 90, 0, 85, 68, 90, 0, 0, 80, 90, 90, 0,
            100, 95, 95, 95
    };

    Color DEFAULT_COLOR = Color.white;
    /**
     * This is resolved once, when the interface is initialised, and may be null; toString checks
     * for null and falls back to Color.toString.
     */
    Method MCOLOR_TOSTRING = ReflectUtil.getMethodOfClass("nxm.sys.libg.MColor", "toString", Color.class);

    @InternalUseOnly
    int OPAQUE = 255;

    static Color getColor(int r, int g, int b) {
        // Each float component must stay within 0 to 1, so any argument outside 0 to 100 makes the
        // Color constructor throw IllegalArgumentException.
        return new Color(r * .01f, g * .01f, b * .01f);
    }

    /**
     * Returns the {@code Color} represented by the specified {@code Object}
     * parameter. A {@code Color} is returned as is; a {@code Number} or a
     * non-string {@code Data} is taken as an ARGB value. Otherwise the returned
     * {@code Color} is based on the parameter's {@code String} representation,
     * as returned by the parameter's {@code toString} method. The string may
     * also correspond to the name of a system property holding a color.
     * <p>
     * If the {@code Object} can not be represented by a {@code Color} object,
     * {@link #DEFAULT_COLOR} is returned.
     * <p>
     * Valid string representations include:
     * <ul>
     * <li>hex values corresponding to the red, green, and blue color intensities
     * <li>hex values corresponding to the red, green, and blue color intensities
     * plus alpha transparency intensity
     * <li>color names, optionally prefixed with DARK, DEEP, LIGHT or BRIGHT
     * </ul>
     * <p>
     * Color names are not case sensitive.
     * <p>
     * See Table below for examples of valid {@code Object} parameters.
     * <p>
     * <table border="1">
     * <caption>valid object parameters</caption>
     * <tr>
     * <th>Object parameter</th>
     * <th>Color</th>
     * </tr>
     * <tr>
     * <td>"0xFF0000"</td>
     * <td>red</td>
     * </tr>
     * <tr>
     * <td>"0xFF00FF"</td>
     * <td>magenta</td>
     * </tr>
     * <tr>
     * <td>"Orange"</td>
     * <td>orange</td>
     * </tr>
     * <tr>
     * <td>"darkDarkOrange"</td>
     * <td>darker_darker_orange</td>
     * </tr>
     * <tr>
     * <td>"PowderBlue"</td>
     * <td>176,224,230</td>
     * </tr>
     * </table>
     * <p>
     * 
     * @param colorObject object describing the color as described above
     * @return Color associated with specified {@code Object}, or the default
     *         color if none matches
     */
    static Color getColor(Object colorObject) {
        return getColor(colorObject, DEFAULT_COLOR);
    }

    /**
     * A Color is returned unchanged, and a non-string Data or a Number is read as ARGB. Anything
     * else is resolved from its string form in this order: getLegacyColor, then the name tables,
     * then a system property. Because the legacy parser runs first, "darkgray" becomes Color.gray
     * darkened once, not the table value. An IllegalArgumentException from getLegacyColor is not
     * caught here.
     */
    @InternalUseOnly
    static Color getColor(Object colorObject, Color defaultColor) {

        // Is color is already a color, return it
        if (colorObject instanceof Color) {
            return (Color) colorObject;
        }

        // If color is a Data, then get its String value - unless it is an int
        else if ((colorObject instanceof Data)) {
            Data colorData = (Data) colorObject;

            // A string Data skips this branch and is resolved from its toString form below.
            if (!colorData.isString()) {
                int iColor = Convert.o2l(colorData);
                // Alpha is honoured only when the top byte is nonzero, so 0x00FF0000 yields opaque
                // red rather than fully transparent red.
                return new Color(iColor, (iColor & 0xff000000) != 0);
            }
        }

        // Or if color is a Number, then get its integer value (which
        // is an argb) and create a color based on it
        else if (colorObject instanceof Number) {
            int iColor = ((Number) colorObject).intValue();
            return new Color(iColor, (iColor & 0xff000000) != 0);
        }

        // Get a color from the string
        Color color = null;
        // A null object gives a null string. Every lookup below then returns null except
        // Color.getColor, which returns the default.
        String colorString = (colorObject == null) ? null : colorObject.toString();

        if (color == null)
            color = getLegacyColor(colorString);

        if (color == null)
            color = NamedColors.getColor(colorString);

        // A null default is replaced here, so this method never returns null.
        Color colorForDefault = (defaultColor != null) ? defaultColor : DEFAULT_COLOR;

        if (color == null)
            color = Color.getColor(colorString, colorForDefault);

        return color;
    }

    /**
     * Returns the color for a hex value (starting with '#' or '0X', optionally
     * including alpha), an "INDEX:n" color or one of a limited set of color
     * names, optionally prefixed with DARK, DEEP, LIGHT or BRIGHT. The input is
     * not case sensitive.
     * 
     * @param str
     *            String containing the input string, may be null
     * @return the Java AWT Color corresponding to the input string, or null if
     *         the string is null or not recognized
     * @throws IllegalArgumentException
     *             if a hex value starts with 'X' or 'FF'
     */
    @InternalUseOnly
    static Color getLegacyColor(String str) {
        Color color;
        if (str == null)
            return null;

        int darkness = 0; // Lightness to darkness scale.
        // Upper-casing makes prefixes, hex digits and names case insensitive.
        str = str.toUpperCase();

        if (str.startsWith("INDEX:")) {
            // Only the one character after "INDEX:" is read as a digit: "INDEX:3" gives 3 and
            // "INDEX:12" gives 1. Any character other than 1 to 7 ends in DARK_RED, and a bare
            // "INDEX:" throws StringIndexOutOfBoundsException.
            int colorIndex = str.charAt(6) - 48;
            return getColorByIndex(colorIndex);
        }

        // A leading '#' is rewritten to "0X" so both forms share one parser. Hex written without
        // either prefix, recognised by a leading "X" or "FF", throws instead of falling through to
        // the name tables.
        if (str.startsWith("#"))
            str = "0X" + str.substring(1);
        if (str.startsWith("0X")) {
            // More than six digits after "0X" makes the first pair the alpha. An "FF" pair is
            // dropped, so "0XFFFF0000" is parsed as "0XFF0000" without alpha. A "00" pair turns
            // alpha on even though the top byte is then zero.
            String transparency = str.length() > 8 ? str.substring(2, 4) : "";
            if ("FF".equals(transparency))
                str = "0X" + str.substring(4);
            int ival = Convert.s2l(str);
            boolean hasAlpha = "00".equals(transparency) || (ival & 0xff000000) != 0;
            return new Color(ival, hasAlpha);
        } else if (str.startsWith("X") || str.startsWith("FF"))
            throw new IllegalArgumentException(
                    "Specifying color using hex values must start with '#' or '0X', given: " + str);

        // Prefixes are stripped in a fixed order: DARK, DEEP, LIGHT, then BRIGHT. So
        // "LIGHTDARKRED" leaves "DARKRED", which matches no base name and returns null. DEEP and
        // BRIGHT count as three steps each.
        while (str.startsWith("DARK")) {
            darkness++;
            str = str.substring(4);
        }
        while (str.startsWith("DEEP")) {
            darkness += 3;
            str = str.substring(4);
        }
        while (str.startsWith("LIGHT")) {
            darkness--;
            str = str.substring(5);
        }
        while (str.startsWith("BRIGHT")) {
            darkness -= 3;
            str = str.substring(6);
        }
        if (str.equals("BLACK")) {
            color = Color.black;
        } else if (str.equals("BLUE")) {
            color = Color.blue;
        } else if (str.equals("CYAN")) {
            color = Color.cyan;
        } else if (str.equals("GRAY")) {
            color = Color.gray;
        } else if (str.equals("GREEN")) {
            color = Color.green;
        } else if (str.equals("MAGENTA")) {
            color = Color.magenta;
        } else if (str.equals("ORANGE")) {
            color = Color.orange;
        } else if (str.equals("PINK")) {
            color = Color.pink;
        } else if (str.equals("RED")) {
            color = Color.red;
        } else if (str.equals("WHITE")) {
            color = Color.white;
        } else if (str.equals("YELLOW")) {
            color = Color.yellow;
        }
        // From SVG 1.1 Specification, not in JFC
        else if (str.equals("TEAL"))
            color = new Color(0, 128, 128);
        else if (str.equals("NAVY"))
            color = new Color(0, 0, 128);
        else if (str.equals("OLIVE"))
            color = new Color(128, 128, 0);
        else if (str.equals("DIMGRAY"))
            color = new Color(105, 105, 105);
        else if (str.equals("BROWN"))
            color = new Color(165, 42, 42);
        else if (str.equals("PURPLE"))
            color = new Color(128, 0, 128);
        else
            return null;
        // Only the net count is applied: "DARKLIGHTRED" cancels to plain red, and "DARKDARKORANGE"
        // is orange darkened twice.
        while (darkness > 0) {
            darkness--;
            color = color.darker();
        }
        while (darkness < 0) {
            darkness++;
            color = color.brighter();
        }

        return color;
    }

    /**
     * Only 1 to 7 have their own colors; 0, negatives and anything above 7 fall to DARK_RED.
     */
    static Color getColorByIndex(int colorIndex) {
        Color color;
        switch (colorIndex) {
        case 1:
            color = DARK_GREEN;
            break;
        case 2:
            color = MODERATE_BLUE;
            break;
        case 3:
            color = DARK_GOLDENROD;
            break;
        case 4:
            color = PEARLY_PURPLE;
            break;
        case 5:
            color = CYAN;
            break;
        case 6:
            color = LIGHT_GREEN;
            break;
        case 7:
            color = RED;
            break;
        default:
            color = DARK_RED;
        }
        return color;
    }

    /**
     * Blends two colors together such that the blended color uses half the color
     * from each call.
     * 
     * @param c1
     *            the first color, which also supplies the alpha
     * @param c2
     *            the second color
     * @return the blended color where if a() represents the RGB of a color the
     *         resultant color = (c1.a() + c2.a())/2 with the alpha of c1
     */
    static Color blend(Color c1, Color c2) {
        return blend(c1, c2, .5);
    }

    /**
     * ratio weights c1 and 1 - ratio weights c2, so 1.0 gives c1's RGB and 0 gives c2's. The alpha
     * is always c1's. A ratio outside 0 to 1 can push a component outside 0 to 1, which makes the
     * Color constructor throw.
     */
    static Color blend(Color c1, Color c2, double ratio) {
        float rc1 = (float) ratio;
        float rc2 = 1.0f - rc1;
        float[] a1 = new float[4];
        float[] a2 = new float[4]; //width 4 for transparency (alpha)
        c1.getComponents(a1);
        c2.getComponents(a2);
        Color color = new Color(a1[0] * rc1 + a2[0] * rc2, a1[1] * rc1 + a2[1] * rc2, a1[2] * rc1 + a2[2] * rc2,
                a1[3]);
        return color;
    }

    @InternalUseOnly
    static Color getSpecialXMidasColor(int color) {
        Color color_ = Color.white; // default color if function call can't be handled
        if (color >= -6) {
            switch (color) {
            case -6:
                color_ = Color.white;
                break;
            case -5:
                color_ = Color.black;
                break;
            case -4:
                color_ = Color.gray;
                break;
            case -3:
                color_ = Color.green;
                break;
            case -2:
                color_ = Color.red;
                break;
            case -1:
                color_ = Color.yellow;
                break;
            case 0:
                color_ = new Color(128, 0, 128);
                break;
            default:
                color_ = Color.white;
            }
        } else {
            color_ = Color.white;
        }
        return color_;
    }

    static Color invert(Color inColor) {

        if (inColor == null) {
            return null;
        }

        // Alpha is kept and only RGB is flipped: opaque (255, 128, 0) inverts to (0, 127, 255).
        int argb = inColor.getRGB();
        int a = argb >> 24 & 255;
        int r = argb >> 16 & 255;
        int g = argb >> 8 & 255;
        int b = argb >> 0 & 255;


        int invertedRGB = (a << 24) |
                ((255-r) << 16) |
                ((255-g) << 8) |
                ((255-b) << 0);
        // The one-argument constructor forces alpha to 255, so it is used only when the input was
        // already opaque.
        if (a == OPAQUE) {
            return new Color(invertedRGB);
        } else {
            return new Color(invertedRGB, true);
        }
    }

    /**
     * mix is clamped to 0 to 1: 0 returns c0's RGB and 1 returns c1's. Channels are truncated, so
     * mixing 0 and 255 at 0.5 gives 127. Alpha is dropped. A NaN mix passes the clamp and yields
     * black.
     */
    static Color getColorMix(Color c0, Color c1, double mix) {
        if (mix > 1.0) {
            mix = 1.0;
        } else if (mix < 0.0) {
            mix = 0.0;
        }
        double mixi = 1.0 - mix;
        int r = (int) (c0.getRed() * mixi + c1.getRed() * mix);
        int g = (int) (c0.getGreen() * mixi + c1.getGreen() * mix);
        int b = (int) (c0.getBlue() * mixi + c1.getBlue() * mix);
        return new Color(r, g, b);
    }


    static String toString(Color color) {
        if (MCOLOR_TOSTRING != null) {
            // An empty result also falls back to Color.toString.
            Optional<Object> result = ReflectUtil.callMethod(null, MCOLOR_TOSTRING, new Object[] { color });
            if (result.isPresent()) {
                return (String) result.get();
            }
        }
        return color.toString();
    }

    /**
     * Returns the relative difference of two colors:
     * <pre>
     * sqrt(deltaRed^2 + deltaGreen^2 + deltaBlue^2)
     * ---------------------------------------
     * sqrt(3 * 255^2)
     * </pre>
     *
     * @param color1
     *            the first color
     * @param color2
     *            the second color
     * @return The "difference" between the two colors
     * @see java.awt.Color
     */
    static double colorDifference(Color color1, Color color2) {
        int deltaRed = color1.getRed() - color2.getRed();
        int deltaRedSquared = deltaRed * deltaRed;
        int deltaGreen = color1.getGreen() - color2.getGreen();
        int deltaGreenSquared = deltaGreen * deltaGreen;
        int deltaB = color1.getBlue() - color2.getBlue();
        int deltaBlueSquared = deltaB * deltaB;
        double retVal = Math.sqrt(deltaRedSquared + deltaGreenSquared + deltaBlueSquared);
        // 195075 is 3 * 255 * 255, so the result runs from 0 for equal colors to 1 for black
        // against white. Pure red against black gives about 0.577. Alpha is ignored.
        return retVal / Math.sqrt(195075);
    }

    /**
     * Lookups in both directions try the Netscape set before the SVG extras.
     */
    class NamedColors {

        @Deprecated
        public NamedColors() {
        }

        /**
         * Returns a Color object representation of the named color.
         * 
         * @param name
         *            SVG/Netscape color name. Case and whitespace are ignored.
         */
        public static Color getColor(String name) {
            return getSvgColor(name);
        }

        /**
         * Returns a String name representation of the given colour.
         */
        public static String getColorName(Color color) {
            return getSvgColorName(color);
        }

        /**
         * Returns a color from the SVG Color Name Set. This name set includes the
         * Netscape name set plus a few extra.
         */
        public static Color getSvgColor(String name) {
            Color color = getNetscapeColor(name);
            if (color == null) {
                color = getColor(name, SVG_COLOR_NAMES);
            }
            return color;
        }

        /**
         * Returns a name from the SVG Color Name Set. This name set includes the
         * Netscape name set plus a few extra.
         */
        public static String getSvgColorName(Color color) {
            // Because the Netscape set is searched first, opaque 00ffff is named "aqua", not
            // "cyan".
            String name = getColorName(color, NS_COLOR_NAMES);
            if (name == null) {
                name = getColorName(color, SVG_COLOR_NAMES);
            }
            return name;
        }

        /**
         * Returns a color from the Netscape Color Name set.
         * 
         * @param name
         *            Netscape color name. Case and whitespace are ignored.
         */
        public static Color getNetscapeColor(String name) {
            return getColor(name, NS_COLOR_NAMES);
        }

        /**
         * Returns a name from the Netscape Color Name set.
         */
        public static String getNetscapeColorName(Color color) {
            return getColorName(color, NS_COLOR_NAMES);
        }

        // Utilities

        /**
         * Returns a color given the name of the color from the given name set.
         */
        protected static Color getColor(String name, String[] colorSet) {
            // Names are lower-cased and stripped of whitespace, so "Powder Blue" matches
            // "powderblue". Table names must be stored the same way, or they never match.
            if (name == null) {
                return null;
            }
            // Names may differ in case, so ignore case entirely
            name = name.toLowerCase();
            // remove whitespace
            name = WHITESPACE_REGEX.matcher(name).replaceAll("");

            // find local name
            for (int i = 1; i < colorSet.length; i += 2) {
                // Tables alternate a hex value and its name, so names sit at odd indexes with
                // their value just before them.
                if (name.equals(colorSet[i])) {
                    try {
                        int rgb = Integer.parseInt(colorSet[i - 1], 16);
                        // The one-argument constructor makes the color opaque.
                        return new Color(rgb);
                    } catch (NumberFormatException e) {
                        // This is reached only if a table entry is not valid hex.
                        throw new RuntimeException("Unable to initialize color: " + e);
                    }
                }
            }

            // no match found
            return null;

        }

        /** Returns a String name from the given color and the color set. */
        protected static String getColorName(Color color, String[] colorSet) {
            if (color == null) {
                return null;
            }
            int colorRGB = color.getRGB();
            try {
                for (int i = 0; i < colorSet.length; i += 2) {
                    // Entries of six digits or fewer get an opaque alpha added, so only opaque
                    // colors can match. The first match in table order wins, so ff00ff is named
                    // "fuchsia", not "magenta".
                    int rgb = Integer.parseInt(colorSet[i], 16) + (colorSet[i].length() <= 6 ? 0xFF000000 : 0x00000000);
                    if (colorRGB == rgb) {
                        return colorSet[i + 1];
                    }
                }
            } catch (NumberFormatException e) {
                throw new RuntimeException("Unable to initialize color: " + e);
            }

            // no match found
            return null;

        }

        // SVG Color Name Set (hex value followed by name)
        private static final String SVG_COLOR_NAMES[] = { "00ffff", "cyan", "a9a9a9", "darkgrey", "2f4f4f",
                "darkslategrey", "696969", "dimgrey", "ffd700", "gold", "808080", "grey", "d3d3d3", "lightgrey",
                "778899", "lightslategrey", "cd853f", "peru", "ffc0cb", "pink", "dda0dd", "plum", "708090",
                "slategrey", "fffafa", "snow", "d2b48c", "tan" };

        /**
         * This uses the same layout as the SVG set: a hex value, then its lower-case name without
         * spaces.
         */
        private static final String NS_COLOR_NAMES[] = { "f0f8ff", "aliceblue", "faebd7", "antiquewhite", "00ffff",
                "aqua", "7fffd4", "aquamarine", "f0ffff", "azure", "f5f5dc", "beige", "ffe4c4", "bisque", "000000",
                "black", "ffebcd", "blanchedalmond", "0000ff", "blue", "8a2be2", "blueviolet", "a52a2a", "brown",
                "deb887", "burlywood", "5f9ea0", "cadetblue", "7fff00", "chartreuse", "d2691e", "chocolate", "ff7f50",
                "coral", "6495ed", "cornflowerblue", "fff8dc", "cornsilk", "dc143c", "crimson", "00008b", "darkblue",
                "008b8b", "darkcyan", "b8860b", "darkgoldenrod", "a9a9a9", "darkgray", "006400", "darkgreen",
                "bdb76b", "darkkhaki", "8b008b", "darkmagenta", "556b2f", "darkolivegreen", "ff8c00", "darkorange",
                "9932cc", "darkorchid", "8b0000", "darkred", "e9967a", "darksalmon", "8fbc8f", "darkseagreen",
                "483d8b", "darkslateblue", "2f4f4f", "darkslategray", "00ced1", "darkturquoise", "9400d3", "darkviolet",
                "ff1493", "deeppink", "00bfff", "deepskyblue", "696969", "dimgray", "1e90ff", "dodgerblue", "b22222",
                "firebrick", "fffaf0", "floralwhite", "228b22", "forestgreen", "ff00ff", "fuchsia", "dcdcdc",
                "gainsboro", "f8f8ff", "ghostwhite", "daa520", "goldenrod", "808080", "gray", "008000", "green",
                "adff2f", "greenyellow", "f0fff0", "honeydew", "ff69b4", "hotpink", "cd5c5c", "indianred", "4b0082",
                "indigo", "fffff0", "ivory", "f0e68c", "khaki", "e6e6fa", "lavender", "fff0f5", "lavenderblush",
                "7cfc00", "lawngreen", "fffacd", "lemonchiffon", "add8e6", "lightblue", "f08080", "lightcoral",
                "e0ffff", "lightcyan", "fafad2", "lightgoldenrodyellow", "90ee90", "lightgreen", "d3d3d3", "lightgrey",
                "ffb6c1", "lightpink", "ffa07a", "lightsalmon", "20b2aa", "lightseagreen", "87cefa", "lightskyblue",
                "778899", "lightslategray", "b0c4de", "lightsteelblue", "ffffe0", "lightyellow", "00ff00", "lime",
                "32cd32", "limegreen", "faf0e6", "linen", "ff00ff", "magenta", "800000", "maroon", "66cdaa",
                "mediumaquamarine", "0000cd", "mediumblue", "ba55d3", "mediumorchid", "9370db", "mediumpurple",
                "3cb371", "mediumseagreen", "7b68ee", "mediumslateblue", "00fa9a", "mediumspringgreen", "48d1cc",
                "mediumturquoise", "c71585", "mediumvioletred", "191970", "midnightblue", "f5fffa", "mintcream",
                "ffe4e1", "mistyrose", "ffe4b5", "moccasin", "ffdead", "navajowhite", "000080", "navy", "fdf5e6",
                "oldlace", "808000", "olive", "6b8e23", "olivedrab", "ffa500", "orange", "ff4500", "orangered",
                "da70d6", "orchid", "eee8aa", "palegoldenrod", "98fb98", "palegreen", "afeeee", "paleturquoise",
                "db7093", "palevioletred", "ffefd5", "papayawhip", "ffdab9", "peachpuff", "b0e0e6", "powderblue",
                "800080", "purple", "ff0000", "red", "bc8f8f", "rosybrown", "4169e1", "royalblue", "8b4513",
                "saddlebrown", "fa8072", "salmon", "f4a460", "sandybrown", "2e8b57", "seagreen", "fff5ee", "seashell",
                "a0522d", "sienna", "c0c0c0", "silver", "87ceeb", "skyblue", "6a5acd", "slateblue", "708090",
                "slategray", "00ff7f", "springgreen", "4682b4", "steelblue", "008080", "teal", "d8bfd8", "thistle",
                "ff6347", "tomato", "40e0d0", "turquoise", "ee82ee", "violet", "f5deb3", "wheat", "ffffff", "white",
                "f5f5f5", "whitesmoke", "ffff00", "yellow", "9acd32", "yellowgreen" };
    }
}
