package nxm.sys.libg;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
 * Allows you to export AWT stuff to raster image files (JPEG, PNG, etc)
 * easily.
 * 
 */
public class ExportImage extends Image {
    
    /**
     * The order here is the order of preference in getSuggestedType. The first entry is also the
     * default type.
     */
    private static final String[] SUGGESTED_TYPES = new String[] { "png",
        "jpeg", "jpg", "gif" };

    private static final String DEFAULT_TYPE = SUGGESTED_TYPES[0];

    protected BufferedImage image;

    /**
     * Constructor.
     * 
     * @param width see {@link BufferedImage#BufferedImage(int, int, int)}.
     * @param height see {@link BufferedImage#BufferedImage(int, int, int)}.
     */
    public ExportImage(int width, int height) {
        this(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Constructor.
     * 
     * @param width see {@link BufferedImage#BufferedImage(int, int, int)}.
     * @param height see {@link BufferedImage#BufferedImage(int, int, int)}.
     * @param imageType see {@link BufferedImage#BufferedImage(int, int, int)}.
     */
    public ExportImage(int width, int height, int imageType) {
        this.image = new BufferedImage(width, height, imageType);
    }

    /**
     * Gets the underlying image.
     * 
     * @return the underlying image.
     */
    public BufferedImage getBufferedImage() {
        return this.image;
    }

    /**
     * Returns all supported file types.
     * 
     * @return all supported file types.
     */
    public static String[] getFileTypes() {
        return getFileTypes(false);
    }

    /**
     * Returns all supported file types.
     * 
     * @param lowercaseOnly whether the returned supported file types should be
     *        only the formats whose names are all lowercase.
     * @return all supported file types.
     */
    public static String[] getFileTypes(boolean lowercaseOnly) {
        String[] types = ImageIO.getWriterFormatNames();

        // Keeps only names that toLowerCase leaves unchanged, which drops mixed- and upper-case
        // spellings of a format.
        if (lowercaseOnly) {
            ArrayList<String> lower = new ArrayList<String>();

            for (String ty : types) {
                final String lc = ty.toLowerCase();
                if (ty.equals(lc)) {
                    lower.add(ty);
                }
            }
            types = lower.<String>toArray(StringUtil.EMPTY_STRING_ARRAY);
        }

        return types;
    }

    /**
     * Suggests certain types over others where suggested types should be listed
     * in SUGGESTED_TYPES in the order of suggestion. If none are applicable,
     * returns the first of all ImageIO.getWriterFormatNames(), or null if there
     * aren't any writers.
     * 
     * @return a suggested type in favor of SUGGESTED_TYPES. If none are
     *         applicable, returns the first of all ImageIO.getWriterFormatNames(),
     *         or null if there aren't any writers.
     */
    public static String getSuggestedType() {
        String[] types = getFileTypes();
        // binarySearch requires a sorted array. The sort is case-sensitive, so the fallback
        // types[0] is the smallest name in that order, with upper case before lower case.
        Arrays.sort(types);
        for (String suggestedType : SUGGESTED_TYPES) {
            if (Arrays.binarySearch(types, suggestedType) >= 0) {
                return suggestedType;
            }
        }
        return (types.length == 0) ? null : types[0];
    }

    /**
     * Writes this image to a file using the default type, warning if the
     * file name has no extension.
     * 
     * @param fileName the name of the file to write to.
     * @throws IOException from {@link ImageIO#write}.
     */
    public void writeToFile(String fileName) throws IOException {
        // Any dot counts, including one in a directory name.
        if (fileName.indexOf(".") < 0) {
            Shell.warning("ExportImage: No file type or extension provided, "
                + "assuming default of " + DEFAULT_TYPE);
        }
        writeToFile(fileName, DEFAULT_TYPE);
    }

    /**
     * Writes this image to a file using the given type and the first available
     * such writer.
     * 
     * @param fileName the name of the file to write to.
     * @param fileType the type of the file data to write.
     * @throws IOException from {@link ImageIO#write}.
     * @throws MidasException if no writer exists for the given type.
     */
    public void writeToFile(String fileName, String fileType)
            throws IOException {

        if (fileName.indexOf(".") >= 0) {
            // The extension runs from the first dot, so "a.b.png" gives ".b.png" and warns. A
            // mismatch only warns; the data is still written as fileType.
            String ext = fileName.substring(fileName.indexOf("."));
            if (!ext.substring(1).equalsIgnoreCase(fileType)) {
                Shell.warning("Extension in file name ("
                        + ext
                        + ") does not match given file type ("
                        + fileType
                        + "). Using " + fileType);
            }
        }

        // ImageIO.write returns false rather than throwing when no writer handles the type.
        if (!ImageIO.write(image, fileType, new File(fileName))) {
            throw new MidasException("Could not find image writer for file type (" + fileType + ").");
        }
    }

    /**
     * Exports the specified component to a file.
     *
     * @param source The component to export.
     * @param fileName The name of the file to export to.
     * @param fileType The file type (e.g. png, gif).
     *
     * @throws IOException If an exception occurs.
     * 
     */
    public static void exportToFile(Component source, String fileName, String fileType) 
        throws IOException {
        export(source).writeToFile(fileName, fileType);
    }
    
    /**
     * Exports the specified component as an ExportImage.
     *
     * @param source The component to export.
     *
     * @return The exported ExportImage.
     * 
     */
    public static ExportImage export(Component source) {
        // The image takes the component's current size. A zero width or height makes the
        // BufferedImage constructor throw IllegalArgumentException.
        ExportImage compImgr = new ExportImage(source.getWidth(),
                source.getHeight());
        // The component paints into the image's own Graphics. The default type has no alpha
        // channel.
        source.print(compImgr.getGraphics());
        return compImgr;
    }

	/**
	 * The Image methods below all delegate to the wrapped BufferedImage.
	 */
	public void flush() {
		image.flush();
	}

	public Graphics getGraphics() {
		return image.getGraphics();
	}

	public int getHeight(ImageObserver observer) {
		return image.getHeight(observer);
	}

	public Object getProperty(String name, ImageObserver observer) {
		return image.getProperty(name, observer);
	}

	public ImageProducer getSource() {
		return image.getSource();
	}

	public int getWidth(ImageObserver observer) {
		return image.getWidth(observer);
	}

}
