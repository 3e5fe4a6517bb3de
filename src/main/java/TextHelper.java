/*
 * Static helpers for game text, digit graphics and saved data. getString, stringWidth and
 * drawStringAt read the shared strings table, so they depend on loadStrings having filled it;
 * loadStrings also initialises Layout, Config and the sprite animations. Text is measured with the
 * small plain system font and drawn in plain or bold according to style bit 2, while numbers are
 * drawn as Layout frames, one per digit. Record 1 of the "mtm2" record store holds campaign
 * progress and the player name, and record 2 holds the ten-entry high-score table; loadRecords
 * fills the static arrays that listHighScores and addHighScore read and update. Every I/O method
 * swallows its exceptions and keeps whatever it had already read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TextHelper {
	/**
	 * Indexed by string id; it stays null until loadStrings allocates it with 54 entries.
	 */
	public static String[] strings;
	private static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Parallel arrays ordered from best rank to worst; a score of 0 marks an empty slot.
	 */
	private static String[] highScoreNames = new String[10];
	private static int[] highScores = new int[10];
	/**
	 * Reused by drawNumber to hold the decimal text of the value being drawn.
	 */
	private static String numberText = "";
	/**
	 * Index d holds the Layout frame id drawn for digit d; characters outside 0 to 9 find no entry
	 * and are skipped.
	 */
	private static int[] digitFrames = new int[] {
		81, 42, 101, 102, 103, 104, 105, 106, 107, 108
	};

	public static final String getString(int id) {
		// Returns null rather than throwing when the table is not loaded or the id is out of
		// range.
		return (strings == null || id < 0 || id >= strings.length) ? null : strings[id];
	}

	public static void loadStrings() {
		System.gc();
		Layout.init();
		Config.init();
		Sprite.loadAnimations("/res/anim.ani");
		// Allocated before reading, so if the resource is missing or too short, reading stops at
		// the exception and the remaining entries stay null.
		strings = new String[54];

		try {
			DataInputStream input = new DataInputStream(MTMMidlet.instance.getResourceAsStream("/res/Strings.dat"));

			for (int idx = 0; idx < strings.length; ++idx) {
				switch (idx) {
					// entries 45-51 are read but left empty
					case 45:
					case 46:
					case 47:
					case 48:
					case 49:
					case 50:
					case 51:
						// The value must still be read so that later entries keep their positions
						// in the stream.
						input.readUTF();
						strings[idx] = "";
						break;
					default:
						strings[idx] = input.readUTF();
				}
			}

			input.close();
		} catch (Exception ex) {
			;
		} finally {
			System.gc();
		}
	}

	public static void clearMenuGrid() {
		// Lets the grid be collected; loadMenuGrid rebuilds it.
		MenuScreen.gridCells = null;
		System.gc();
	}

	public static void loadMenuGrid() {
		System.gc();

		try {
			DataInputStream inputStream = new DataInputStream(MTMMidlet.instance.getResourceAsStream("/res/screen.m2l"));
			// The stream is read as 8 skipped bytes, a short header height, 4 skipped bytes, a
			// row-count byte, a column-count byte, then rows × cols cell bytes in row-major order.
			inputStream.skipBytes(8);
			MenuScreen.headerHeight = inputStream.readShort();
			// Scales the stored height by 12/18, so 90 becomes 60; multiplying first keeps the
			// integer division from losing more.
			MenuScreen.headerHeight = (short)((MenuScreen.headerHeight * 12) / 18);
			inputStream.skipBytes(4);
			byte rows = inputStream.readByte();
			byte cols = inputStream.readByte();
			MenuScreen.gridCells = new byte[rows][cols];

			for (int row = 0; row < rows; ++row) {
				for (int col = 0; col < cols; ++col) {
					MenuScreen.gridCells[row][col] = inputStream.readByte();
				}
			}

			inputStream.close();
		} catch (Exception ex) {
			;
		} finally {
			System.gc();
		}
	}

	public static void unloadImages() {
		Layout.images[1] = null;
		MenuScreen.backgroundTile = null;
		System.gc();
	}

	public static void loadImages() {
		// loadImage returns null on failure, so either field may end up null.
		Layout.images[1] = loadImage("/res/p1");
		MenuScreen.backgroundTile = loadImage("/res/rastr");
	}

	/**
	 * Always measures with the plain font and adds 2 pixels when style bit 2 is set and the text
	 * is not empty; a 30-pixel word measures 32 in bold, and an empty string stays 0.
	 */
	public static int textWidth(String text, int style) {
		int width;
		if ((width = plainFont.stringWidth(text)) != 0 && (style & 2) != 0) {
			width += 2;
		}

		return width;
	}

	public static int textHeight(int style) {
		int height;
		if ((height = plainFont.getHeight()) != 0 && (style & 2) != 0) {
			height += 2;
		}

		return height;
	}

	public static int stringWidth(int id, int style) {
		// A negative id means no string and measures 0; an id past the end of the table throws.
		return id < 0 ? 0 : textWidth(strings[id], style);
	}

	public static int digitHeight() {
		return Layout.getHeight(digitFrames[0]);
	}

	public static int numberWidth(String text) {
		int totalWidth = 0;
		int length = text.length();

		// Only digit characters add width, so the minus sign of a negative number adds nothing.
		for (int pos = 0; pos < length; ++pos) {
			int val;
			if ((val = text.charAt(pos) - '0') >= 0 && val < digitFrames.length) {
				totalWidth += Layout.getWidth(digitFrames[val]);
			}
		}

		return totalWidth;
	}

	public static void drawNumber(Graphics g, int x, int y, int val, boolean padded, int anchor) {
		numberText = Integer.toString(val);
		int len = numberText.length();
		// A negative start index makes the loop begin before the text, and those positions draw
		// zeros.
		int startIndex = 0;
		// For 7, len is 1 and startIndex is -2, so positions -2 and -1 draw digit 0 and the output
		// reads 007.
		if (padded && len < 3) {
			// always draw at least three digits, padding with zeros
			startIndex = len - 3;
		}

		// Baseline is treated as half the digit height.
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x -= numberWidth(numberText) >> 1;
		}

		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= numberWidth(numberText);
		}

		if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
			y -= digitHeight() >> 1;
		}

		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y -= digitHeight();
		}

		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			y -= digitHeight() >> 1;
		}

		for (int pos = startIndex; pos < len; ++pos) {
			int val2;
			// Positions below 0 come only from padding; a '-' character gives a value below 0 and
			// is skipped by the range check.
			if (pos < 0) {
				val2 = 0;
			} else {
				val2 = numberText.charAt(pos) - '0';
			}

			if (val2 >= 0 && val2 < digitFrames.length) {
				// TOP | LEFT, because x and y were already shifted for the anchor above.
				Layout.drawFrame(g, x, y, digitFrames[val2], Graphics.TOP | Graphics.LEFT);
				x += Layout.getWidth(digitFrames[val2]);
			}
		}
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int style) {
		if ((style & 2) != 0) {
			g.setFont(boldFont);
		} else {
			g.setFont(plainFont);
		}

		// A fixed colour and a clip covering the whole screen are set on every call, which
		// replaces any clip the caller had on g.
		g.setColor(11554848);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		try {
			g.drawString(text, x, y, anchor);
		} catch (Exception ex) {
			;
		}

	}

	public static void drawStringAt(Graphics g, int id, int x, int y, int anchor, int style) {
		// Negative ids draw nothing.
		if (id >= 0) {
			drawText(g, strings[id], x, y, anchor, style);
		}
	}

	// Splits text into lines no wider than maxWidth; '|' forces a line break.
	public static void wrapText(Vector resultLines, String remaining, int style, int maxWidth) {
		// With a maxWidth wide enough for the example, "ab|cd ef" gives the segment "ab" up to the
		// bar and emits it, then "cd", then the last segment "ef" joins it, producing the lines
		// "ab" and "cd ef".
		boolean lastSegment = false;
		int scanStart = 0;
		String currentLine = "";
		String segment = "";
		int segPos = 0;
		int endIndex = 0;
		int lineWidth = 0;
		int newWidth = 0;
		int segmentWidth = 0;

		while (!lastSegment) {
			// Segments end at the next space, or at the end of the text on the last pass.
			if ((endIndex = remaining.indexOf(' ', scanStart)) == -1) {
				endIndex = remaining.length();
				lastSegment = true;
			}

			// A '|' only counts if it comes before the next space. Scanning then resumes
			// after the bar, not after the space.
			if ((segPos = remaining.indexOf('|', scanStart)) != -1 && segPos > endIndex) {
				segPos = -1;
			}

			if (segPos == -1) {
				segment = remaining.substring(scanStart, endIndex);
			} else {
				// The text after the bar is read on a later pass, even in the last segment.
				segment = remaining.substring(scanStart, endIndex = segPos);
				lastSegment = false;
			}

			// The first word on a line is measured alone; later words include the joining space.
			if (lineWidth == 0) {
				newWidth = lineWidth + textWidth(segment, style);
			} else {
				newWidth = lineWidth + textWidth(" " + segment, style);
			}

			if (newWidth <= maxWidth) {
				if (lineWidth == 0) {
					currentLine = currentLine + segment;
				} else {
					currentLine = currentLine + " " + segment;
				}

				lineWidth = newWidth;
				if (lastSegment) {
					resultLines.addElement(currentLine);
				}
			} else {
				// The segment does not fit, so the line built so far is emitted unchanged and the
				// segment starts a new line.
				resultLines.addElement(currentLine);
				if ((segmentWidth = textWidth(segment, style)) > maxWidth) {
					// cut a word that does not fit on a line by itself
					while (segmentWidth > maxWidth) {
						--endIndex;
						segment = remaining.substring(scanStart, endIndex);
						segmentWidth = textWidth(segment, style);
						lastSegment = false;
					}

					// The segment now holds the longest prefix that fits, and stepping endIndex
					// back one makes scanStart land on the first cut-off character, which the next
					// pass reads as a new segment.
					--endIndex;
				}

				currentLine = segment;
				lineWidth = textWidth(segment, style);
				if (lastSegment) {
					resultLines.addElement(currentLine);
				}
			}

			// A bar ends the line, whether the segment before it fitted or wrapped; a word cut
			// before the bar leaves endIndex short of it.
			if (endIndex == segPos) {
				resultLines.addElement(currentLine);
				currentLine = "";
				lineWidth = 0;
			}

			// Skips the space or bar that ended this segment.
			scanStart = endIndex + 1;
		}

	}

	/**
	 * Appends ".png" to the name and returns null if the image cannot be created.
	 */
	public static final Image loadImage(String fileName) {
		Image image = null;
		System.gc();

		try {
			image = Image.createImage(fileName + ".png");
		} catch (Exception ex) {
			;
		}

		return image;
	}

	public static void saveRecords() {
		try {
			// The store is created if it is missing.
			RecordStore store = RecordStore.openRecordStore("mtm2", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(Campaign.maxLevel);
			// Trims the name buffer to textLength so only the entered characters are saved.
			MenuScreen.textBuffer.setLength(MenuScreen.textLength);
			dos.writeUTF(MenuScreen.textBuffer.toString());
			byte[] data = bos.toByteArray();
			dos.close();
			// The first record added to an empty store gets id 1; otherwise record 1 is
			// overwritten.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception ex) {
			;
		}

	}

	public static void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("mtm2", true);
			// Defaults are set before reading, so an empty store leaves level 0 and an empty name.
			Campaign.maxLevel = 0;
			MenuScreen.textBuffer.setLength(0);
			if (store.getNumRecords() != 0) {
				byte[] data = store.getRecord(1);
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				Campaign.maxLevel = dis.readInt();
				String name = dis.readUTF();
				MenuScreen.textBuffer.append(name);
				MenuScreen.textLength = name.length();
				dis.close();
				// A second record exists only after addHighScore has saved a table; it holds ten
				// pairs of an int score and a UTF name.
				if (store.getNumRecords() != 1) {
					data = store.getRecord(2);
					bis = new ByteArrayInputStream(data);
					dis = new DataInputStream(bis);

					for (int i = 0; i < highScores.length; ++i) {
						highScores[i] = dis.readInt();
						name = dis.readUTF();
						highScoreNames[i] = name;
					}

					dis.close();
				}
			}

			store.closeRecordStore();
		} catch (Exception ex) {
			;
		}

	}

	/**
	 * Puts all the names first, then all the scores in the same order: with two entries the list
	 * becomes name0, name1, score0, score1, because each name is inserted at position i before its
	 * score is appended.
	 */
	public static void listHighScores(Vector list) {
		list.removeAllElements();

		for (int i = 0; i < highScores.length && highScores[i] != 0; ++i) {
			list.insertElementAt(highScoreNames[i], i);
			list.addElement(Integer.toString(highScores[i]));
		}

	}

	public static boolean addHighScore(int score) {
		int index = highScores.length - 1;

		// Scans up from the last slot past empty slots and lower scores, so index ends at the last
		// rank whose score is at least the new one, or at -1. An equal score stays ahead of the
		// new one. With [50, 30, 0, ...] and 40, index stops at 0.
		while (index >= 0 && (score > highScores[index] || highScores[index] == 0)) {
			--index;
		}

		if (index == highScores.length - 1) {
			// The last slot already holds a score at least as high, so nothing changes, yet the
			// result is still true.
			return true;
		} else {
			int slot = highScores.length - 1;

			// Shifts ranks down from the end, dropping the old last entry; in the example the
			// table then becomes [50, 40, 30, 0, ...].
			while (slot > index && slot >= 1) {
				highScoreNames[slot] = highScoreNames[slot - 1];
				highScores[slot] = highScores[slot - 1];
				--slot;
			}

			highScoreNames[index + 1] = MenuScreen.textBuffer.toString();
			highScores[index + 1] = score;

			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("mtm2", true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);

				for (int i = 0; i < highScores.length; ++i) {
					dos.writeInt(highScores[i]);
					// Empty slots have null names and are written as empty strings, so every entry
					// keeps the same int-plus-UTF layout that loadRecords reads.
					if (highScoreNames[i] != null) {
						dos.writeUTF(highScoreNames[i]);
					} else {
						dos.writeUTF("");
					}
				}

				byte[] data = bos.toByteArray();
				dos.close();
				// When only the progress record exists, this adds record 2; otherwise record 2 is
				// overwritten.
				if (store.getNumRecords() == 1) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(2, data, 0, data.length);
				}

				store.closeRecordStore();
				return true;
			} catch (Exception ex) {
				// store is still null if openRecordStore threw; the exception from closing it is
				// swallowed here as well.
				try {
					store.closeRecordStore();
				} catch (Exception closeEx) {
					;
				}

				return true;
			}
		}
	}
}
