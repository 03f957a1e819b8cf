import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * ResourceLoader handles resource loading for the game,
 * including loading images and pack files and releasing loaded packs.
 */
public class ResourceLoader implements ImageSource
{

    private static DataInputStream pakStream;
    private static int[] pakOffsets;
    private static int[] pakValues;
    private static int[] pakSizes;
    private static byte[][] pakEntries;
    private static int loadedPakId = -1;
    private static Hashtable imageMap = null;

    /**
     * Loads a resource from either a pack file or individual file
     * @param resourceId Combined resource and pack ID
     * @return Byte array containing resource data, or null if error
     */
    public static byte[] getResource(int resourceId)
    {
        if (resourceId == -1) {
            return null;
        }

        // Called on every request, including cache hits of the open pack.
        GameCanvas.stepProgress();
        int resourceIndex = resourceId & 0xFFFF;
        // High 16 bits pick the pack, low 16 the entry; e.g. 0x00030005 is entry 5 of pack 3.
        // Masked to 0..65535, packId never equals -1, so loose .res files are not reached from
        // here.
        int packId = resourceId >> 16 & 0xFFFF;
        byte[] data = null;
        try
        {
            if (packId == -1)
            {
                // Load individual resource file
                data = readResource(resourceIndex + ".res", true);
            }
            else
            {
                // Load from pack file
                if (loadedPakId != packId)
                    loadPak(packId);
                // An index past the pack's count throws and is swallowed, returning null.
                data = pakEntries[resourceIndex];
            }
        }
        catch (Exception e)
        {
        }

        return data;
    }

    /**
     * Reads a resource file from the root of the class path
     * @param filename Name of the resource file to read
     * @return Byte array containing file data, or null if error
     */
    public static byte[] readResource(String filename)
    {
        return readResource(filename, false);
    }

    /**
     * Reads a resource file from the root of the class path
     * @param filename Name of the resource file to read
     * @param skipHeader Whether to skip the first four bytes
     * @return Byte array containing file data, or null if error
     */
    public static byte[] readResource(String filename, boolean skipHeader)
    {
        byte[] result = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Looks resources up through the class of the graphics object so paths are absolute
            // from the root.
            InputStream is = GameCanvas.currentGraphics.getClass()
                .getResourceAsStream(
                    "/" + filename);

            if (skipHeader)
                is.skip(4L);

            int bytesRead = 0;
            // Byte-at-a-time copy; a missing file makes is null and the method returns null.
            while ((bytesRead = is.read()) != -1)
                byteStream.write(bytesRead);
            is.close();
            result = byteStream.toByteArray();
        } catch (Exception ex) {
        }
        return result;
    }

    public static void clear()
    {
        loadedPakId = -1;
        pakValues = null;
        pakSizes = null;
        pakOffsets = null;
        pakEntries = null;
        if (pakStream != null)
        {
            try {
                pakStream.close();
                pakStream = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads a pack file containing multiple resources
     * @param packId ID of the pack file to load
     */
    private static void loadPak(int packId)
    {
        // Only one pack is held in memory; switching packs drops the previous one's entries.
        if (loadedPakId != -1)
        {
            clear();
        }
        loadedPakId = packId;
        pakStream = new DataInputStream(GameCanvas.currentGraphics.getClass()
            .getResourceAsStream(
                "/" + packId + ".pak"));
        try {
            // Big-endian header: entry count, then offset, value and size per entry; data follows
            // in order.
            short count = pakStream.readShort();
            int[] values = new int[count];
            int[] sizes = new int[count];
            pakOffsets = new int[count];
            for (int i = 0; i < count; i++)
            {
                pakOffsets[i] = pakStream.readInt();
                values[i] = pakStream.readInt();
                sizes[i] = pakStream.readInt();
            }
            pakEntries = new byte[count][];
            for (int i = 0; i < count; i++)
            {
                pakEntries[i] = new byte[sizes[i]];
                // Reads until the entry is full, as a single read may return fewer bytes than asked.
                pakStream.readFully(pakEntries[i]);
            }
            values = null;
            sizes = null;
            pakStream.close();
            pakStream = null;
            System.gc();
        }
        catch (Exception e)
        {
            // On failure loadedPakId still names the pack, so later requests will not retry
            // loading it.
            GameCanvas.logMessage(
                "Rrescources =" + e.getMessage()
                    + "pakId" + packId,
                false);
        }
    }

    public void clearImages()
    {
        if (imageMap != null)
            imageMap.clear();
    }

    /**
     * Gets an image by its resource ID
     * @param index ID of the resource containing the image
     * @return Image object
     */
    public Image getImage(int index)
    {
        // Images are cached by resource id across all sprites until clearImages(); a missing
        // resource makes bs null and throws.
        if (imageMap == null)
            imageMap = new Hashtable();
        Image image = (Image)imageMap.get(new Integer(index));
        if (image != null) {
            return image;
        }
        byte[] bs = ResourceLoader.getResource(index);
        Image img = Image.createImage(bs, 0, bs.length);
        imageMap.put(new Integer(index), img);
        return img;
    }

}
