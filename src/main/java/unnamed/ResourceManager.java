/*
 * Loads and serves the program's static resources, localized texts and saved records, all through
 * static state. initResources reads the resource table from /res/res.bin into parallel per-id
 * arrays (type byte, width, height, object); entries flagged external are read later from
 * /res/r<id>.bin on first access, and transparency-flagged images are decoded from bytes into an
 * Image on first use. loadLanguage fills the text table from /res/text.lng and keeps a copy of the
 * first 25 entries as templates, so setVarText can rebuild a text from its template with %n
 * placeholders replaced. Records in the device's record store are cached per index, with one bit
 * per index in a loaded mask and a dirty mask that decide what saveRecord writes. Small helpers
 * cover string fitting, stream closing and rectangles kept as {left, top, right, bottom} arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import telvavio.Midlet;

/**
 * All members are static, so there is one shared resource, text and record state; initResources
 * must run before any resource getter, and loadLanguage before any text getter.
 */
public final class ResourceManager
{

    private static int[] widths;                    // actual widths of the respective resources
    private static int[] heights;                 // actual heights of the respective resources
    private static byte[] resourceTypes;           // resource data type (high bit denotes external resource)
    private static Object[] resources;                // resources

    /**
     * Array length of the per-resource arrays: the count read from res.bin plus 24 more slots.
     */
    private static int capacity;
    private static int resourceCount;          // total count of resources in the resources file
    private static int loadedCount;                  // count of resources loaded so far

    /**
     * Code of the language that is in texts; loadLanguage returns at once when asked for this
     * language again.
     */
    private static String currentLanguage;
    public static int languageIndex;
    private static String[] texts;

    private static String[] textTemplates;           // copy of the first 25 texts
    public static final int NO_STRING = -1;

    /**
     * Strings indexed by the ids that registerString returns; initTextTable sizes and resets this
     * table.
     */
    private static String[] registeredStrings;
    private static int registeredCount;

    public static int getResourceCount()
    {
        return resourceCount;
    }

    public static int getLoadedCount()
    {
        return loadedCount;
    }

    public static final String getText(int i)
    {
        // Texts are null before the first loadLanguage, during a reload and when no language
        // matched, so callers get null then.
        if (texts == null)
        {
            return null;
        }
        if (i == NO_STRING)
        {
            return null;
        }

        // A negative id other than NO_STRING keeps only its low 8 bits, e.g. -2 becomes 254.
        if (i < 0)
        {
            i &= 0xff;
        }

        return texts[i];
    }

    public static final String getRegisteredString(int id)
    {
        if (id == NO_STRING)
        {
            return null;
        }
        return registeredStrings[id];
    }

    private static String[] fittedStrings; // 24 elements

    public static final void setFittedString(String s, int i, int maxWidth,
            Font font)
    {
        // Valid slots are 0 to 23; a larger index prints a message but still goes on to store into
        // the 24-element array.
        if (i >= 24)
        {
            System.out.println("fitString OUT OF BOUNDS!");
        }
        if (fittedStrings == null)
        {
            fittedStrings = new String[24];
        } // if
        int strWidth;
        // Strings that already fit are stored unchanged; strWidth is then reused below as the
        // string length.
        if ((strWidth = font.stringWidth(s)) <= maxWidth)
        {
            fittedStrings[i] = s;
            return;
        } // if

        // Room left for the text once three dots are drawn after it. Example with every character
        // 6 pixels wide and maxWidth 50: width is 32, the loop stops at prefixLength 6 (36
        // pixels), and the stored text is the first 5 characters plus "...", 30 + 18 = 48 pixels.
        int width = maxWidth - 3 * font.charWidth('.');

        int prefixLength;
        for (prefixLength = 0, strWidth = s.length(); prefixLength < strWidth
                && font.substringWidth(s, 0, prefixLength) < width; prefixLength++)
        {
        }

        // Drops one more character than the loop found, so the text plus "..." fits. Requires
        // prefixLength >= 1; with a maxWidth so small that prefixLength stays 0, substring(0, -1)
        // throws.
        fittedStrings[i] = new StringBuffer()
                .append(s.substring(0, prefixLength - 1)).append("...").toString();
    }

    public static final String getFittedString(int i)
    {
        return fittedStrings[i];
    }

    private static int replacePlaceholders(StringBuffer buffer, String[] values)
    {
        // Replaces each '%' followed by a digit d with values[d - 1], e.g. "%1 of %2" with {"3",
        // "5"} becomes "3 of 5". The digit must be 1 up to values.length; %0 gives index -1 and
        // throws. A null value just removes the placeholder, and it still counts as replaced.
        int replaced = 0;
        final int MAX_REPLACE = values.length;
        for (int i = 0; i < buffer.length() - 1; i++)
        {
            // Stops after values.length replacements, so any further placeholders stay in the text
            // as they are.
            if (replaced >= MAX_REPLACE)
            {
                break;
            }
            if (buffer.charAt(i) == '%'
                    && Character.isDigit(buffer.charAt(i + 1)))
            {
                int replacementIndex = buffer.charAt(i + 1) - '0' - 1;
                // Two deletes at the same index remove both '%' and the digit; the value is then
                // inserted where they were.
                buffer.deleteCharAt(i);
                buffer.deleteCharAt(i);
                if (values[replacementIndex] != null)
                {
                    buffer.insert(i, values[replacementIndex]);
                }
                replaced++;
            }
        }

        return replaced;
    }

    public static final void setVarText(int id, String value1)
    {
        setVarText(id, new String[]
                {
                    value1
                });
    }

    public static final void setVarText(int id, String value1, String value2)
    {
        setVarText(id, new String[]
                {
                    value1, value2
                });
    }

    public static final void setVarText(int id, String[] values)
    {
        // Starts from the template, not from the current text, so repeated calls do not work on
        // text that was already filled in. The id must be below 25, as only that many templates
        // are kept.
        StringBuffer buffer = new StringBuffer(textTemplates[id]);
        int replaced = replacePlaceholders(buffer, values);

        // A count mismatch is only logged; the text is stored anyway.
        if (replaced != values.length)
        {
            Board.logError(new StringBuffer().append("VarText(id: ").append(id)
                    .append(") - wrong value count").toString());
        }

        texts[id] = buffer.toString();
    }

    public static final int getTextWidth(int textId, Font font)
    {
        return font.stringWidth(getText(textId));
    }

    public static final int getStringWidth(String text, Font font)
    {
        return font.stringWidth(text);
    }

    public static final int measureString(String text, Font font)
    {
        return font.stringWidth(text);
    }

    public static final int getCharWidth(char ch, Font font)
    {
        return font.charWidth(ch);
    }

    public static final int getSubstringWidth(String text, int offset,
            int length, Font font)
    {
        return font.substringWidth(text, offset, length);
    }

    public static final int getFontHeight(Font font)
    {
        return font.getHeight();
    }

    public static final void setText(int id, String value)
    {
        texts[id] = value;
    }

    public static final void initTextTable(int entryCount)
    {
        registeredCount = 0;
        // A count of zero or less leaves the table null, and registerString then throws on any
        // non-empty string.
        registeredStrings = entryCount > 0 ? new String[entryCount] : null;
    }

    public static final int registerString(String text)
    {
        // Null or empty strings are not stored and get NO_STRING, which getRegisteredString turns
        // back into null.
        if (text == null || text.length() == 0)
        {
            return NO_STRING;
        }
        // Ids are handed out in order from 0; registering more strings than initTextTable allowed
        // throws ArrayIndexOutOfBoundsException.
        registeredStrings[registeredCount] = text;
        return registeredCount++;
    }

    public static void setLanguage(int index)
    {
        loadLanguage(Licensing.languageCodes[index]);
    }

    public static void loadLanguage(String language)
    {
        if (currentLanguage != null && currentLanguage.equals(language))
        {
            return; // we have this language loaded
        }
        // Both tables are dropped before reading, so a failed read leaves texts null rather than
        // holding the old language.
        texts = null; // release old table
        textTemplates = null;
        DataInputStream in = openResource("/res/text.lng");
        try
        {

            // Header: short version, byte, unsigned byte language count, short string count; a
            // version other than 1 or a byte other than 10 is logged, but reading goes on.
            int textTableVersion = in.readShort();
            byte defaultLanguageIndex = in.readByte();
            if (defaultLanguageIndex != 10 || textTableVersion != 1)
            {
                Board.logError("INVALID TEXT FILE!");
            }
            int languageCount = in.readUnsignedByte();
            int stringCount = in.readShort();

            boolean languageFound = false;
            int languageOffset = 0;

            // Each language entry has 4 bytes: two ignored bytes and an unsigned short offset. The
            // code is matched by position in Licensing.languageCodes, and a file with a single
            // language always matches. The loop reads every entry, so the stream ends up just past
            // the table.
            for (int i = 0; i < languageCount; i++)
            {
                @SuppressWarnings("unused")
                byte emptyByte1 = in.readByte();
                @SuppressWarnings("unused")
                byte emptyByte2 = in.readByte();

                if (language.equals(Licensing.languageCodes[i]) || languageCount == 1)
                {
                    languageFound = true;
                    languageIndex = i;
                    languageOffset = in.readShort() & 0xffff;
                }
                else
                {
                    // Reads past the offset bytes of a language that did not match.
                    in.read();
                    in.read();
                }
            }

            if (languageFound)
            {
                if (texts == null)
                {
                    texts = new String[stringCount];
                }

                currentLanguage = language;

                // The offset counts from the end of the language table, so this jumps to the first
                // string of the chosen language.
                in.skipBytes(languageOffset);

                // Strings are stored in modified UTF-8 as written by DataOutputStream.writeUTF,
                // each with a 2-byte length prefix.
                for (int i = 0; i < stringCount; i++)
                {
                    texts[i] = in.readUTF();
                }
            }
        }
        catch (Exception e)
        {
            Board.logException(e);
        }
        finally
        {
            closeQuietly(in);
        }
        // The template copy needs at least 25 loaded strings; texts must not be null here.
        if (textTemplates == null)
        {
            textTemplates = new String[25];
        }
        System.arraycopy(texts, 0, textTemplates, 0, 25);
    }

    /**
     * Scratch rectangle shared by every call of intersectRect(int[], int, int, int, int).
     */
    private static final int[] tempRect = new int[4]; // temporary for
    // intersectRect

    // resource types
    public static final byte RSC_IMAGE = 1;
    public static final byte RSC_BYTE_ARRAY = 2;
    public static final byte RSC_SHORT_ARRAY = 3;
    public static final byte RSC_INT_ARRAY = 4;
    public static final byte RSC_MENU_DATA = 7;
    public static final byte RSC_RAW_BYTES = 9;
    public static final byte RSC_CHUNK_RAW = 12;
    public static final byte RSC_CHUNK_BYTES = 13;

    /**
     * Flag bits in each stored type byte; e.g. 0x81 is an external image and 0x41 an image with
     * the transparency flag. getResourceType keeps only the low six bits.
     */
    public static final int RSCF_EXTERNAL = 0x80; // bit that denotes external
    // resource
    public static final int RSCF_TRANSP = 0x40;  // bit field that denotes
    // transparency map for image
    public static final int RSCF_TYPE_MASK = 0x3f; // bit field for easy type
    // extraction

    /**
     * Returns the image resource with id 'id'.
     *
     * @param id the resource id
     */
    public static final Image getImage(int id)
    {
        // A transparency-flagged image is decoded from its byte data on the first call (and after
        // a release); decodeImage stores the Image in resources and updates its width and height.
        if ((resourceTypes[id] & RSCF_TRANSP) != 0)
        {
            decodeImage(id);
        }
        // Checks only log a mismatch; the cast below then fails if the stored object is not an
        // Image.
        checkResourceType(id, RSC_IMAGE);
        return (Image) loadResource(id);
    }

    private static final Image createImage(byte[] pngdata, int id)
    {
        // Any failure to decode is logged with the id, and null is returned.
        Image img = null;
        try
        {
            img = Image.createImage(pngdata, 0, pngdata.length);
        }
        catch (Exception e)
        {
            Board.logError(new StringBuffer().append(e.getMessage()).append(" at ")
                    .append(id).toString());
        }
        return img;
    }

    private static final void decodeImage(int id)
    {
        // Already decoded: resources holds the Image, so nothing needs to be read again.
        if (resources[id] instanceof Image)
        {
            return;
        }

        // Before decoding, resources holds the encoded bytes (or loadResource reads them for an
        // external entry).
        byte[] imageData = (byte[]) loadResource(id);

        Image img = createImage(imageData, id);

        resources[id] = img;
        widths[id] = img.getWidth();
        heights[id] = img.getHeight();
    }

    public static final int getResourceType(int id)
    {
        // Strips the external and transparency flags, e.g. 0x81 gives 1 (RSC_IMAGE).
        return resourceTypes[id] & RSCF_TYPE_MASK;
    }

    public static final byte[] getByteArray(int id)
    {
        checkResourceType(id, RSC_BYTE_ARRAY);
        return (byte[]) loadResource(id);
    }

    private static byte[] getRawBytes(int id)
    {
        checkResourceType(id, RSC_RAW_BYTES);
        return (byte[]) loadResource(id);
    }

    private static short[] getShortArray(int id)
    {
        checkResourceType(id, RSC_SHORT_ARRAY);
        return (short[]) loadResource(id);
    }

    public static final int[] getIntArray(int id)
    {
        checkResourceType(id, RSC_INT_ARRAY);
        return (int[]) loadResource(id);
    }

    public static final boolean isLoaded(int id)
    {
        // A negative id, a table not yet loaded, an unloaded external entry or a released entry
        // all give false.
        if (id < 0 || resources == null || resources[id] == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the resource with id 'id', if not loaded reads it from the file.
     *
     * @param id the resource id
     */
    private static final Object loadResource(final int id)
    {
        // Only entries flagged external are read on demand; a released internal entry stays null
        // and is returned as null.
        Object o = resources[id];
        if (o == null && (resourceTypes[id] & RSCF_EXTERNAL) != 0)
        {
            // The per-resource file starts with its own type byte, followed by the data in the
            // same layout that res.bin uses.
            DataInputStream in = openResource("/res/r" + id + ".bin");
            try
            {
                // readResource keeps the type already recorded from res.bin, since it writes the
                // type only into an empty slot, but it does set the real width and height.
                readResource(in, id, in.readByte());
            }
            catch (Exception e)
            {
                Board.logException(e);
                Board.logError(new StringBuffer().append("at ").append(id).toString());
            }
            finally
            {
                closeQuietly(in);
            }
            o = resources[id];
        }
        return o;
    }

    /**
     * Releases resource with id 'id', so it can be GCed potentially.
     *
     * @param id the resource id
     */
    public static final void releaseResource(int id)
    {
        // External entries are read again on the next access; internal entries are not.
        resources[id] = null;
        System.gc();
    }

    public static final void releaseResources(int[] ids)
    {
        for (int i = 0; i < ids.length; i++)
        {
            // Entries of -1 are skipped, so id lists may contain empty slots.
            if (ids[i] != -1)
            {
                resources[ids[i]] = null;
            }
        }
        System.gc();
    }

    public static final int getWidth(int resId)
    {
        // Transparency-flagged images are decoded first so that the returned width is the real
        // one.
        if ((resourceTypes[resId] & RSCF_TRANSP) != 0)
        {
            decodeImage(resId);
        }
        return widths[resId];
    }

    public static final int getHeight(int resId)
    {
        if ((resourceTypes[resId] & RSCF_TRANSP) != 0)
        {
            decodeImage(resId);
        }
        return heights[resId];
    }

    /**
     * Returns the area (width * height) of the resource.
     *
     * @param resId the resource id
     */
    public static final int getArea(int resId)
    {
        // Uses the stored sizes without decoding, so a transparency-flagged image that has not yet
        // been decoded may give a different area than getWidth * getHeight.
        return widths[resId] * heights[resId];
    }

    /**
     * Loads all resources from resources file.
     */
    protected static final void initResources()
    {
        // res.bin holds a short entry count, then for each entry a type byte and its data. Entries
        // are stored at consecutive ids from 0.
        DataInputStream in = openResource("/res/res.bin");

        int i = 0;

        try
        {
            Licensing.trace("Here");
            capacity = resourceCount = in.readShort();
            capacity += 24;
            resourceTypes = new byte[capacity];
            widths = new int[capacity];
            heights = new int[capacity];
            resources = new Object[capacity];

            // Reports progress to Navigator after each entry; loadedCount is the number of entries
            // read before any error.
            Navigator.setLoadTotal(resourceCount);
            loadedCount = 0;

            for (i = 0; i < resourceCount; i++)
            {
                byte type = in.readByte();
                readResource(in, loadedCount, type);
                Navigator.onResourceLoaded(++loadedCount);
            }
        }
        catch (OutOfMemoryError oom)
        {
            Board.logError(new StringBuffer().append("Oom at ").append(loadedCount)
                    .toString());
        }
        catch (Exception e)
        {
            Board.logException(e);
            Board.logError(new StringBuffer().append("at ").append(loadedCount)
                    .toString());
        }
        finally
        {
            closeQuietly(in);
        }
        System.gc();
        Navigator.onLoadingDone();
    }

    public static final void ensureLoaded(int id)
    {
        loadResource(id);
    }

    /**
     * Reads a resource from the stream.
     *
     * @param in the data stream
     */
    private static final void readResource(DataInputStream in, int i, byte type)
            throws IOException
    {
        // Sizes stay 0 for entries that carry none, such as external entries during the init pass
        // and menu data.
        int width = 0, height = 0;

        int len;

        // External entries have no data in this stream; only their type is recorded here.
        if ((type & RSCF_EXTERNAL) == 0)
        { // internal resource ?
            // Each type test is a separate if, not an else-if, so the type change below makes the
            // later tests skip this entry.
            if (type == ResourceManager.RSC_IMAGE)
            {
                // Image: unsigned short byte count, then PNG-encoded bytes.
                byte[] pngdata = new byte[len = in.readUnsignedShort()];
                readFully(in, pngdata);
                Image img = createImage(pngdata, i);

                width = img.getWidth();
                height = img.getHeight();
                resources[i] = img;
            }
            if (type == ResourceManager.RSC_CHUNK_BYTES)
            {
                // Unsigned short width and height, then width * height ints used as ARGB pixels
                // with alpha; the entry is then stored and typed as an image.
                width = in.readUnsignedShort();
                height = in.readUnsignedShort();
                int[] data = new int[len = width * height];
                readInts(in, data);

                Image image = Image.createRGBImage(data, width, height, true);

                resources[i] = image;
                type = ResourceManager.RSC_IMAGE;
            }
            if (type == ResourceManager.RSC_BYTE_ARRAY
                    || type == ResourceManager.RSC_RAW_BYTES)
            {
                // Byte table: unsigned short width and height, then width * height bytes in
                // row-major order; RSC_RAW_BYTES has the same layout.
                width = in.readUnsignedShort();
                height = in.readUnsignedShort();
                byte[] data = new byte[width * height];
                readFully(in, data);

                resources[i] = data;
            } // if type == RSC_BYTE_ARRAY

            // Short table: width, height, then width * height big-endian shorts.
            if (type == ResourceManager.RSC_SHORT_ARRAY)
            {
                width = in.readUnsignedShort();
                height = in.readUnsignedShort();
                short[] arr = new short[len = width * height];
                for (int i2 = 0, l = arr.length; i2 < l; arr[i2++] = in
                        .readShort())
                {
                }
                resources[i] = arr;
            } // if type == RSC_SHORT_ARRAY

            if (type == ResourceManager.RSC_INT_ARRAY)
            {
                width = in.readUnsignedShort();
                height = in.readUnsignedShort();
                int[] arr = new int[len = width * height];
                readInts(in, arr);
                resources[i] = arr;
            } // if type == RSC_INT_ARRAY

            if (type == ResourceManager.RSC_MENU_DATA)
            {
                // Menu data goes into static tables of Board and Navigator, not into resources.
                // Each table starts with a count byte: softkey rows of 4 bytes, icon sprite bytes,
                // icon rows of 2 bytes, menu rows of 5 bytes.
                final byte[][] softkeyRows = new byte[len = in
                        .readUnsignedByte()][4];
                for (int j = 0; j < len; j++)
                {
                    readFully(in, softkeyRows[j]);
                }
                Board.softkeyData = softkeyRows;

                final byte[] iconSprites = new byte[in.readUnsignedByte()];
                readFully(in, iconSprites);
                Navigator.iconSprites = iconSprites;

                final byte[][] iconTable = new byte[len = in
                        .readUnsignedByte()][2];
                for (int j = 0; j < len; j++)
                {
                    readFully(in, iconTable[j]);
                }
                Navigator.iconTable = iconTable;

                final byte[][] menuTable = new byte[len = in.readByte()][5];
                for (int j = 0; j < len; j++)
                {
                    readFully(in, menuTable[j]);
                }
                Navigator.menuTable = menuTable;

                // One item list per menu row: a count byte, then that many 6-byte items.
                final byte[][][] menuItems = new byte[len][][];
                for (int j = 0; j < len; j++)
                {
                    byte menuLen = in.readByte();
                    menuItems[j] = new byte[menuLen][6];
                    for (int k = 0; k < menuLen; k++)
                    {
                        readFully(in, menuItems[j][k]);
                    }
                }
                Navigator.menuItems = menuItems;
            }

            // Bit mask of the handled types.
            if ((((1 << RSC_IMAGE) | (1 << RSC_BYTE_ARRAY) | (1 << RSC_RAW_BYTES)
                    | (1 << RSC_SHORT_ARRAY) | (1 << RSC_INT_ARRAY)
                    | (1 << RSC_MENU_DATA) | (1 << RSC_CHUNK_BYTES)) // resource types
                    // that are recognized here
                    & (1 << type)) == 0)
            {
                Board.logError(new StringBuffer().append("Unknown: ").append(type)
                        .append(" at ").append(i).toString());
            }
        }
        // The first type recorded for a slot is kept, including its external and transparency
        // flags, so a later load from the per-resource file does not replace it.
        if (resourceTypes[i] == 0)
        {
            resourceTypes[i] = type;
        }

        widths[i] = width;
        heights[i] = height;
    } // readResource

    private static int readFully(DataInputStream in, byte[] b) throws IOException
    {
        int bytesRead;
        int last = b.length;
        int off = 0;
        // Reads until the array is full or the stream ends; the result is the number of bytes
        // read, which is less than b.length at end of stream.
        while ((bytesRead = in.read(b, off, last - off)) != -1 && (off = off + bytesRead) < last)
        {
        }
        return off;
    }

    private static void readInts(DataInputStream in, int[] values) throws IOException
    {
        // Reads values.length big-endian ints; a short stream throws EOFException.
        for (int i = 0, l = values.length; i < l; values[i++] = in.readInt())
        {
        }
    }

    public static final int readBigEndianShort(byte[] data, int off)
    {
        // The high byte keeps its sign and the low byte is taken unsigned, e.g. {0xFF, 0x10} gives
        // -240.
        return ((data[0] << 8) | (data[1] & 0xff));
    }

    /**
     * Obtains a data stream.
     */
    private static DataInputStream openResource(String resName)
    {
        InputStream is;
        // A missing resource is logged and the stream wraps null, so the first read throws a
        // NullPointerException, which the callers' catch blocks log.
        if ((is = Midlet.instance.getClass().getResourceAsStream(resName)) == null)
        {
            Board.logError(new StringBuffer().append(resName).append(" not found!")
                    .toString());
        }
        return new DataInputStream(is);
    }

    /**
     * Returns the value at row 'row' and column 'col' of a two-dimensional
     * resource.
     *
     * @param id the resource id
     * @param row row index
     * @param col column index
     */
    public static final int getValueAt(int id, int row, int col)
    {
        // External entries are only logged here; the typed getter below still loads them.
        if ((resourceTypes[id] & RSCF_EXTERNAL) != 0)
        {
            Board.logError("getValue() on external resource!");
        }

        switch (getResourceType(id))
        {
            case RSC_BYTE_ARRAY:
                // Row-major lookup: index = row * width + col, e.g. width 10, row 2, col 3
                // gives index 23.
                return getByteArray(id)[row * getWidth(id) + col];
            case RSC_SHORT_ARRAY:
                return getShortArray(id)[row * getWidth(id) + col];
            case RSC_INT_ARRAY:
                return getIntArray(id)[row * getWidth(id) + col];
            case RSC_RAW_BYTES:
                // Raw bytes are returned unsigned, e.g. 0xF0 gives 240, while RSC_BYTE_ARRAY gives
                // -16 for the same byte.
                return getRawBytes(id)[row * getWidth(id) + col] & 0xff;
        }
        // Any other type, such as images, ends up here.
        throw new IllegalArgumentException(
                new StringBuffer().append("ResMgr.getValueAt: type mismatch (id = ").append(
                id).append(")").toString());
    }

    public static final int getValue(int id, int index)
    {
        if ((resourceTypes[id] & RSCF_EXTERNAL) != 0)
        {
            System.out.println("getValue() on external resource!");
        }
        // Same lookup as getValueAt, with a flat index into the whole array instead of row and
        // column.
        switch (getResourceType(id))
        {
            case RSC_BYTE_ARRAY:
                return getByteArray(id)[index];
            case RSC_SHORT_ARRAY:
                return getShortArray(id)[index];
            case RSC_INT_ARRAY:
                return getIntArray(id)[index];
            case RSC_RAW_BYTES:
                return getRawBytes(id)[index] & 0xff;
        }
        throw new IllegalArgumentException(
                new StringBuffer().append("ResMgr.getValue: type mismatch (id = ").append(
                id).append(")").toString());
    }

    private static final void checkResourceType(int resId, byte resType)
    {
        // Problems are only logged; the caller still goes on and casts the stored object.
        if (resources == null)
        {
            Board.logError(new StringBuffer().append("access before load (").append(
                    resId).append(")").toString());
            return;
        }
        if (resId >= resources.length)
        {
            Board.logError(new StringBuffer().append("id out of range (").append(resId)
                    .append(")").toString());
        }
        int actualType;
        // An entry typed RSC_CHUNK_RAW passes the check for any requested type.
        if ((actualType = getResourceType(resId)) != resType && actualType != ResourceManager.RSC_CHUNK_RAW)
        {
            Board.logError(new StringBuffer().append("type mismatch (").append(resId)
                    .append(")").toString());
        }
    }

    public static final DataInputStream openStream(byte[] data)
    {
        // Wraps the array for reading with DataInputStream's big-endian methods.
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static final void closeQuietly(InputStream is)
    {
        try
        {
            // Any exception from close is ignored.
            is.close();
        }
        catch (Exception e)
        {
        }
    }

    public static final void closeQuietly(OutputStream os)
    {
        try
        {
            os.close();
        }
        catch (Exception e)
        {
        }
    }

    // // RMS services /////////////////////////////////////////////////////////

    private static String[] recordNames;
    /**
     * Cached record bytes, indexed like recordNames.
     */
    private static byte[][] recordData;
    /**
     * Bit n of each mask belongs to record n, so record indexes must stay below 32.
     */
    private static int loadedRecordMask;
    private static int dirtyRecordMask;

    public static final void setRecordNames(String[] recNames)
    {
        recordNames = recNames;
        // Replaces the cache with empty slots; the bit masks are kept as they are.
        recordData = new byte[recNames.length][];
    }

    public static final void markDirty(int index)
    {
        // Forces the next saveRecord of this index to write, as long as the record is also marked
        // loaded.
        dirtyRecordMask |= (1 << index);
    }

    /**
     * Returns the RMS storage status.
     *
     * @return status flags
     */
    public static final int consumeStoreStatus()
    {
        // Status codes: 0 success, 1 store missing or empty, 2 store full, 3 any other error.
        int status = storeStatus;
        storeStatus = 0;
        return status;
    }

    /**
     * Loads a data record from persistent storage.
     *
     * @param recordIndex the record
     * @param clear unused
     * @return the read data, if any
     */
    public static final byte[] loadRecord(int recordIndex, boolean clear)
    {
        // The record is read only once. A failed read (status not 0) is not marked loaded, so the
        // next call tries again; its slot then holds null.
        int bit = 1 << recordIndex;
        if ((loadedRecordMask & bit) == 0)
        {
            recordData[recordIndex] = readRecordStore(recordNames[recordIndex]);
            if (storeStatus == 0)
            {
                loadedRecordMask |= bit;
            }
        }
        return recordData[recordIndex];
    }

    public static final int[] readIntRecord(int i)
    {
        // Always uses record 0; the parameter is ignored. The cached bytes are dropped after
        // decoding, and the record is marked unloaded so that the next call reads it again.
        final byte[] raw = loadRecord(0, false);
        int[] ret = null;
        if (storeStatus == 0)
        {
            DataInputStream in = openStream(raw);
            // One int per 4 bytes, e.g. 12 bytes give 3 ints; leftover bytes are ignored.
            ret = new int[raw.length >> 2];
            try
            {
                readInts(in, ret);
            }
            catch (Exception e)
            {
                Board.logException(e);
            }
            finally
            {
                closeQuietly(in);
            }
            recordData[0] = null; // kill asap;
            loadedRecordMask &= ~1;
        }
        return ret;
    }

    /**
     * Sets the record data.
     *
     * @param recordIndex the record
     * @param data the new data
     */
    public static final void setRecord(int recordIndex, byte[] data)
    {
        // The record counts as changed when it goes from null to data or back, when the length
        // differs, or when any byte differs. An equal array leaves the dirty bit as it was and
        // does not clear it.
        int bit = 1 << recordIndex;
        boolean dirty = false;
        if (recordData[recordIndex] == null && data != null)
        {
            dirty = true;
        }
        if (recordData[recordIndex] != null && data == null)
        {
            dirty = true;
        }
        if (recordData[recordIndex] != null && data != null
                && recordData[recordIndex].length != data.length)
        {
            dirty = true;
        }
        if (!dirty && (recordData[recordIndex] != null && data != null))
        {
            if (recordData[recordIndex].length == data.length)
            {
                for (int i = 0, l = data.length; i < l; i++)
                {
                    if (recordData[recordIndex][i] != data[i])
                    {
                        dirty = true;
                        break;
                    }
                }
            }
        }
        // The array given by the caller is stored as it is and marked loaded, so saveRecord may
        // write it without reading the store first.
        recordData[recordIndex] = data;
        if (dirty)
        {
            dirtyRecordMask |= bit;
        }
        loadedRecordMask |= bit;
    }

    public static final void setIntRecord(int i, int[] data)
    {
        // Stores into record 0; the index parameter is not used.
        setRecord(0, toByteArray(data));
    }

    private static byte[] toByteArray(int[] values)
    {
        int l = values.length;
        // Each int becomes 4 big-endian bytes, e.g. {1, 256} becomes 00 00 00 01 00 00 01 00.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(l << 2);
        DataOutputStream out = new DataOutputStream(bout);
        try
        {
            for (int i = 0; i < l; i++)
            {
                out.writeInt(values[i]);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            closeQuietly(out);
        }
        return bout.toByteArray();
    }

    /**
     * Save a record to persistent storage.
     *
     * @param recordIndex the record
     */
    public static final void saveRecord(int recordIndex)
    {
        // Writes only records that are both dirty and loaded.
        if ((dirtyRecordMask & loadedRecordMask & (1 << recordIndex)) != 0)
        {
            String recordName = recordNames[recordIndex];
            byte[] data = recordData[recordIndex];

            // A null record writes nothing but still counts as success, so its dirty bit is
            // cleared below.
            storeStatus = 0;

            RecordStore rs = null;
            if (data != null)
            {
                try
                {
                    // Each record name is its own store holding one record: it is added when the
                    // store is empty, otherwise the first enumerated record is overwritten.
                    rs = RecordStore.openRecordStore(recordName, true);
                    if (rs.getNumRecords() == 0)
                    { // if record store is
                        // empty, add a
                        // record
                        rs.addRecord(data, 0, data.length);
                    }
                    else
                    { // if record store is not empty, replace the previously
                        // stored data (if any)
                        RecordEnumeration e = rs
                                .enumerateRecords(null, null, false);
                        int id = e.nextRecordId();
                        e.destroy();
                        rs.setRecord(id, data, 0, data.length);
                    }
                }
                catch (RecordStoreFullException rsfe)
                {
                    storeStatus = 2;

                    Board.logException(rsfe);
                }
                catch (Exception e)
                {
                    Board.logException(e);
                    storeStatus = 3;
                }
                finally
                {
                    if (rs != null)
                    {
                        try
                        {
                            rs.closeRecordStore();
                        }
                        catch (Exception e)
                        {
                            Board.logException(e);
                        }
                    }
                }
            }
            // A failed write leaves the dirty bit set, so a later save tries again.
            if (storeStatus == 0)
            {
                dirtyRecordMask &= ~(1 << recordIndex);
            }
        }
    }

    /**
     * Set by readRecordStore and saveRecord; read and cleared by consumeStoreStatus.
     */
    private static int storeStatus; // RMS status flags

    /**
     * Reads record store data.
     *
     * @param name the record name
     * @return the record data
     */
    private static final byte[] readRecordStore(String name)
    {
        storeStatus = 0;

        byte[] data = null;
        RecordStore rs = null;

        try
        {
            // Opens without creating; a store that does not exist gives status 1.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 0)
            {
                storeStatus = 1;
            }
            else
            {
                // Reads record id 1, which the store gets from addRecord in saveRecord when it was
                // empty.
                data = rs.getRecord(1);
            }
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
            storeStatus = 1;
        }
        catch (RecordStoreFullException rsfe)
        {
            storeStatus = 2;
        }
        catch (Exception e)
        {
            Board.logException(e);
            storeStatus = 3;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                    Board.logException(e);
                }
            }
        }
        return data;
    }

    /**
     * Save all records.
     */
    public static final void saveAllRecords()
    {
        int i = 0, l = recordNames.length;
        // Saves every index in turn; storeStatus then shows only the result of the last write
        // attempt.
        for (; i < l; saveRecord(i++))
        {
        }
    }

    /**
     * Delete a record store from persistent storage.
     *
     * @param index the record
     */
    public static final void deleteRecord(int index)
    {
        String name;
        if ((name = recordNames[index]) != null)
        {
            // Failures, such as a store that does not exist, are ignored.
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception e)
            {
            }
        }

        // Clears the cache and both bits, so the next loadRecord reads the store again (status 1
        // once it is gone).
        recordData[index] = null;

        int bit = 1 << index;
        dirtyRecordMask &= ~bit;
        loadedRecordMask &= ~bit;
    }

    /**
     * Delete all record stores from persistent storage.
     */
    public static final void deleteAllRecords()
    {
        int i = 0, l = recordNames.length;
        for (; i < l; deleteRecord(i++))
        {
        }
    }

    /**
     * Sets the values of the rectangle 'rect'.
     *
     * @param rect the rect array
     * @param left first x
     * @param top first y
     * @param width width of rect
     * @param height height of rect
     */
    public static final void setRect(final int[] rect, int left, int top,
            int width, int height)
    {
        // Stores the edges as {left, top, right, bottom} with right and bottom just past the area,
        // e.g. (10, 20, 30, 40) gives {10, 20, 40, 60}.
        rect[0] = left;
        rect[2] = left + width;
        rect[1] = top;
        rect[3] = top + height;
    }

    public static final void copyRect(int[] dest, int[] src)
    {
        System.arraycopy(src, 0, dest, 0, 4);
    }

    public static final void clearRect(final int[] rect)
    {
        // Sets an inverted rectangle, which isEmpty reports as empty.
        rect[0] = rect[1] = Integer.MAX_VALUE;
        rect[2] = rect[3] = Integer.MIN_VALUE;
    }

    public static final void inflateRect(int[] r, int amount)
    {
        // always inflates by a fixed margin of 5; 'amount' is not used
        r[0] -= 5;
        r[1] -= 5;
        r[2] += 5;
        r[3] += 5;
    }

    public static final void intersectRect(int[] dest, int left, int top,
            int width, int height)
    {
        // Overwrites the shared tempRect, so calls from different threads must not overlap.
        setRect(tempRect, left, top, width, height);
        intersectRect(dest, tempRect);
    }

    /**
     * Performs the intersection of rectangles 'dest' and 'src'. Result is put to
     * 'dest'.
     *
     * @param dest destination rectangle
     * @param src source rectangle
     */
    public static final void intersectRect(int[] dest, int[] src)
    {
        // Moves each edge of dest inward to src's edge where src is tighter; rectangles that do
        // not overlap end up inverted, which isEmpty then reports.
        if (dest[0] < src[0])
        {
            dest[0] = src[0];
        }
        if (dest[1] < src[1])
        {
            dest[1] = src[1];
        }
        if (dest[2] > src[2])
        {
            dest[2] = src[2];
        }
        if (dest[3] > src[3])
        {
            dest[3] = src[3];
        }
    }

    /**
     * Returns true, if the rectangle 'rect' is empty, false otherwise.
     *
     * @param rect the rect to test
     */
    public static final boolean isEmpty(final int[] rect)
    {
        // Zero or negative width or height counts as empty, e.g. {10, 20, 10, 60}.
        return (rect[2] <= rect[0] || rect[3] <= rect[1]);
    }

    static
    {
        int[] arr;
        arr = new int[]
                {
                    22,
                    27,
                    78,
                    77,
                    20,
                    25,
                    24,
                    26,
                    -1,
                    -1
                };

        arr = new int[]
                {
                    33,
                    34,
                    37,
                    38,
                    39,
                    40,
                    41,
                    42,
                    45,
                    46,
                    47,
                    -1,
                    -1
                };
        VAR_TEXTS_A = arr;

        arr = new int[]
                {
                    48,
                    33,
                    49,
                    -1,
                    -1,
                    -1,
                    -1,
                    50,
                    51,
                    53,
                    54,
                    55,
                    -1,
                    -1
                };
        VAR_TEXTS_B = arr;

    }

    /**
     * Text id tables set in the static initializer; entries of -1 equal NO_STRING, for which
     * getText returns null.
     */
    public static final int[] VAR_TEXTS_A, VAR_TEXTS_B;

}
