/*
 * Loads a sprite animation from two resources and draws its frames. A frame file lists frames,
 * each built from parts that pair an image index with an offset, and sequences, each a list of
 * frame indices with per-step offsets. An archive supplies the images, some built by rotating or
 * mirroring earlier ones. The constructor must run loadFrameData, then loadImages, then
 * computeBounds, because the bounds need both part data and image sizes; draw then uses those
 * bounds for culling. Loading reports progress through LevelScreen counters, and "/pw" paths
 * register with LevelScreen and keep only images listed in LevelScreen.keptImages.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class SpriteAnimation {

	// Dane animacji
	public Image[] images;
	/**
	 * partImages[frame][part] indexes images; partX and partY give that part's offset inside the
	 * frame.
	 */
	public short[][] partImages;
	public short[][] partX;
	public short[][] partY;
	/**
	 * frameSequences[sequence][step] is a frame index; frameX and frameY shift the whole frame at
	 * that step.
	 */
	public short[][] frameSequences;
	public short[][] frameX;
	public short[][] frameY;

	/**
	 * Per-frame bounding box from part offsets and image sizes, filled by computeBounds and read
	 * by the culling tests in draw.
	 */
	public short[] frameMinX;

	public short[] frameMaxX;

	public short[] frameMaxY;
	public short[] frameMinY;

	/**
	 * Current way for back-and-forth playback in advanceFrame: 1 is forward, 0 backward. One value
	 * is shared by all sequences of this instance.
	 */
	public byte direction = 1;

	/**
	 * Set from visibleWidth and visibleHeight; draw treats them as the right and bottom edges of
	 * the area tested for culling.
	 */
	public short originX;
	public short originY;

	/**
	 * Scratch values overwritten by draw, getFrameWidth and getFrameHeight on each call; nothing
	 * carries over between calls.
	 */
	private short currentFrame;

	private short currentFrameX;
	private short currentFrameY;
	private int partCount;
	private short currentPart;
	private short currentPartX;
	private short currentPartY;
	/**
	 * When set, draw places every part at the frame position with no part offset. Being static, it
	 * affects every animation.
	 */
	public static boolean ignoreOffsets;

	// **********************************************************************************
	// KONSTRUKTOR
	// **********************************************************************************

	public SpriteAnimation(MIDlet midlet, String srcPath, String imagesPath, int visibleWidth, int visibleHeight) {

		// Reset so that loadImages counts up from 0 towards the image total of this archive.
		LevelScreen.loadProgress = 0;
		originX = (short) visibleWidth;
		originY = (short) visibleHeight;
		loadFrameData(midlet, srcPath);

		// Registration happens before loadImages, which applies the same prefix test to imagesPath
		// and then keeps only images whose index is in LevelScreen.keptImages.
		if (srcPath.startsWith("/pw"))
			LevelScreen.registerAnimation(this);

		images = loadImages(midlet, imagesPath);

		computeBounds();
		LevelScreen.finishLoading();

	}

	private void computeBounds() {
		frameMinX = new short[partImages.length];
		frameMaxX = new short[partImages.length];
		frameMaxY = new short[partImages.length];

		frameMinY = new short[partImages.length];

		// The first drawable part seeds the box and later parts widen it; e.g. parts at x=-4 width
		// 10 and x=2 width 20 give minX -4 and maxX 22.
		for (int frame = 0; frame < partImages.length; frame++) {
			int partCount;
			if ((partCount = partImages[frame].length) > 0) {
				// If the first part's image is null the frame is skipped completely, leaving its
				// box at the default 0..0.
				if (images[partImages[frame][0]] == null) {
					continue;
				}
				frameMinX[frame] = partX[frame][0];
				frameMaxX[frame] = (short) (partX[frame][0] + images[partImages[frame][0]].getWidth());
				frameMaxY[frame] = (short) (partY[frame][0] + images[partImages[frame][0]].getHeight());
				frameMinY[frame] = partY[frame][0];

			}

			for (int part = 1; part < partCount; part++) {
				// Parts whose image is null are left out of the box.
				if (images[partImages[frame][part]] == null) {
					continue;
				}
				if (partX[frame][part] < frameMinX[frame]) {
					frameMinX[frame] = partX[frame][part];
				}

				if (partX[frame][part] + images[partImages[frame][part]].getWidth() > frameMaxX[frame]) {
					frameMaxX[frame] = (short) (partX[frame][part] + images[partImages[frame][part]].getWidth());
				}

				if (partY[frame][part] + images[partImages[frame][part]].getHeight() > frameMaxY[frame]) {
					frameMaxY[frame] = (short) (partY[frame][part] + images[partImages[frame][part]].getHeight());
				}
				if (partY[frame][part] < frameMinY[frame]) {
					frameMinY[frame] = partY[frame][part];
				}

			}
		}

	}

	/**
	 * Header: frame count and sequence count as shorts, then an encoding byte; encoding 3 adds a
	 * flags byte that picks the width of each kind of offset.
	 */
	private void loadFrameData(MIDlet midlet, String srcPath) {
		short newNumberOfFrameSequences;
		byte encoding;
		byte flags;
		boolean wideX = false;
		boolean wideY = false;
		boolean wideFrameX = false;
		boolean wideFrameY = false;
		// Otwieramy plik z definicją animacji jako DataInputStream
		InputStream is = null;
		DataInputStream dis = null;

		try {
			is = midlet.getClass().getResourceAsStream(srcPath);
			dis = new DataInputStream(is);

			short newNumberOfFrames = dis.readShort();
			newNumberOfFrameSequences = dis.readShort();

			if ((encoding = dis.readByte()) == 0x03) {
				flags = dis.readByte();

				// Bits 0 and 1 make part X and Y 16-bit, bits 2 and 3 do the same for
				// sequence-step X and Y; a clear bit means a signed byte.
				wideX = (flags & 0x01) == 0x01;
				wideY = ((flags >> 1) & 0x01) == 0x01;
				wideFrameX = ((flags >> 2) & 0x01) == 0x01;
				wideFrameY = ((flags >> 3) & 0x01) == 0x01;
			}

			// Inicjujemy szablony animacji SpriteAnimation'a
			partImages = new short[newNumberOfFrames][];
			partX = new short[newNumberOfFrames][];
			partY = new short[newNumberOfFrames][];
			frameSequences = new short[newNumberOfFrameSequences][];

			frameX = new short[newNumberOfFrameSequences][];
			frameY = new short[newNumberOfFrameSequences][];

			// Odczytujemy klatki z binarnego pliku sprite'a

			for (int iFrame = 0; iFrame < newNumberOfFrames; iFrame++) {
				// Counts are unsigned bytes, so a frame holds at most 255 parts and a sequence at
				// most 255 steps.
				short newNumberOfParts = (short) dis.readUnsignedByte();
				partImages[iFrame] = new short[newNumberOfParts];
				partX[iFrame] = new short[newNumberOfParts];
				partY[iFrame] = new short[newNumberOfParts];

				for (int iPart = 0; iPart < newNumberOfParts; iPart++) {
					partImages[iFrame][iPart] = (short) dis.readUnsignedByte();
					// Encoding 1 reads signed bytes, 2 reads shorts, 3 follows the flags and 4
					// unpacks three bytes; any other value reads no offsets and leaves them 0.
					if (encoding == 1) {
						partX[iFrame][iPart] = dis.readByte();
						partY[iFrame][iPart] = dis.readByte();

					} else if (encoding == 2) {
						partX[iFrame][iPart] = dis.readShort();

						partY[iFrame][iPart] = dis.readShort();

					} else if (encoding == 3) {
						partX[iFrame][iPart] = wideX ? dis.readShort() : dis.readByte();
						partY[iFrame][iPart] = wideY ? dis.readShort() : dis.readByte();
					} else if (encoding == 4) {
						// 12-bit X and Y packed into three bytes: high nibbles in z1, low bytes in z2 and z3
						byte z1 = dis.readByte(), z2 = dis.readByte(), z3 = dis.readByte();

						// Example: z1=0xF3 and z2=0x10 give X=0xF10=3856, which exceeds 2048 and
						// becomes 3856-4096=-240; Y uses the low nibble 3 with z3. A value of
						// exactly 2048 stays positive.
						partX[iFrame][iPart] = (short) ((((z1 >> 4) & 0xF) << 8) | (z2 & 0xFF));
						partX[iFrame][iPart] = partX[iFrame][iPart] > 2048 ? (short) (partX[iFrame][iPart] - 4096) : partX[iFrame][iPart];

						partY[iFrame][iPart] = (short) (((z1 & 0xF) << 8) | (z3 & 0xFF));
						partY[iFrame][iPart] = partY[iFrame][iPart] > 2048 ? (short) (partY[iFrame][iPart] - 4096) : partY[iFrame][iPart];

					}

				}
			}

			for (int iFrameSequence = 0; iFrameSequence < newNumberOfFrameSequences; iFrameSequence++) {
				short newNumberOfSequenceFrames = (short) dis.readUnsignedByte();
				frameSequences[iFrameSequence] = new short[newNumberOfSequenceFrames];

				frameX[iFrameSequence] = new short[newNumberOfSequenceFrames];
				frameY[iFrameSequence] = new short[newNumberOfSequenceFrames];

				for (int iSequenceFrame = 0; iSequenceFrame < newNumberOfSequenceFrames; iSequenceFrame++) {
					// Frame indices in sequences are read as shorts, unlike part image indices,
					// which are unsigned bytes.
					frameSequences[iFrameSequence][iSequenceFrame] = dis.readShort();
					if (encoding == 1) {
						frameX[iFrameSequence][iSequenceFrame] = dis.readByte();
						frameY[iFrameSequence][iSequenceFrame] = dis.readByte();
					} else if (encoding == 2) {
						frameX[iFrameSequence][iSequenceFrame] = dis.readShort();
						frameY[iFrameSequence][iSequenceFrame] = dis.readShort();
					} else if (encoding == 3) {
						frameX[iFrameSequence][iSequenceFrame] = wideFrameX ? dis.readShort() : dis.readByte();
						frameY[iFrameSequence][iSequenceFrame] = wideFrameY ? dis.readShort() : dis.readByte();

					} else if (encoding == 4) {
						byte z1 = dis.readByte(), z2 = dis.readByte(), z3 = dis.readByte();

						frameX[iFrameSequence][iSequenceFrame] = (short) ((((z1 >> 4) & 0xF) << 8) | (z2 & 0xFF));
						frameX[iFrameSequence][iSequenceFrame] = frameX[iFrameSequence][iSequenceFrame] > 2048 ? (short) (frameX[iFrameSequence][iSequenceFrame] - 4096) : frameX[iFrameSequence][iSequenceFrame];

						frameY[iFrameSequence][iSequenceFrame] = (short) (((z1 & 0xF) << 8) | (z3 & 0xFF));
						frameY[iFrameSequence][iSequenceFrame] = frameY[iFrameSequence][iSequenceFrame] > 2048 ? (short) (frameY[iFrameSequence][iSequenceFrame] - 4096) : frameY[iFrameSequence][iSequenceFrame];

					}

				}

			}
			// On failure the catch closes the streams instead, and the arrays keep whatever was
			// filled before the error.
			dis.close();
			dis = null;
			is = null;
		}

		catch (Exception ex) {
			System.out.println("loadAnimationFile Exception: Błąd pliku o nazwie:  " + srcPath);
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			try {
				if (dis != null)
					dis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Archive layout: three skipped header bytes, an unsigned image count, then for each image a
	 * format byte. With the high bit set, a short length and that many bytes follow, decoded by
	 * Image.createImage; otherwise the low three bits pick a transform and the next byte names the
	 * earlier image to transform.
	 */
	private static Image[] loadImages(MIDlet midlet, String srcPath) {
		Image newImages[] = null;
		// Otwieramy archiwum z plikami dla spritów
		InputStream is = null;

		DataInputStream dis = null;

		try {
			// Open the resources from the Jar file as DataInputStream
			is = midlet.getClass().getResourceAsStream(srcPath);
			dis = new DataInputStream(is);

			// Pomijamy trzy bajty nagłówka
			dis.readByte();
			dis.readByte();
			dis.readByte();

			int imgNumber = dis.readUnsignedByte();
			newImages = new Image[imgNumber];
			// loadTotal and loadProgress feed a progress display that is repainted after every
			// image.
			LevelScreen.loadTotal = (short) imgNumber;

			for (int i = 0; i < imgNumber; i++) {
				LevelScreen.loadProgress++;
				GameCanvas.repaint_sync();
				byte format = dis.readByte();
				if (((format >> 7) & 0x01) == 1) {
					// Znaleziono obrazek
					short imgSize;
					// The length is a signed short, so data is at most 32767 bytes; a length of 0
					// or below leaves the slot null.
					if ((imgSize = dis.readShort()) > 0) {

						byte[] imageData = new byte[imgSize];
						dis.readFully(imageData);
						newImages[i] = Image.createImage(imageData, 0, imageData.length);

					}

					else {

						newImages[i] = null;

					}
				} else {
					// Obrazek powstaje przez transformację wcześniej wczytanego
					int filter = format & 0x07;
					int imgId = dis.readUnsignedByte();
					if (newImages[imgId] != null) {
						if (filter == 1) {
							newImages[i] = Image.createImage(newImages[imgId], 0, 0, newImages[imgId].getWidth(), newImages[imgId].getHeight(), Sprite.TRANS_ROT90);
						} else if (filter == 2) {
							newImages[i] = Image.createImage(newImages[imgId], 0, 0, newImages[imgId].getWidth(), newImages[imgId].getHeight(), Sprite.TRANS_ROT180);
						} else if (filter == 3) {
							newImages[i] = Image.createImage(newImages[imgId], 0, 0, newImages[imgId].getWidth(), newImages[imgId].getHeight(), Sprite.TRANS_ROT270);
						} else if (filter == 4) {
							newImages[i] = Image.createImage(newImages[imgId], 0, 0, newImages[imgId].getWidth(), newImages[imgId].getHeight(), Sprite.TRANS_MIRROR);
						} else if (filter == 5) {
							newImages[i] = Image.createImage(newImages[imgId], 0, 0, newImages[imgId].getWidth(), newImages[imgId].getHeight(), Sprite.TRANS_ROT90);
							newImages[i] = Image.createImage(newImages[i], 0, 0, newImages[i].getWidth(), newImages[i].getHeight(), Sprite.TRANS_MIRROR);
						} else if (filter == 6) {
							newImages[i] = Image.createImage(newImages[imgId], 0, 0, newImages[imgId].getWidth(), newImages[imgId].getHeight(), Sprite.TRANS_ROT180);
							newImages[i] = Image.createImage(newImages[i], 0, 0, newImages[i].getWidth(), newImages[i].getHeight(), Sprite.TRANS_MIRROR);
						} else if (filter == 7) {
							newImages[i] = Image.createImage(newImages[imgId], 0, 0, newImages[imgId].getWidth(), newImages[imgId].getHeight(), Sprite.TRANS_ROT270);
							newImages[i] = Image.createImage(newImages[i], 0, 0, newImages[i].getWidth(), newImages[i].getHeight(), Sprite.TRANS_MIRROR);
						}
					}
				}

				// The image is dropped after it is built if its index is not in keptImages. A
				// later transform of a dropped image therefore also stays null, because its source
				// check above fails.
				if (srcPath.startsWith("/pw")) {
					boolean ok = false;

					for (int ki = 0; ki < LevelScreen.keptImages.size(); ki++) {
						Short kept = (Short) LevelScreen.keptImages.elementAt(ki);
						if (kept.shortValue() == i) {
							ok = true;

							break;

						}
					}

					if (!ok)

					{
						newImages[i] = null;

					}

				}

			}

			dis.close();
			dis = null;
			is = null;
		} catch (Exception ex) {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			try {
				if (dis != null)
					dis.close();
			} catch (Exception e) {
			}
		}

		// After an exception the array is returned partly filled, or null if the failure came
		// before the count was read.
		return newImages;
	}

	// -------------------------------------------------------------------------------------
	// Returns the next frame index of the given sequence.
	// mode=0 steps backwards and wraps to the last frame
	// mode=1 steps forwards and wraps to frame 0
	// any other mode plays back and forth; the field direction holds the current way
	// moduloResult=0 wraps an index past the end, moduloResult=1 clamps it to the last frame
	public final byte advanceFrame(int iFrameSequence, int currentSequenceFrame, int moduloResult, int mode) {
		// An out-of-range sequence falls back to sequence 0, as in draw.
		if (iFrameSequence >= frameSequences.length) {
			iFrameSequence = 0;
		}
		if (mode == 0) {
			if (--currentSequenceFrame < 0) {
				currentSequenceFrame = frameSequences[iFrameSequence].length - 1;
			}
		} else if (mode == 1) {
			if (++currentSequenceFrame >= frameSequences[iFrameSequence].length) {
				currentSequenceFrame = 0;
			}
		} else if (direction == 1) {
			if (++currentSequenceFrame >= frameSequences[iFrameSequence].length) {
				direction ^= 1;
				currentSequenceFrame = frameSequences[iFrameSequence].length - 2;
			}
		} else if (--currentSequenceFrame < 0) {
			direction ^= 1;
			currentSequenceFrame = 1;
		}
		// These checks matter only when the incoming index was already past the end, e.g. from a
		// longer sequence: with length 3, mode 0 and index 7, the step gives 6, which wraps to 0
		// with moduloResult 0 or is clamped to 2 with moduloResult 1.
		if (moduloResult == 0) {
			if (currentSequenceFrame >= frameSequences[iFrameSequence].length) {
				currentSequenceFrame %= frameSequences[iFrameSequence].length;
			}
		} else if (moduloResult == 1) {
			if (currentSequenceFrame >= frameSequences[iFrameSequence].length) {
				currentSequenceFrame = frameSequences[iFrameSequence].length - 1;
			}
		}
		return (byte) currentSequenceFrame;
	}

	public final void draw(int iFrameSequence, int iSequenceFrame, int x, int y, int culling, Graphics gc) {
		if (iFrameSequence >= frameSequences.length) {
			iFrameSequence = 0;
		}
		// A step index past the end falls back to 0, so a stale index from a longer sequence still
		// draws something.
		if (iSequenceFrame >= frameSequences[iFrameSequence].length) {
			iSequenceFrame = 0;
		}
		currentFrame = frameSequences[iFrameSequence][iSequenceFrame];

		currentFrameX = frameX[iFrameSequence][iSequenceFrame];
		currentFrameY = frameY[iFrameSequence][iSequenceFrame];

		// With culling 1 or 2 the whole frame is skipped when its box, shifted by x, y and the
		// step offset, lies fully outside 0..originX or 0..originY. For example, with originX 240,
		// x 250 and frameMinX 0, the left edge 250 is past 240, so nothing is drawn. Other culling
		// values always draw.
		if (!((culling == 1 || culling == 2) && ((x + currentFrameX + (frameMinX[currentFrame] - originX)) > 0 || (x + currentFrameX + frameMaxX[currentFrame]) < 0 || (y + currentFrameY + (frameMinY[currentFrame] - originY)) > 0 || (y + currentFrameY + frameMaxY[currentFrame]) < 0))) {
			partCount = partImages[currentFrame].length;

			// Rysujemy każdy fragment klatki
			for (int iPart = 0; iPart < partCount; iPart++) {
				currentPart = partImages[currentFrame][iPart];
				if (ignoreOffsets) {
					currentPartX = 0;
					currentPartY = 0;
				} else {
					currentPartX = partX[currentFrame][iPart];
					currentPartY = partY[currentFrame][iPart];
				}
				// Only culling 2 also tests each part against the same area using its own image
				// size; culling 1 tests just the frame box.
				if (culling != 2 || !((x + currentPartX + currentFrameX + (0 - originX)) > 0 || (x + currentPartX + currentFrameX + images[currentPart].getWidth()) < 0 || (y + currentPartY + currentFrameY + (0 - originY)) > 0 || (y + currentPartY + currentFrameY + images[currentPart].getHeight()) < 0)) {

					// MIDP treats anchor 0 as top-left, so the offsets place each part image's
					// top-left corner.
					gc.drawImage(images[currentPart], x + currentPartX + currentFrameX, y + currentPartY + currentFrameY, 0);

				}
			}
		}
	}

	/**
	 * The width runs from the smallest part X, but never above 0, to the largest right edge. Parts
	 * at x=-4 width 10 and x=6 width 8 give 14-(-4)=18, while one part at x=5 width 10 gives 15.
	 * Step offsets in frameX are not used.
	 */
	public final int getFrameWidth(int iFrameSequence, int iSequenceFrame) {
		int w = 0;

		currentFrame = frameSequences[iFrameSequence][iSequenceFrame];

		partCount = partImages[currentFrame].length;

		int minX = 0;

		for (int iPart = 0; iPart < partCount; iPart++) {
			currentPart = partImages[currentFrame][iPart];

			int imageWidth = images[currentPart].getWidth();

			if (imageWidth + partX[currentFrame][iPart] > w) {
				w = (imageWidth + partX[currentFrame][iPart]);
			}

			if (partX[currentFrame][iPart] < minX) {
				minX = partX[currentFrame][iPart];
			}
		}

		return w - minX;
	}

	/**
	 * Measured like getFrameWidth, from the smallest part Y, but never above 0, to the lowest
	 * bottom edge, so one part at y=3 height 7 gives 10.
	 */
	public final int getFrameHeight(int iFrameSequence, int iSequenceFrame) {
		int h = 0;
		currentFrame = frameSequences[iFrameSequence][iSequenceFrame];

		partCount = partImages[currentFrame].length;

		int minY = 0;

		for (int iPart = 0; iPart < partCount; iPart++) {
			currentPart = partImages[currentFrame][iPart];

			int imageHeight = images[currentPart].getHeight();

			if (imageHeight + partY[currentFrame][iPart] > h) {
				h = (imageHeight + partY[currentFrame][iPart]);
			}
			if (partY[currentFrame][iPart] < minY) {
				minY = partY[currentFrame][iPart];
			}
		}

		return h - minY;

	}

	/**
	 * Releases images of the given frame sequence which no other frame sequence uses.
	 */
	public final void releaseUnusedImages(int frameSequence) {
		// Walks every frame of the sequence and nulls each part image that no frame of another
		// sequence uses, so frames shared with another sequence keep their images. Bounds from
		// computeBounds are not recalculated.
		for (int i = 0; i < frameSequences[frameSequence].length; i++) {
			short j = frameSequences[frameSequence][i];
			for (int k = 0; k < partImages[j].length; k++) {
				if (!isImageUsedElsewhere(frameSequence, partImages[j][k])) {
					images[partImages[j][k]] = null;
				}
			}
		}

	}

	/**
	 * Scans every part of every frame in all sequences except the given one and returns true at
	 * the first part using image n.
	 */
	private boolean isImageUsedElsewhere(int frameSequence, int n) {
		for (int i = 0; i < frameSequences.length; i++) {
			if (i == frameSequence) {
				continue;

			}
			for (int j = 0; j < frameSequences[i].length; j++) {
				short k = frameSequences[i][j];
				for (int l = 0; l < partImages[k].length; l++) {
					if (partImages[k][l] == n) {
						return true;
					}
				}
			}
		}

		return false;
	}

}
// End Class SpriteAnimation
