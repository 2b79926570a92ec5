/*
 * Decodes a GIF by hand into one full-size bitmap per frame, with that frame's delay at the same
 * index, and plays them with a Runnable that reposts itself on the view. setGifImage stops any
 * running timer, buffers the stream and calls decode, which walks the file's blocks, expands each
 * image's LZW data and paints it onto a canvas kept between frames. onDraw draws the bitmap at
 * current, unscaled, at the top-left, and onMeasure sizes the view to the first frame.
 */
package com.telmevia.joke.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows an animated GIF, each frame for its own delay. The frames are decoded here, as
 * android.graphics.Movie does not decode on every platform.
 */
public class GifView extends View {

	/**
	 * frames and delays always grow and clear together, so index i of one belongs to index i of
	 * the other.
	 */
	private List<Bitmap> frames = new ArrayList<Bitmap>();
	private List<Integer> delays = new ArrayList<Integer>();
	private int current = 0;

	private Runnable nextFrame = new Runnable() {
		public void run() {
			// Wraps to frame 0 after the last; the Runnable is only ever posted with at least two
			// frames in the lists, so the modulo never divides by zero.
			current = (current + 1) % frames.size();
			invalidate();
			postDelayed(this, delays.get(current));
		}
	};

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reads the whole stream, decodes its frames and starts playing them from the first.
	 */
	public void setGifImage(InputStream is) {
		// Stopping the old timer before clearing the lists keeps it from indexing frames that are
		// gone.
		removeCallbacks(nextFrame);
		frames.clear();
		delays.clear();
		current = 0;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, length);
			}
			decode(bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestLayout();
		invalidate();
		if (frames.size() > 1) {
			postDelayed(nextFrame, delays.get(0));
		}
	}

	/**
	 * Stops the animation on its first frame.
	 */
	public void showCover() {
		removeCallbacks(nextFrame);
		current = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (frames.isEmpty()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(frames.get(0).getWidth(), widthMeasureSpec),
					resolveSize(frames.get(0).getHeight(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!frames.isEmpty()) {
			canvas.drawBitmap(frames.get(current), 0, 0, null);
		}
	}

	private void decode(byte[] gif) throws IOException {
		// The header is a three-byte signature and a version, then the screen width and height as
		// little-endian 16-bit values at 6 and 8, a packed byte at 10 and two more bytes, so
		// blocks start at 13.
		if (gif.length < 13 || gif[0] != 'G' || gif[1] != 'I' || gif[2] != 'F') {
			throw new IOException("not a GIF");
		}
		int width = u16(gif, 6);
		int height = u16(gif, 8);
		int pos = 13;
		int[] globalColors = null;
		// The top flag bit means a global colour table follows; its low three bits n give 2 << n
		// entries of 3 bytes each, e.g. n = 7 gives 256 colours in 768 bytes.
		if ((gif[10] & 0x80) != 0) {
			globalColors = colorTable(gif, pos, 2 << (gif[10] & 7));
			pos += 3 * (2 << (gif[10] & 7));
		}
		// One ARGB canvas covering the whole logical screen persists across frames, because an
		// image may repaint only a sub-rectangle of the previous frame.
		int[] canvas = new int[width * height];
		int delay = 100;
		int transparent = -1;
		int disposal = 0;
		while (pos < gif.length) {
			int block = gif[pos++] & 0xff;
			// 0x21 starts an extension. Only the graphic control extension (label 0xF9) is read,
			// for the next image's disposal method, its delay in hundredths of a second turned
			// into milliseconds (e.g. 5 becomes 50) and its optional transparent index. Every
			// extension's data is then skipped as sub-blocks.
			if (block == 0x21) {
				int label = gif[pos++] & 0xff;
				if (label == 0xF9) {
					disposal = (gif[pos + 1] >> 2) & 7;
					delay = u16(gif, pos + 2) * 10;
					transparent = (gif[pos + 1] & 1) != 0 ? gif[pos + 4] & 0xff : -1;
				}
				pos = skipSubBlocks(gif, pos);
			} else if (block == 0x2C) {
				int left = u16(gif, pos);
				int top = u16(gif, pos + 2);
				int w = u16(gif, pos + 4);
				int h = u16(gif, pos + 6);
				int packed = gif[pos + 8] & 0xff;
				pos += 9;
				int[] colors = globalColors;
				if ((packed & 0x80) != 0) {
					colors = colorTable(gif, pos, 2 << (packed & 7));
					pos += 3 * (2 << (packed & 7));
				}
				// The LZW data comes as sub-blocks, each a length byte and up to 255 data bytes;
				// they are joined before decoding, and a zero length ends them.
				int minCodeSize = gif[pos++] & 0xff;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				while (gif[pos] != 0) {
					data.write(gif, pos + 1, gif[pos] & 0xff);
					pos += 1 + (gif[pos] & 0xff);
				}
				pos++;
				byte[] pixels = lzw(data.toByteArray(), minCodeSize, w * h);
				// Disposal 3 puts back the canvas as it was before this frame, so a copy is kept;
				// disposal 2 clears the frame's rectangle to transparent after the bitmap is
				// taken; other values leave the painted canvas for the next frame.
				int[] previous = disposal == 3 ? canvas.clone() : null;
				for (int i = 0; i < h; i++) {
					int y = top + ((packed & 0x40) != 0 ? interlacedRow(i, h) : i);
					// Pixels outside the canvas are clipped, and transparent or out-of-table
					// indices leave the canvas pixel unchanged.
					for (int x = 0; x < w && y < height && left + x < width; x++) {
						int index = pixels[i * w + x] & 0xff;
						if (index != transparent && colors != null && index < colors.length) {
							canvas[y * width + left + x] = colors[index];
						}
					}
				}
				frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
				delays.add(delay > 0 ? delay : 100);
				if (disposal == 2) {
					for (int y = top; y < top + h && y < height; y++) {
						for (int x = left; x < left + w && x < width; x++) {
							canvas[y * width + x] = 0;
						}
					}
				} else if (previous != null) {
					canvas = previous;
				}
				// A graphic control extension applies only to the one image that follows it, so
				// its values go back to the defaults here.
				delay = 100;
				transparent = -1;
				disposal = 0;
			} else {
				// Any other byte, including the trailer, ends the walk.
				break;
			}
		}
	}

	private static int u16(byte[] b, int pos) {
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
	}

	private static int[] colorTable(byte[] b, int pos, int size) {
		int[] colors = new int[size];
		for (int i = 0; i < size; i++, pos += 3) {
			colors[i] = 0xff000000 | (b[pos] & 0xff) << 16 | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff);
		}
		return colors;
	}

	private static int skipSubBlocks(byte[] b, int pos) {
		while (b[pos] != 0) {
			pos += 1 + (b[pos] & 0xff);
		}
		return pos + 1;
	}

	/**
	 * The image row that the i-th stored row of an interlaced image belongs to.
	 */
	private static int interlacedRow(int i, int h) {
		int[] starts = { 0, 4, 2, 1 };
		int[] steps = { 8, 8, 4, 2 };
		for (int pass = 0; pass < 4; pass++) {
			// Pass p holds rows starts[p], starts[p] + steps[p] and so on. E.g. h = 10: pass 0
			// holds rows 0 and 8, pass 1 holds row 4, pass 2 holds rows 2 and 6, pass 3 holds the
			// odd rows, so stored row 3 is image row 2.
			int rows = (h - starts[pass] + steps[pass] - 1) / steps[pass];
			if (i < rows) {
				return starts[pass] + i * steps[pass];
			}
			i -= rows;
		}
		return i;
	}

	/**
	 * Expands the LZW-coded image data into colour indices.
	 */
	private static byte[] lzw(byte[] data, int minCodeSize, int pixelCount) {
		byte[] pixels = new byte[pixelCount];
		// With minimum code size m, codes below 2^m are literal indices, 2^m clears the table and
		// 2^m + 1 ends the data; new entries start at 2^m + 2. E.g. m = 2 gives literals 0 to 3,
		// clear 4, end 5 and a first new code of 6, read 3 bits wide.
		int clear = 1 << minCodeSize;
		// An entry is its prefix code plus one suffix byte, up to the 12-bit limit of 4096 codes;
		// stack gathers a string backwards, since following prefixes yields its last byte first.
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1;
		int available = clear + 2;
		int old = -1;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int pos = 0;
		int out = 0;
		while (out < pixelCount) {
			// Codes are packed least-significant bit first, so each new byte is shifted in above
			// the bits not yet used. Running out of data returns what was decoded so far, with the
			// remaining pixels left at index 0.
			while (bits < codeSize) {
				if (pos >= data.length) {
					return pixels;
				}
				datum |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1) {
				break;
			}
			if (old == -1) {
				pixels[out++] = suffix[code];
				old = code;
				first = suffix[code] & 0xff;
				continue;
			}
			int in = code;
			int top = 0;
			// A code not yet in the table can only be the entry about to be added: the previous
			// string plus its own first byte.
			if (code >= available) {
				stack[top++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;
			// The new entry is the previous string plus this string's first byte. The code width
			// grows once the next free code needs another bit, e.g. from 3 to 4 bits when
			// available reaches 8; at 4096 the table stops growing until a clear.
			if (available < 4096) {
				prefix[available] = (short) old;
				suffix[available] = (byte) first;
				available++;
				if ((available & ((1 << codeSize) - 1)) == 0 && available < 4096) {
					codeSize++;
				}
			}
			old = in;
			while (top > 0 && out < pixelCount) {
				pixels[out++] = stack[--top];
			}
		}
		return pixels;
	}
}
