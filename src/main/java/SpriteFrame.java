/*
 * Holds one drawable region of an Image with an optional drawRegion transform, and can fade it in,
 * out, or in and then out, pixel by pixel. Frames load from bytes or a resource id, or share
 * another frame's image with a new transform or sub-region. modified marks regions that need
 * drawRegion instead of drawImage. applyEffect must run before stepFadeAndDraw: it copies the
 * region's pixels with getRGB and drops the image. Each later stepFadeAndDraw call moves every
 * alpha one step and draws a fresh RGB image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame
{
	/**
	 * Transform values 4 and up swap sides, so draws pass height and width as the source region
	 * size.
	 */
	private int transform = 0;
	private int offsetX, offsetY;
	public short width, height;
	/**
	 * Set when the frame is only part of its image, which rules out plain drawImage.
	 */
	public boolean modified;

	// 1 fades in, 2 fades out, 3 fades in and then out
	public int effectMode;

	public boolean finished = false;
	public int pixels[] = null;
	public int originalPixels[] = null;
	public Image processedImage = null;
	private byte fadeStep = 15;
	private boolean phaseOneDone = false; 

	private boolean phaseTwoDone = false; 

	public Image image;

	public SpriteFrame(byte[] data)
	{
		loadImage(data);
	}

	public SpriteFrame(int id)
	{
		loadImage(ResourceLoader.getResource(id));
	}

	public SpriteFrame(SpriteFrame frame, int type)
	{
		image = frame.image;
		transform = type;
		offsetX = frame.offsetX;
		offsetY = frame.offsetY;
		modified = frame.modified;

		// transforms from 4 upwards swap width and height
		if (type >= 4)
		{
			width = frame.height;
			height = frame.width;
		}
		else
		{
			width = frame.width;
			height = frame.height;
		}
	}

	/**
	 * On failure the exception is printed and image stays null with size 0.
	 */
	private void loadImage(byte[] data)
	{
		try
		{
			image = Image.createImage(data, 0, data.length);
			width =  (short)image.getWidth();
			height = (short)image.getHeight();
			data = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shares the image; modified is set when the region differs in offset or size from the whole
	 * frame.
	 */
	public SpriteFrame(SpriteFrame frame, int posX, int posY, int w, int h)
	{
		width = (short)w;
		height = (short)h;
		image = frame.image;
		offsetX = posX;
		offsetY = posY;

		if(offsetX != 0 || offsetY != 0 || width != frame.width || height != frame.height)
			modified = true;
	}

	/**
	 * Same as above, with the transform stored and w and h taken as given, without swapping.
	 */
	public SpriteFrame(SpriteFrame frame, int posX, int posY, int w, int h, int type)
	{
		width = (short)w;
		height = (short)h;
		transform = type;
		image = frame.image;
		offsetX = posX;
		offsetY = posY;

		if(offsetX != 0 || offsetY != 0 || width != frame.width || height != frame.height)
			modified = true;
	}

	/**
	 * For swapping transforms the source region is h wide and w high.
	 */
	public void drawTransformed(Graphics gfx, int srcX, int srcY, int x, int y, int w, int h, int anchor)
	{
		if (transform >= 4)
			gfx.drawRegion(image, srcX, srcY, h, w, transform, x, y, anchor);
		else
			gfx.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);

	}

	public void drawAt(Graphics gfx, int x, int y, int anchor)
	{
		if (!modified && transform == 0)
			gfx.drawImage(image, x, y, anchor);
		else if (transform >= 4)
			gfx.drawRegion(image, offsetX, offsetY, height, width, transform, x, y, anchor);
		else
			gfx.drawRegion(image, offsetX, offsetY, width, height, transform, x, y, anchor);
	}

	public void drawAt(Graphics gfx, int x, int y)
	{
		if (!modified && transform == 0)
			gfx.drawImage(image, x, y, 0);
		else if (transform >= 4)
			gfx.drawRegion(image, offsetX, offsetY, height, width, transform, x, y, Graphics.TOP|Graphics.LEFT);
		else
			gfx.drawRegion(image, offsetX, offsetY, width, height, transform, x, y, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws from the image's top-left with the frame size and the given transform, ignoring the
	 * stored offset and transform.
	 */
	public void drawClipped(Graphics gfx, int posX, int posY,  int anchor, int type)
	{
		if (type >= 4)
			gfx.drawRegion(image, 0, 0, height, width, type, posX, posY, anchor);
		else
			gfx.drawRegion(image, 0, 0, width, height, type, posX, posY, anchor);
	}

	/**
	 * step must not be zero. fadeStep drops the remainder of 255; step 10 gives 10 - 5 = 5, an
	 * alpha change of 255 / 5 = 51 per draw.
	 */
	public void applyEffect(int mode, byte step)
	{
		finished = false;
		fadeStep = (byte)(step - (255 % step));
		effectMode = mode;
		phaseOneDone = false;
		phaseTwoDone = false;
		// The frame's own region, before its transform: transforms from 4 upwards swap the sides
		int imgWidth = transform >= 4 ? height : width;
		int imgHeight = transform >= 4 ? width : height;

		int pixelCount = imgWidth * imgHeight;
		pixels = new int[pixelCount];
		originalPixels = new int[pixelCount];

		try
		{
			image.getRGB(originalPixels, 0, imgWidth, offsetX, offsetY, imgWidth, imgHeight);
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Fading in starts from fully transparent copies of the colours, and fading out starts
		// from the originals.
		if (mode == 1 || mode == 3)
		{
			for (int i = 0; i < pixelCount; i++)
				pixels[i] = originalPixels[i] & 0x00FFFFFF;
		}
		else if (mode == 2)
		{
			System.arraycopy(originalPixels, 0, pixels, 0, pixelCount);
		}

		// The image is released, so afterwards the frame is drawn only through stepFadeAndDraw.
		image = null;
		System.gc();
	}

	public boolean stepFadeAndDraw(Graphics gfx, int x, int y, int anchor)
	{
		int pixelCount = pixels.length;

		// Fading in raises each pixel to its own alpha, fading out lowers it to 0, the last step
		// stopping there; a fade is done on the first step that has no pixel left to change.
		if (effectMode == 1)
		{
			finished = true;
			for (int i = 0; i < pixelCount; i++)
			{
				if ((pixels[i] & 0xFF000000) != (originalPixels[i] & 0xFF000000))
				{
					// Raises alpha by 255 / fadeStep, never past the pixel's original alpha, and
					// keeps its RGB.
					pixels[i] = Math.min((pixels[i] >>> 24) + 255 / fadeStep, originalPixels[i] >>> 24) << 24 | pixels[i] & 0x00FFFFFF;
					finished = false;
				}
			}
		}
		else if (effectMode == 2)
		{
			finished = true;
			for (int i = 0; i < pixelCount; i++)
			{
				// Nonzero exactly when the pixel's alpha is nonzero.
				if (((pixels[i] & 0xFFFFFFFF) >> 24) != 0)
				{
					pixels[i] = Math.max((pixels[i] >>> 24) - 255 / fadeStep, 0) << 24 | pixels[i] & 0x00FFFFFF;
					finished = false;
				}
			}
		}
		else if (effectMode == 3)
		{
			// Mode 3 fades in until every alpha matches, then fades out, and reports finished only
			// on the call after the fade-out completes.
			if (!phaseOneDone)
			{
				phaseOneDone = true;
				for (int i = 0; i < pixelCount; i++)
				{
					if ((pixels[i] & 0xFF000000) != (originalPixels[i] & 0xFF000000))
					{
						pixels[i] = Math.min((pixels[i] >>> 24) + 255 / fadeStep, originalPixels[i] >>> 24) << 24 | pixels[i] & 0x00FFFFFF;
						phaseOneDone = false;
					}
				}
			}
			else if (!phaseTwoDone)
			{
				phaseTwoDone = true;
				for (int i = 0; i < pixelCount; i++)
				{
					if (((pixels[i] & 0xFFFFFFFF) >> 24) != 0)
					{
						pixels[i] = Math.max((pixels[i] >>> 24) - 255 / fadeStep, 0) << 24 | pixels[i] & 0x00FFFFFF;
						phaseTwoDone = false;
					}
				}
			}
			else
			{
				finished = true; 
			}
		}

		processedImage = null;
		System.gc();
		// Rebuilt every call at the untransformed size the pixels were read at; drawRegion then
		// applies the transform.
		processedImage = Image.createRGBImage(pixels, transform >= 4 ? height : width, transform >= 4 ? width : height, true);
		gfx.drawRegion(processedImage, 0, 0, processedImage.getWidth(), processedImage.getHeight(), transform, x, y, anchor);
		return finished;
	}

	public void release()
	{
		image = null;
	 	processedImage = null;
		pixels = null;
		originalPixels = null;
	}
}
