import javax.microedition.lcdui.Image;

/**
 * Provides access to images for sprite rendering by index.
 */
public interface ImageSource
{
	/**
	 * Gets an image by its index
	 * 
	 * @param index
	 *            Index of the image to retrieve
	 * @return Image object
	 */
	Image getImage(int index);
}
