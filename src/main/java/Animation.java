/*
 * Loads one set of animation data from a stream and paints its frames through the MIDP Graphics
 * that GameCanvas holds. read() fills these in stream order: the source rectangles, the part list
 * and boxes of each frame, the frame sequence of each action, and the speed entries. prepare()
 * must then bind the pixel source for the type, either a GameCanvas image or a SpriteBank from
 * GameCanvas.actors, because draw() reads whichever one chooseImage left set. Entity reads
 * frameBoxes, actionLengths, actionFrames, speedIndex and speeds directly, while draw() walks
 * indices through offsets and lengths one frame at a time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Animation {
    /**
     * Stays -1 until read() stores the stream's type. read() uses it to pick the coords layout,
     * and chooseImage switches on it.
     */
    public int type;
    /**
     * Eight signed bytes per frame. Only the halves that the frame's flag byte announces are
     * filled from the stream. Entity.applyFrameDims turns them into hit box and draw box offsets.
     */
    public byte[] frameBoxes;
    /**
     * Number of steps in each action; Entity.nextFrame wraps frameIndex back to 0 when it reaches
     * this count.
     */
    public byte[] actionLengths;
    /**
     * lengths holds the part count of each frame and offsets the number of the frame's first part.
     * draw() shifts both left by 2 to reach byte positions in indices.
     */
    public byte[] lengths;
    public byte[] indices;
    public short[] offsets;
    /**
     * One row per action, holding (frame number, duration) byte pairs, so a row is twice as long
     * as the action's step count.
     */
    public byte[][] actionFrames;
    /**
     * For each action, the number of the speed entry to load; each entry takes four consecutive
     * shorts of speeds.
     */
    public byte[] speedIndex;
    /**
     * Source rectangles, stored as x, y, width and height per entry. When shortPoints is set only
     * width and height are stored, and the entry number itself selects a sprite bank image.
     */
    public short[] coords;
    /**
     * Four shorts per entry, read in groups of four by Entity.loadSpeeds and by mode 1 of
     * Entity.updateMovement.
     */
    public short[] speeds;
    /**
     * True for exactly types 81..87, the same types that chooseImage binds to a sprite bank.
     */
    public boolean shortPoints;
    public Image image;
    public SpriteBank frameSet;

    public Animation() {
        type = -1;
    }

    public final void read(DataInputStream in) throws Exception {
        // Every count and coordinate here is read big-endian, as DataInputStream specifies. The
        // per-frame and per-action counts further down are single signed bytes.
        type = in.readUnsignedShort();
        int numCoords = in.readUnsignedShort();
        // Types 81-87 draw from a sprite bank and store only width/height per entry
        if (type != 87 && type != 86 && type != 83 && type != 81 && type != 82 &&
            type != 85 && type != 84) {
            coords = new short[numCoords * 4];
            shortPoints = false;
        } else {
            coords = new short[numCoords * 2];
            shortPoints = true;
        }

        // Entry stride in shorts, so entry n starts at n * 2 or at n * 4.
        int stride = shortPoints ? 2 : 4;
        for (int i = 0; i < numCoords; i++) {
            for (int c = 0; c < stride; c++) {
                coords[i * stride + c] = in.readShort();
            }
        }

        int numFrames = in.readUnsignedShort();
        frameBoxes = new byte[numFrames * 8];
        lengths = new byte[numFrames];
        offsets = new short[numFrames];
        // Offsets count parts rather than bytes; each part takes 4 bytes of indices, so byte
        // positions are offset << 2.
        short offset = 0;
        // The total part count comes before the frames, so indices is sized once and each frame's
        // parts are copied straight into their slot.
        int indicesCount = in.readUnsignedShort();
        indices = new byte[indicesCount << 2];

        // offset adds up the part counts. Frames with 3 and then 2 parts get offsets 0 and 3, and
        // the second frame's bytes start at index 12.
        for (int i = 0; i < numFrames; i++) {
            int flag = in.readByte();
            int count = in.readByte();
            lengths[i] = (byte) count;
            offsets[i] = (short) offset;
            int base = offset << 2;
            offset += count;

            // Copies exactly count * 4 bytes, four per part, in stream order. The loop counts
            // down, but base moves forward, so the order is kept.
            for (int j = count << 2; --j >= 0;) {
                indices[base++] = in.readByte();
            }

            // Each frame owns 8 bytes of frameBoxes, its hit box and then its draw box. Flag bit
            // 0x80 fills the first 4 and bit 0x40 the last 4; an absent half stays zero.
            if ((flag & 0x80) != 0) {
                in.readFully(frameBoxes, i * 8, 4);
            }
            if ((flag & 0x40) != 0) {
                in.readFully(frameBoxes, i * 8 + 4, 4);
            }
        }

        // For each action it reads a step count, then that many (frame, duration) pairs, then the
        // action's speed entry number.
        int numActions = in.readUnsignedShort();
        actionLengths = new byte[numActions];
        actionFrames = new byte[numActions][];
        speedIndex = new byte[numActions];
        for (int i = 0; i < numActions; i++) {
            int size = in.readByte();
            actionLengths[i] = (byte) size;
            actionFrames[i] = new byte[size * 2];
            in.readFully(actionFrames[i], 0, size * 2);
            speedIndex[i] = in.readByte();
        }

        // The stored byte is the count minus one, so at least one speed entry is always read.
        int numSpeeds = in.readByte() + 1;
        // Four shorts per speed entry, matching the index << 2 addressing in Entity.loadSpeeds.
        speeds = new short[numSpeeds * 4];
        for (int i = 0; i < numSpeeds; i++) {
            speeds[i * 4 + 0] = in.readShort();
            speeds[i * 4 + 1] = in.readShort();
            speeds[i * 4 + 2] = in.readShort();
            speeds[i * 4 + 3] = in.readShort();
        }
    }

    /**
     * Types 69..80 and 88..91 select one of the GameCanvas images, and types 81..87 a bank from
     * GameCanvas.actors. Types 88/90 and 89/91 share an image in pairs. The result is always
     * false.
     */
    private boolean chooseImage() {
        // Both sources are cleared first, so a type with no case leaves neither set.
        frameSet = null;
        image = null;
        switch (type) {
            case 69:
                image = GameCanvas.shadowImage;
                break;
            case 70:
                image = GameCanvas.helpImage;
                break;
            case 71:
                image = GameCanvas.shelfImage;
                break;
            case 72:
                image = GameCanvas.backActorImage;
                break;
            case 73:
                image = GameCanvas.interfaceImage;
                break;
            case 74:
                image = GameCanvas.sandImage;
                break;
            case 75:
                image = GameCanvas.miscImage;
                break;
            case 76:
                image = GameCanvas.itemImage;
                break;
            case 77:
                image = GameCanvas.snowImage;
                break;
            case 78:
                image = GameCanvas.coverImage;
                break;
            case 79:
                image = GameCanvas.treeImage;
                break;
            case 80:
                image = GameCanvas.ringImage;
                break;
            case 81:
                frameSet = GameCanvas.actors[4];
                break;
            case 82:
                frameSet = GameCanvas.actors[6];
                break;
            case 83:
                frameSet = GameCanvas.actors[5];
                break;
            case 84:
                frameSet = GameCanvas.actors[2];
                break;
            case 85:
                frameSet = GameCanvas.actors[3];
                break;
            case 86:
                frameSet = GameCanvas.actors[1];
                break;
            case 87:
                frameSet = GameCanvas.actors[0];
                break;
            case 88:
            case 90:
                image = GameCanvas.tileImages[1];
                break;
            case 89:
            case 91:
                image = GameCanvas.tileImages[0];
                break;
        }
        return false;
    }

    /**
     * Binds the pixel source that draw() uses. The returned value is always false, because
     * chooseImage never returns anything else.
     */
    public final boolean prepare() {
        return chooseImage();
    }

    /**
     * Draws every part of one frame, each with its own clip rectangle. frameIndex is a frame
     * number as stored in actionFrames, and baseX/baseY are the anchor in screen pixels.
     */
    public final void draw(int frameIndex, int baseX, int baseY, boolean flipX, boolean flipY) {
        byte[] data = indices;
        int start = offsets[frameIndex] << 2;
        int end = start + (lengths[frameIndex] << 2);
        // Each part is 4 bytes: an unsigned coordinate entry index, transform bits, and signed x
        // and y offsets from the anchor.
        for (int i = start; i < end; i += 4) {
            // Starts from the part's stored transform bits; the flip handling below toggles them.
            int transform = data[i + 1];
            short srcX;
            short srcY;
            short srcW;
            short srcH;
            int cIdx;

            if (shortPoints) {
                // The index byte is masked to 0..255, so a part can reach only the first 256
                // coordinate entries.
                cIdx = (data[i] & 0xFF) << 1;
                srcX = 0;
                srcY = 0;
                srcW = coords[cIdx];
                srcH = coords[cIdx + 1];
            } else {
                cIdx = (data[i] & 0xFF) << 2;
                srcX = coords[cIdx];
                srcY = coords[cIdx + 1];
                srcW = coords[cIdx + 2];
                srcH = coords[cIdx + 3];
            }

            // The offsets are signed bytes, so a part can sit up to 128 px left of or above the
            // anchor.
            int outX = baseX;
            int outY = baseY;

            // Flipping mirrors the part's offset around the anchor and toggles the matching
            // transform bit, so a part that is already mirrored is drawn unmirrored.
            if (flipX) {
                outX -= data[i + 2];
                transform ^= 2;
            } else {
                outX += data[i + 2];
            }

            if (flipY) {
                outY -= data[i + 3];
                transform ^= 1;
            } else {
                outY += data[i + 3];
            }

            // Bit 2 of the transform means mirrored horizontally, so the part is shifted left by
            // its width to cover the mirrored span. Example: baseX 100, dx 10, width 20 draws at
            // 110..130 unflipped and at 70..90 when flipX is set.
            if ((transform & 2) != 0) {
                outX -= srcW;
            }

            if ((transform & 1) != 0) {
                outY -= srcH;
            }

            // The clip starts as the part's full destination rectangle and is then trimmed.
            int clipLeft = outX;
            int clipTop = outY;
            int clipRight = outX + srcW;
            int clipBottom = outY + srcH;

            // Only the right and bottom edges are clamped, to 176. Example: outX 170 with width 20
            // gives a clip width of 6.
            if (clipRight > 176) {
                clipRight = 176;
            }
            if (clipBottom > 176) {
                clipBottom = 176;
            }

            // Skips parts with no visible area: those entirely left of or above the origin, at or
            // past 176, or with zero size.
            if (clipRight > 0 && clipBottom > 0 && clipRight - clipLeft > 0 && clipBottom - clipTop > 0) {
                GameCanvas.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                if (frameSet != null) {
                    if (shortPoints) {
                        // Shifting cIdx back down recovers the unsigned coordinate entry number
                        // stored in the part's first byte.
                        frameSet.draw(GameCanvas.screenGraphics, cIdx >> 1, outX, outY, transform);
                    } else {
                        frameSet.draw(GameCanvas.screenGraphics, cIdx >> 2, outX, outY, transform);
                    }
                } else {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so outX and outY name the
                    // top-left corner of the region as drawn after its transform.
                    GameCanvas.screenGraphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, outX, outY, 20);
                }
            }
        }
    }
}
