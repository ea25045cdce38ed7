package nxm.sys.lib;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import nxm.sys.inc.MidasReference;
import nxm.sys.inc.ProvisionalUseOnly;

/**
 * Image-backed file read through ImageIO. Only image 0 is used and the data is returned by
 * readImage, not by read(Data,int).
 */
public class ImageFile extends BaseFile implements ImageFileModSwapInterface
{
	// Property List
	public final String propertyList = "Name,Size,Comment,Qualifiers,XStart,XDelta,XUnits,XFrame,YStart,YDelta,YUnits,YFrame";

	// Properties
	private double xstart, ystart, xdelta, ydelta;
	private int xunits, yunits, xframe, yframe;
	private String format;

	private double timecode;
	
	//
	// Image related private fields. 
	// 
	private InputStream inputStream;
	private ImageInputStream iis;
	private ImageReader imageReader;
	private IIOMetadata metadata;

	/**
	 * Create a ImageFile object not bound to a name
	 */
	public ImageFile()
	{
		// Default Settings
		xstart = ystart = 0.0;
		// NaN marks the deltas as unset, so open derives them from the image size unless they were
		// set first.
		xdelta = ydelta = Double.NaN;
		xunits = yunits = 0;
		xframe = yframe = 1;
		timecode = 0.0;
		format = "UNK";

		inputStream = null;
		iis = null;
		imageReader = null;
		metadata = null;
	}

	/**
	 * Create a ImageFile object bound to name, on the midas associated with the MidasReference, which must not be null.
	 * @param ref the MidasReference
	 * @param filename the name of the file
	 * @deprecated use {@link nxm.sys.lib.ImageFile#ImageFile(nxm.sys.inc.MidasReference, Object)} instead.
	 */
	@Deprecated
	public ImageFile(Object ref, Object filename)
	{
		this();
		if (ref instanceof MidasReference)
		{
			init((MidasReference) ref, filename);
		}
		else
		{
			init(Convert.ref2Midas(ref), filename);
		}
	}

	/**
	 * Create an ImageFile object bound to name, on the midas associated with the MidasReference, which must not be null.
	 * @param ref the MidasReference
	 * @param filename the name of the file
	 */
	public ImageFile(MidasReference ref, Object filename)
	{
		this();
		init(ref, filename);
	}

	/**
	 * The mime type of the file.<br/>
	 * <br/>
	 * The list of types are as follows, as chosen by the format.<br/>
	 * <br/>
	 * gif [image/gif]<br/>
	 * jpg [image/jpeg]<br/>
	 * jpeg [image/jpeg]<br/>
	 * png [image/png]<br/>
	 * tif [image/tiff]<br/>
	 * tiff [image/tiff]<br/>
	 * bmp [image/bmp]<br/>
	 * wbmp [image/vnd.wap.wbmp]<br/>
	 * pdf [application/pdf]<br/>
	 * 
	 * @return the mime type of the file if it is known, otherwise the default mime type.
	 */
	@Override
	public String getMimeType()
	{
		String fmt = getFormat();

		if (fmt != null)
		{
			fmt = fmt.toLowerCase();
			
			if (fmt.equals("gif"))
			{
				return "image/gif";
			}
			else
			if (fmt.equals("jpg"))
			{
				return "image/jpeg";
			}
			else
			if (fmt.equals("jpeg"))
			{
				return "image/jpeg";
			}
			else
			if (fmt.equals("png"))
			{
				return "image/png";
			}
			else
			if (fmt.equals("tif"))
			{
				return "image/tiff";
			}
			else
			if (fmt.equals("tiff"))
			{
				return "image/tiff";
			}
			else
			if (fmt.equals("bmp"))
			{
				return "image/bmp";
			}
			else
			if (fmt.equals("wbmp"))
			{
				return "image/vnd.wap.wbmp";
			}
			else
			if (fmt.equals("pdf"))
			{
				return "application/pdf";
			}
		}
		// don't know
		return super.getMimeType();
	}

	@Override
	@ProvisionalUseOnly("API may be removed at a later date")
	public void setName(MidasReference ref, Object filename)
	{
		M = Convert.ref2Midas(ref); 	
		if(ref != null && M != null && M.isJavaBehavior())
		{
			// Java behavior mode flag
			flags |= 0x80000;
		}
		setName(filename);
	}
	
	// Override the setName such that it will get the format based on the file extension.
	@Override
	public void setName(Object filename)
	{
		super.setName(filename);
		// The format is a guess from the extension until open replaces it with the reader's format
		// name.
		format = getFileName().getExt().toUpperCase();
		comment = (String)getQualifier("COMMENT");
	}

	@Override
	public boolean open()
	{
		super.open();
		if (isOpen && isInput)
		{
			try
			{
				inputStream = io.getInputStream();
				// The reader is bound to the stream and kept open for later readImage calls; close
				// releases all three.
				iis  = ImageIO.createImageInputStream(inputStream);
				Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(iis);
				if (imageReaders.hasNext())
				{
					imageReader = imageReaders.next();
					imageReader.setInput(iis, false, false);
					metadata = imageReader.getImageMetadata(0);
					format = imageReader.getFormatName();
					// try to assign some of the fields based on image metadata
					int width = imageReader.getWidth(0);
					int height = imageReader.getHeight(0);
					setXFrame(width);
					if (Double.isNaN(xdelta))
					{
						// Example: width 640 gives xdelta 1/640, so the full width spans one unit.
						// Y uses a negative delta, 1/height, so y decreases down the rows.
						setXDelta((1.0D/(double)width));
					}
					setYFrame(height);
					if (Double.isNaN(ydelta))
					{
						setYDelta(-1.0D/(double)height);
					}
					// Puts the resource back to the start after the header probe.
					io.seek(0);
				}
				else
				{
					String[] formats = ImageIO.getReaderFormatNames();
					throw new MidasException("No appropriate image reader found for "+getName()+" supported types are "+StringUtil.join(formats)+ '.' + " It is also possible the file is corrupt and non-readable.");
				}
			}
			catch (Exception e)
			{
				close();
				// Forgive a failed open when that flag is set
				if ((flags & OPTIONAL) != 0)
				{
					return isOpen;
				}
				if (e instanceof MidasException)
				{
					throw (MidasException) e;
				}

				throw new MidasException("Unable to read " + getName(), e);
			}
		}
		return isOpen;
	}

	@Override
	public void close()
	{
		super.close();
		
		if (imageReader != null)
		{
			imageReader.dispose();
			imageReader = null;
		}
		if (iis != null)
		{
			try
			{
				iis.close();
			}
			catch (IOException ioe)
			{
				M.printStackTrace("ImageFile: Unable to close iis " + getName(),  ioe);
			}
			iis = null;
		}
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException ioe)
			{
				M.printStackTrace("ImageFile: Unable to close inputStream " + getName(),  ioe);
			}
			inputStream = null;
		}
		metadata = null;
	}

	@Override
	public String toString()
	{
		String str = "Image-" + getFormat() + " ";
		if (io != null)
		{
			str = str + io.getTypeString();
		}
		str = str + " Resource";
		return str;
	}

	@Override
	public void connect(int mode)
	{
		// No implementation, nothing needed
	}

	@Override
	public Data getDataBuffer(int size)
	{
		return null;
	}

	@Override
	public int read( Data data, int ndo )
	{
		return -1;
	}

	public BufferedImage readImage()
	{
		if (isOpen && isInput)
		{
			try
			{
				return imageReader.read(0);
			}
			catch (Exception e)
			{
				throw new MidasException("Unable to read " + getName(), e);
			}
		}
		else
		{
			throw new MidasException("Can not read from " + getName() + " file has not been opened for input.");
		}
	}

	// static utility dumping out the supported ImageIO reader formats
	@Deprecated
	public static void listFormats()
	{
		String[] formats = ImageIO.getReaderFormatNames();
		Shell.info( "ImageIO current format list: " + StringUtil.join(formats));
	}

	@Override
	public String listHeader()
	{
		String list =
					 	 "FileName    :  " + getURL() + "\n"
		   				 + "Format      :  " + getFormat() + "\n"
		   				 + "Size        :  " + getSize() + "\n"
		   				 + "X units     :  " + DataFile.getUnitsName(getXUnits()) + "\n"
		   				 + "X start     :  " + getXStart() + "\n"
		   				 + "X delta     :  " + getXDelta() + "\n"
		   				 + "X frame     :  " + getXFrame() + "\n"
		   				 + "Y units     :  " + DataFile.getUnitsName(getYUnits()) + "\n"
		   				 + "Y start     :  " + getYStart() + "\n"
		   				 + "Y delta     :  " + getYDelta() + "\n"
		   				 + "Y frame     :  " + getYFrame() + "\n"
		   				 + "Comment     :  " + getComment() + "\n";

		return list;
	}

	public IIOMetadata getImageMetadata()
	{
		return metadata;
	}

	// Properties
	@Override
	public int getType()
	{
		return 7000;
	}

	@Override
	public int getMode()
	{
		return 1;
	}

	@Override
	public String getFormat()
	{
		return format;
	}

	@Override
	public double getStart()
	{
		return ystart;
	}

	@Override
	public double getDelta()
	{
		return ydelta;
	}

	@Override
	public int getUnits()
	{
		return yunits;
	}

	@Override
	public double getXStart()
	{
		return xstart;
	}

	@Override
	public double getXDelta()
	{
		return xdelta;
	}

	@Override
	public int getXUnits()
	{
		return xunits;
	}

	@Override
	public int getXFrame()
	{
		return xframe;
	}

	@Override
	public double getYStart()
	{
		return ystart;
	}

	@Override
	public double getYDelta()
	{
		return ydelta;
	}

	@Override
	public int getYUnits()
	{
		return yunits;
	}

	@Override
	public int getYFrame()
	{
		return yframe;
	}

	@Override
	public double getTimeAt(double offset)
	{
		return timecode;
	}

	public void setFormat(String value)
	{
		format = value;
	}

	public void setXStart(double value)
	{
		xstart = value;
	}

	public void setXDelta(double value)
	{
		xdelta = value;
	}

	public void setXUnits(int value)
	{
		xunits = value;
	}

	public void setXFrame(int value)
	{
		xframe = value;
	}

	public void setYStart(double value)
	{
		ystart = value;
	}

	public void setYDelta(double value)
	{
		ydelta = value;
	}

	public void setYUnits(int value)
	{
		yunits = value;
	}

	public void setYFrame(int value)
	{
		yframe = value;
	}

	public void setTimeCode(double value)
	{
		timecode = value;
	}
}
