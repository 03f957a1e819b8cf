/*
 * Loads a packed animation description from a stream, then plays and draws it. load fills flat
 * byte tables and derives a bounding box: frames as image regions, parts placing frames, part
 * groups, cells with timing and collision boxes, and sequences of cells. All multi-byte fields are
 * little-endian. startSequence or setSequence must run before advance, render or the box getters,
 * because they set cellIndex and call loadCell, which resolves the cell's part range and duration.
 * advance steps through the current sequence by accumulated time, render draws each part of the
 * current cell, and copyFrom shares the loaded tables by reference.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public boolean enabled = false;

	// Maps a part's flip bits to the matching drawRegion transform
	public static final int[] transformMap = { 0, 2, 1, 3, 5, 4, 7, 6 };
	public static Hashtable sharedImages = new Hashtable();
	public static Hashtable sharedData = new Hashtable();
	public static Hashtable sharedSprites = new Hashtable();
	public Image[] frameImages;
	public int spriteId;
	public int animIndex;
	/**
	 * Offset of the current cell in cellData's 26-byte records. It stays -1 until startSequence or
	 * setSequence runs, and the box getters index from it.
	 */
	private int cellIndex = -1;
	/**
	 * Exclusive end of the current sequence, taken from cellStart[sequence + 1].
	 */
	public int cellEndIndex = -1;
	private int partIndex = -1;
	public int posX;
	public int posY;
	/**
	 * Number of passes through the sequence: above 1 loops and counts down, 1 holds the last cell,
	 * and 0 or below loops forever.
	 */
	public int repeatCount = 1;
	/**
	 * Box as x, y, width and height relative to posX and posY, computed in load from one cell
	 * only, so it does not follow the current cell.
	 */
	public short[] bounds;
	private boolean visible = true;
	public boolean finished;

	public int elapsed;

	/**
	 * Cell byte 6 times 100, or -1 when that byte is 0, which makes advance hold the cell.
	 */
	public int frameDuration = -1;

	public short[] cachedBounds;
	public short[] offsetsX;
	public short[] offsetsY;
	public byte[] frameData;
	public byte[] partData;
	public short[] partStart;

	public byte[] cellData;

	public short[] cellStart;

	public byte[] sequenceData;

	/**
	 * Flips x both for drawing and for the box getters; copyFrom does not copy it.
	 */
	public boolean mirrored = false;

	/**
	 * Cell that advance returns to when the sequence loops.
	 */
	private int startCell = -1;

	public int sequence = 0;
	public ImageSource imageSource = null;
	public Image[] loadedImages = null;

	public void releaseImages()
	{
		// Entries are cleared in place, so every sprite sharing this array through copyFrom loses
		// its images too; render then skips those parts.
		for (int i = 0; i < loadedImages.length; i++)
		{
			loadedImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Reads tables in fixed order: images, frames of 9 bytes, parts of 6 bytes, part group starts,
	 * cells of 26 bytes, cell starts, sequences of 2 bytes; a stream that ends early throws to the
	 * caller, leaving later tables null and bounds unset.
	 */
	public void load(InputStream is) throws IOException
	{
		System.out.println("loading SG sprite ");

		try
		{
			// Each count is an unsigned 16-bit value, and each table's size is the count times its
			// record size.
			int count = GameUtil.readUnsignedShort(is);
			loadedImages = new Image[count];

			for (int j = 0; j < count; j++)
			{
				int imageID = GameUtil.readInt(is);
				// Each ID goes through imageSource, so it must be set before load.
				loadedImages[j] = imageSource.getImage(imageID);
			}

			// Read frame data
			count = GameUtil.readUnsignedShort(is);
			frameData = new byte[count * 9];
			new DataInputStream(is).readFully(frameData, 0, count * 9);

			// Read part data
			count = GameUtil.readUnsignedShort(is);
			partData = new byte[count * 6];
			new DataInputStream(is).readFully(partData, 0, count * 6);

			// Read part start offsets
			count = GameUtil.readUnsignedShort(is);
			// Prefix sums of part counts per group, with one extra slot so group g spans
			// partStart[g] to partStart[g + 1]. Counts 3 and 2 give 0, 3, 5. The mask keeps sums
			// above 32767 from reading as negative.
			partStart = new short[count + 1];
			partStart[0] = 0;
			for (int j = 1; j < count + 1; j++)
			{
				partStart[j] = (short) ((partStart[j - 1] & 0xFFFF) + GameUtil.readUnsignedShort(is));
			}

			// Read cell data
			count = GameUtil.readUnsignedShort(is);
			cellData = new byte[count * 26];
			new DataInputStream(is).readFully(cellData, 0, count * 26);

			// Read cell start offsets
			count = GameUtil.readUnsignedShort(is);
			cellStart = new short[count + 1];
			// Same prefix scheme for cells per sequence, but each count is one byte, and
			// cellStart[0] stays 0 from array initialisation. Counts 4 and 6 give 0, 4, 10.
			for (int j = 1; j < count + 1; j++)
			{
				cellStart[j] = (short) ((cellStart[j - 1] & 0xFFFF) + (is.read() & 0xFF));
			}

			// Read sequence data
			count = GameUtil.readUnsignedShort(is);
			sequenceData = new byte[count * 2];
			new DataInputStream(is).readFully(sequenceData, 0, count * 2);
			// Each 2-byte entry is a signed (x, y) anchor, read by getFrameOffset.
			offsetsX = new short[count];
			offsetsY = new short[count];
			for (int j = 0; j < count; j++) { offsetsX[j] = sequenceData[j * 2]; offsetsY[j] = sequenceData[j * 2 + 1]; }

			// Compute bounds from the first cell of the first sequence
			int cell = this.cellStart[0] & 0xFFFF;
			int partGroup = (this.cellData[(cell * 26)] & 0xFF | (this.cellData[(cell * 26 + 1)] & 0xFF) << 8) & 0x1FFF;
			// 8191 marks a reference to another cell of the sequence
			if (partGroup == 8191)
			{
				// Byte 2 of the cell gives the target cell relative to the sequence start; the
				// target is not checked for 8191 again.
				cell = ((this.cellStart[0] & 0xFFFF) + (this.cellData[(cell * 26 + 2)] & 0xFF));
				partGroup = (this.cellData[(cell * 26)] & 0xFF | (this.cellData[(cell * 26 + 1)] & 0xFF) << 8) & 0x1FFF;
			}
			int firstPartIndex = this.partStart[partGroup] & 0xFFFF;
			int endPartIndex = this.partStart[(partGroup + 1)] & 0xFFFF;
			this.bounds = new short[4];
			int minX = 2147483647;
			int maxX = -2147483648;
			int minY = 2147483647;
			int maxY = -2147483648;
			for (int part = firstPartIndex; part < endPartIndex; part++)
			{
				// Bytes 0 and 1 of the part hold a 13-bit frame index, and the top 3 bits of byte
				// 1 are the flip bits.
				int frameIndex = (this.partData[(part * 6)] & 0xFF | (this.partData[(part * 6 + 1)] & 0xFF) << 8) & 0x1FFF;
				int flip = (this.partData[(part * 6 + 1)] & 0xFF) >> 5;
				// Each position adds the cell offset to the part offset. High bytes are not
				// masked, so each offset is signed: bytes F6 FF give -10.
				int x = (this.cellData[(cell * 26 + 2)] & 0xFF | this.cellData[(cell * 26 + 3)] << 8) + (this.partData[(part * 6 + 2)] & 0xFF | this.partData[(part * 6 + 3)] << 8);
				int y = (this.cellData[(cell * 26 + 4)] & 0xFF | this.cellData[(cell * 26 + 5)] << 8) + (this.partData[(part * 6 + 4)] & 0xFF | this.partData[(part * 6 + 5)] << 8);

				int w = frameData[(frameIndex * 9 + 5)] & 0xFF | (frameData[(frameIndex * 9 + 6)] & 0xFF) << 8;
				int h = frameData[(frameIndex * 9 + 7)] & 0xFF | (frameData[(frameIndex * 9 + 8)] & 0xFF) << 8;

				// Example: parts at x -5 with width 10 and at x 3 with width 4 give minX -5 and
				// maxX 7, so bounds x is -5 and width 12.
				if (x < minX) {
					minX = x;
				}
				if (y < minY) {
					minY = y;
				}
				if (x + w > maxX) {
					maxX = x + w;
				}
				if (y + h > maxY) {
					maxY = y + h;
				}

			}
			// With an empty group the extremes are never replaced, and the short casts yield -1,
			// -1, 1, 1.
			this.bounds[0] = ((short) minX);
			this.bounds[1] = ((short) minY);
			this.bounds[2] = ((short) (maxX - minX));
			this.bounds[3] = ((short) (maxY - minY));
			this.cachedBounds = this.bounds;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}

	}

	public Sprite(ImageSource imageSource)
	{
		this.imageSource = imageSource;
	}

	public Sprite(Sprite other)
	{

		// imageSource stays null here; the copy takes its images from the other sprite.
		copyFrom(other);

	}

	/**
	 * Arrays are shared by reference, so later writes into one sprite's arrays show in the other.
	 * The other sprite must already hold cellStart, because startSequence restarts the copied
	 * sequence from its first cell with elapsed 0.
	 */
	public void copyFrom(Sprite other)
	{
		spriteId = other.spriteId;
		loadedImages = other.loadedImages;
		frameData = other.frameData;
		partData = other.partData;
		partStart = other.partStart;
		cellData = other.cellData;
		cellStart = other.cellStart;
		sequenceData = other.sequenceData;
		frameImages = other.frameImages;
		stateData = other.stateData;
		stateTable = other.stateTable;
		pixelData = other.pixelData;
		sequence = other.sequence;
		bounds = other.bounds;
		cachedBounds = other.cachedBounds;
		animIndex = other.animIndex;
		posX = other.posX;
		posY = other.posY;
		repeatCount = other.repeatCount;
		visible = other.visible;
		offsetsX = other.offsetsX;
		offsetsY = other.offsetsY;
		sequence = other.sequence;
		startSequence(sequence, repeatCount);

	}

	public short[] getFrameOffset(int frame)
	{
		return new short[] { offsetsX[frame], offsetsY[frame] };
	}

	/**
	 * Tests this sprite's hit box (cell bytes 18 to 25) against the other's body box (bytes 10 to
	 * 17), where overlaps() tests both body boxes; ignoreMirror in overlaps() is not read.
	 */
	public boolean hitBoxOverlaps(Sprite other)
	{
		// Both collision tests reject a box only when its width and height are both 0 or less.
		int[] rect1 = { getHitX(), getHitY(), getHitWidth(), getHitHeight() };
		if ((rect1[2] <= 0) && (rect1[3] <= 0)) {
			return false;
		}
		int[] rect2 = { other.getBodyX(), other.getBodyY(), other.getBodyWidth(), other.getBodyHeight() };
		if ((rect2[2] <= 0) && (rect2[3] <= 0)) {
			return false;
		}
		int x1 = this.posX + rect1[0];
		int y1 = this.posY + rect1[1];

		int x2 = other.posX + rect2[0];
		int y2 = other.posY + rect2[1];

		// Comparisons are inclusive, so touching boxes count: x1 0 with width 10 against x2 10
		// passes the x test, since 10 >= 10.
		return (x1 <= x2 + rect2[2]) && (x1 + rect1[2] >= x2) && (y1 <= y2 + rect2[3]) && (y1 + rect1[3] >= y2);
	}

	public boolean overlaps(Sprite other, boolean ignoreMirror) {
		int[] rect1 = { getBodyX(), getBodyY(), getBodyWidth(), getBodyHeight() };
		if ((rect1[2] <= 0) && (rect1[3] <= 0)) {
			return false;
		}
		int[] rect2 = { other.getBodyX(), other.getBodyY(), other.getBodyWidth(), other.getBodyHeight() };
		if ((rect2[2] <= 0) && (rect2[3] <= 0)) {
			return false;
		}
		int x1 = this.posX + rect1[0];
		int y1 = this.posY + rect1[1];

		int x2 = other.posX + rect2[0];
		int y2 = other.posY + rect2[1];

		return (x1 <= x2 + rect2[2]) && (x1 + rect1[2] >= x2) && (y1 <= y2 + rect2[3]) && (y1 + rect1[3] >= y2);
	}

	/**
	 * Reads cell bytes 10 and 11 as a signed offset. When mirrored, the box is reflected around
	 * posX: x 4 with width 10 becomes -14, covering -14 to -4.
	 */
	public int getBodyX()
	{
		if (!this.mirrored) {
			return this.cellData[(this.cellIndex * 26 + 10)] & 0xFF | this.cellData[(this.cellIndex * 26 + 11)] << 8;
		}
		return -(this.cellData[(this.cellIndex * 26 + 10)] & 0xFF | this.cellData[(this.cellIndex * 26 + 11)] << 8) - getBodyWidth();
	}

	public int getHitX()
	{
		if (!this.mirrored) {
			return this.cellData[(this.cellIndex * 26 + 18)] & 0xFF | this.cellData[(this.cellIndex * 26 + 19)] << 8;
		}
		return -(this.cellData[(this.cellIndex * 26 + 18)] & 0xFF | this.cellData[(this.cellIndex * 26 + 19)] << 8) - getHitWidth();
	}

	public int getBodyWidth() {
		return this.cellData[(this.cellIndex * 26 + 14)] & 0xFF | this.cellData[(this.cellIndex * 26 + 15)] << 8;
	}

	public int getHitWidth() {
		return this.cellData[(this.cellIndex * 26 + 22)] & 0xFF | this.cellData[(this.cellIndex * 26 + 23)] << 8;
	}

	/**
	 * Y offsets are left unchanged by mirroring.
	 */
	public int getBodyY() {
		return this.cellData[(this.cellIndex * 26 + 12)] & 0xFF | this.cellData[(this.cellIndex * 26 + 13)] << 8;
	}

	public int getHitY() {
		return this.cellData[(this.cellIndex * 26 + 20)] & 0xFF | this.cellData[(this.cellIndex * 26 + 21)] << 8;
	}

	public int getBodyHeight() {
		return this.cellData[(this.cellIndex * 26 + 16)] & 0xFF | this.cellData[(this.cellIndex * 26 + 17)] << 8;
	}

	public int getHitHeight() {
		return this.cellData[(this.cellIndex * 26 + 24)] & 0xFF | this.cellData[(this.cellIndex * 26 + 25)] << 8;
	}

	public int getDataSize()
	{
		return this.pixelData.length;
	}

	/**
	 * Uses the box from load: bounds -8, -16, 16, 16 with posX 100 give 100 - 8 + 8 = 100.
	 */
	public int getCenterX()
	{
		return this.posX + this.bounds[0] + (this.bounds[2] >> 1);
	}

	public int getCenterY() {
		return this.posY + this.bounds[1] + (this.bounds[3] >> 1);
	}

	public int getLeft() {
		return this.posX + this.bounds[0];
	}

	public int getTop() {
		return this.posY + this.bounds[1];
	}

	public int getRight() {
		return this.posX + this.bounds[0] + this.bounds[2];
	}

	public int getBottom() {
		return this.posY + this.bounds[1] + this.bounds[3];
	}

	public int getBoundsWidth()
	{
		return this.bounds[2];
	}

	public int getBoundsHeight() {
		return this.bounds[3];
	}

	/**
	 * Sums byte 6 times 100 over the sequence's cells, so durations 2 and 3 give 500; reference
	 * cells add their own byte 6.
	 */
	public int getSequenceLength(int seq) {
		int total = 0;
		int firstCell = this.cellStart[seq] & 0xFFFF;
		int endCell = this.cellStart[(seq + 1)] & 0xFFFF;
		for (int cell = firstCell; cell < endCell; cell++) {
			int duration = (this.cellData[(cell * 26 + 6)] & 0xFF) * 100;

			total += duration;
		}
		return total;
	}

	public int getSequence()
	{
		return this.sequence;
	}

	public int getFrameCount() { return this.cellEndIndex - (this.cellStart[this.sequence] & 0xFFFF); }

	public void setFrameOffset(int i)
	{
		// Moves to the i-th cell of the current sequence without resetting elapsed.
		this.cellIndex = ((this.cellStart[this.sequence] & 0xFFFF) + i);
		loadCell();
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	public void setVisible(boolean v)
	{
		this.visible = v;
	}

	/**
	 * Unlike startSequence, the index is not range-checked and repeatCount keeps its previous
	 * value.
	 */
	public void setSequence(int seq) {
		this.finished = false;
		this.sequence = seq;
		this.cellIndex = (this.cellStart[this.sequence] & 0xFFFF);
		this.startCell = this.cellIndex;
		this.animIndex = 0;
		this.elapsed = 0;
		this.cellEndIndex = (this.cellStart[(this.sequence + 1)] & 0xFFFF);
		setFrameOffset(0);
	}

	private int firstPart = -1;
	private int endPart = -1;
	public byte[][] stateData;
	public short[][] stateTable;

	public byte[] pixelData;

	public void startSequence(int seq, int count)
	{
		// The last cellStart slot is only an end marker, so any seq at or past the sequence count
		// falls back to 0.
		if (seq >= this.cellStart.length - 1) {
			seq = 0;
		}
		this.animIndex = 0;
		this.elapsed = 0;
		this.sequence = seq;
		this.cellIndex = (this.cellStart[seq] & 0xFFFF);
		this.startCell = this.cellIndex;
		this.cellEndIndex = (this.cellStart[(seq + 1)] & 0xFFFF);
		this.repeatCount = count;
		this.finished = false;
		loadCell();
	}

	public final void loadCell()
	{
		// A reference cell replaces cellIndex with its target, so advance later moves on from the
		// target rather than the reference.
		int partGroup = (this.cellData[(this.cellIndex * 26)] & 0xFF | (this.cellData[(this.cellIndex * 26 + 1)] & 0xFF) << 8) & 0x1FFF;

		// 8191 marks a reference to another cell of the sequence
		if (partGroup == 8191)
		{
			this.cellIndex = ((this.cellStart[this.sequence] & 0xFFFF) + (this.cellData[(this.cellIndex * 26 + 2)] & 0xFF));
			partGroup = (this.cellData[(this.cellIndex * 26)] & 0xFF | (this.cellData[(this.cellIndex * 26 + 1)] & 0xFF) << 8) & 0x1FFF;
		}
		this.firstPart = (this.partStart[partGroup] & 0xFFFF);
		this.endPart = (this.partStart[(partGroup + 1)] & 0xFFFF);
		this.partIndex = this.firstPart;

		this.frameDuration = ((this.cellData[(this.cellIndex * 26 + 6)] & 0xFF) * 100);
		if (this.frameDuration == 0) {
			this.frameDuration = -1;
		}
	}

	public void advance(int i)
	{
		this.elapsed += i;
		if ((this.frameDuration == -1) || (this.sequence == -1) || (this.cellIndex == -1)) {
			return;
		}
		// At most one cell is stepped per call. With duration 300, advance(250) leaves elapsed at
		// 250, then advance(100) steps and leaves 50.
		if (this.elapsed >= this.frameDuration)
		{
			this.cellIndex++;

			if (this.cellIndex >= this.cellEndIndex)
			{
				if (this.repeatCount > 1)
				{
					this.cellIndex = this.startCell;

					this.repeatCount -= 1;
				}
				else if (this.repeatCount <= 0) {
					this.cellIndex = this.startCell;
				} else {
					// With one pass left the last cell is held, and each later call sets finished
					// again.
					this.cellIndex = (this.cellEndIndex - 1);
				}
				// finished is set at the end of every pass, looping ones included.
				this.finished = true;
			}
			this.elapsed -= this.frameDuration;
		}
		if (this.cellIndex == -1) {
			System.out.println("sdfdsafd");
		}
		loadCell();
	}

	/**
	 * state is not read.
	 */
	public void paint(Graphics g, int x, int y, boolean state)
	{
		render(g, x, y);
	}

	public void render(Graphics g, int x, int y)
	{
		if (!this.visible) {
			return;
		}

		int xPos = x + this.posX;
		int yPos = y + this.posY;
		// partIndex is reset on each call, so the same cell can be drawn repeatedly.
		this.partIndex = this.firstPart;
		
		while (this.partIndex < this.endPart)
		{
			int frameIndex = (this.partData[(this.partIndex * 6)] & 0xFF | (this.partData[(this.partIndex * 6 + 1)] & 0xFF) << 8) & 0x1FFF;
			int trans = 0;
			
			int flip = (this.partData[(this.partIndex * 6 + 1)] & 0xFF) >> 5;
			
			int subX = (this.cellData[(this.cellIndex * 26 + 2)] & 0xFF | this.cellData[(this.cellIndex * 26 + 3)] << 8) + (this.partData[(this.partIndex * 6 + 2)] & 0xFF | this.partData[(this.partIndex * 6 + 3)] << 8);
			int subY = (this.cellData[(this.cellIndex * 26 + 4)] & 0xFF | this.cellData[(this.cellIndex * 26 + 5)] << 8) + (this.partData[(this.partIndex * 6 + 4)] & 0xFF | this.partData[(this.partIndex * 6 + 5)] << 8);
			
			// trans starts at 0, so mirroring only ever sets it to 1.
			if (this.mirrored)
			{
				if ((trans & 0x1) == 0)
					trans |= 1;
				else {
					trans &= -2;
				}
			}
			if ((trans & 0x2) != 0)
			{
				subY *= -1;
				if ((flip & 0x2) != 0)
					flip &= -3;
				else {
					flip |= 2;
				}
			}
			// A mirrored part has its x negated and its horizontal flip bit toggled. With the
			// right anchor, a part at x 10 with width 20 is drawn from -30 to -10 around xPos.
			if ((trans & 0x1) != 0)
			{
				subX *= -1;
				if ((flip & 0x1) != 0)
					flip &= -2;
				else {
					flip |= 1;
				}
			}
			subX += xPos;
			subY += yPos;
			int anchor = 0;

			// Frame byte 0 picks the image, and bytes 1 to 8 give the source region.
			int imageIndex = this.frameData[(frameIndex * 9)] & 0xFF;
			if (!this.mirrored)
				anchor = Graphics.TOP | Graphics.LEFT;
			else
			{
				anchor = Graphics.TOP | Graphics.RIGHT;
			}
			// Parts whose image is missing, such as after releaseImages, are skipped.
			if ((this.loadedImages != null) && (this.loadedImages[imageIndex] != null))
			{
				int dx = this.frameData[(frameIndex * 9 + 1)] & 0xFF | (this.frameData[(frameIndex * 9 + 2)] & 0xFF) << 8;
				int dy = this.frameData[(frameIndex * 9 + 3)] & 0xFF | (this.frameData[(frameIndex * 9 + 4)] & 0xFF) << 8;
				int dw = this.frameData[(frameIndex * 9 + 5)] & 0xFF | (this.frameData[(frameIndex * 9 + 6)] & 0xFF) << 8;
				int dh = this.frameData[(frameIndex * 9 + 7)] & 0xFF | (this.frameData[(frameIndex * 9 + 8)] & 0xFF) << 8;

				try
				{
					// A failing draw is logged, and the loop moves on to the next part.
					g.drawRegion(this.loadedImages[imageIndex], dx, dy, dw, dh, transformMap[flip], subX, subY, anchor);
				}
				catch (Exception e)
				{
					System.out.println("Draw Image Error" + imageIndex);
					e.printStackTrace();
				}
			}
			this.partIndex += 1;
		}
	}

	public static void clearCaches()
	{
		sharedImages.clear();
		sharedSprites.clear();
		sharedData.clear();
	}

}
