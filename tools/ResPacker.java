/*
 * Turns plain-text resource, text and menu sources into the packed binaries res.bin, one r(id).bin
 * per external entry, and text.lng. run drives a single pass: it reads resources.txt and
 * tables.txt into the shared id-sorted entries map, reads one text file per declared language and
 * checks the files against each other, builds each entry's type byte and data, then writes the
 * id-indexed table and the text file. The static fields hold the state of that one pass, and
 * textCount must be set before any menus entry is built, because MenuCompiler checks text ids
 * against it. Source problems are raised as SourceError with a file:line location, which main
 * turns into exit code 1.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Packs the game's readable resource sources into the binaries that ResourceManager reads.
 *
 * Usage: java -Djava.awt.headless=true tools/ResPacker.java SRCDIR OUTDIR
 *
 * Reads SRCDIR/resources.txt and SRCDIR/tables.txt (resource entries), the menu file named by a
 * "menus" entry, and SRCDIR/text-CODE.txt for every language named by the "languages" line.
 * Writes OUTDIR/res.bin, OUTDIR/r(id).bin for each entry marked external, and OUTDIR/text.lng.
 *
 * Resource file lines ('#' starts a comment anywhere on a line):
 *   languages CODE...                   language order of text.lng (exactly once, in resources.txt)
 *   ID image W H RRGGBB [external]      one-colour PNG (type 1)
 *   ID sound MS [HZ] [external]         8 kHz 8-bit mono square-tone WAV in a byte array (type 2, W = length, H = 1)
 *   ID bytes|shorts|ints W H V...       signed values, row-major, W*H of them (types 2, 3, 4)
 *   ID menus FILE                       menu and soft key block (type 7) from SRCDIR/FILE
 * An entry starts at column 0; indented lines continue the values of the entry above.
 * Ids that no entry names are written as empty byte arrays (type 2, 0x0).
 * Any malformed line stops the packer with a message and exit code 1.
 */
public class ResPacker {

    /**
     * Type bytes written ahead of each resource: images are 1, every byte array is 2 (sounds
     * included), and the menu block is 7.
     */
    static final int T_IMAGE = 1, T_BYTES = 2, T_SHORTS = 3, T_INTS = 4, T_MENUS = 7;
    /**
     * OR-ed into a type byte in res.bin to say that the data lives in r(id).bin. The separate
     * file's own first byte is the plain type.
     */
    static final int EXTERNAL = 0x80;

    /** Thrown for any bad source line; main reports it and exits non-zero. */
    static final class SourceError extends RuntimeException {
        /**
         * The location comes first, as file:line or a file name, so a message reads like
         * 'resources.txt:12: duplicate id 5 ...'.
         */
        SourceError(String where, String msg) {
            super(where + ": " + msg);
        }
    }

    /**
     * One source entry, filled in two stages: reading sets id, kind, where and the raw argument
     * tokens, and build later sets type and data.
     */
    static final class Entry {
        int id;
        String kind;
        /**
         * The file:line of the entry's first line, used in every later error about it, including
         * the duplicate-id message.
         */
        String where;
        /**
         * The tokens after the kind, plus every token of indented continuation lines. For image
         * and sound, a trailing 'external' is removed before the arguments are parsed.
         */
        List<String> args = new ArrayList<>();
        boolean external;
        /** Output: type byte and data (without the type byte). */
        int type;
        byte[] data;
    }

    /**
     * The directory that a menus entry's file name is resolved against; set at the start of run.
     */
    static Path srcDir;
    /**
     * Keyed by id and sorted. Both resource files share it, so a duplicate id is caught even when
     * the two definitions sit in different files. Iteration and lastKey follow id order.
     */
    static final Map<Integer, Entry> entries = new TreeMap<>();
    /**
     * Null until the single languages line is read; readResourceFile uses the null test to reject
     * a second one.
     */
    static List<String> languages;
    static String languagesWhere;
    /**
     * Maps each language code to its id-to-text map, in the order of the languages line. The first
     * language is therefore the reference in checkTexts and the first block in text.lng.
     */
    static final Map<String, Map<Integer, String>> texts = new LinkedHashMap<>();
    /**
     * Stays -1 until checkTexts sets it to the number of texts that every language shares.
     * buildTextFile and MenuCompiler.checkText both read it.
     */
    static int textCount = -1;

    /**
     * Exit code 2 means wrong usage; 1 means a bad source or an I/O failure. Other exceptions
     * propagate.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: java tools/ResPacker.java SRCDIR OUTDIR");
            System.exit(2);
        }
        try {
            run(Paths.get(args[0]), Paths.get(args[1]));
        } catch (SourceError e) {
            System.err.println("ResPacker: ERROR " + e.getMessage());
            System.exit(1);
        } catch (IOException e) {
            System.err.println("ResPacker: I/O ERROR " + e);
            System.exit(1);
        }
    }

    /**
     * The steps run in a fixed order. Texts are read and checked before any entry is built,
     * because building a menus entry checks its text ids against textCount, which checkTexts sets.
     */
    static void run(Path src, Path out) throws IOException {
        srcDir = src;
        readResourceFile(src.resolve("resources.txt"), true);
        // tables.txt may not carry a languages line, so a missing one is only detected after both
        // files have been read.
        readResourceFile(src.resolve("tables.txt"), false);
        if (languages == null) {
            throw new SourceError(src.resolve("resources.txt").toString(), "no 'languages' line");
        }
        for (String code : languages) {
            texts.put(code, readTexts(src.resolve("text-" + code + ".txt")));
        }
        checkTexts();

        // Entries are built in id order. The first failing entry stops the run before the output
        // directory is created or any file is written.
        for (Entry e : entries.values()) {
            build(e);
        }

        Files.createDirectories(out);
        // The table covers ids from 0 to the highest defined id. For example, entries 0, 1 and 4
        // give count 5, and ids 2 and 3 are filled as empty arrays. Ids are capped at 32767, so
        // count fits the signed short written next.
        int count = entries.isEmpty() ? 0 : ((TreeMap<Integer, Entry>) entries).lastKey() + 1;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeShort(count);
        int external = 0;
        for (int id = 0; id < count; id++) {
            Entry e = entries.get(id);
            // An unnamed id becomes type 2 with width 0 and height 0, the five bytes 02 00 00 00
            // 00, so every slot in the table can be read.
            if (e == null) {
                dout.writeByte(T_BYTES);
                dout.writeShort(0);
                dout.writeShort(0);
            } else if (e.external) {
                dout.writeByte(e.type | EXTERNAL);
                ByteArrayOutputStream rb = new ByteArrayOutputStream();
                DataOutputStream rd = new DataOutputStream(rb);
                rd.writeByte(e.type);
                rd.write(e.data);
                rd.flush();
                Files.write(out.resolve("r" + id + ".bin"), rb.toByteArray());
                external++;
            } else {
                // An inline entry is its type byte directly followed by its data, so a reader must
                // know each type's layout to find where the next id starts.
                dout.writeByte(e.type);
                dout.write(e.data);
            }
        }
        dout.flush();
        Files.write(out.resolve("res.bin"), bout.toByteArray());
        Files.write(out.resolve("text.lng"), buildTextFile());
        System.out.println("ResPacker: " + count + " resource ids (" + entries.size() + " defined, "
                + external + " external), " + languages.size() + " languages x " + textCount
                + " texts -> " + out);
    }

    // ---------------------------------------------------------------- resource source files

    static String stripComment(String line) {
        // Cuts the line at the first '#' wherever it is, so no resource or menu value can contain
        // '#'. Text files follow their own rule in readTexts.
        int hash = line.indexOf('#');
        return hash >= 0 ? line.substring(0, hash) : line;
    }

    /**
     * An entry line starts at column 0 as 'ID KIND args...'. An indented line adds its tokens to
     * the entry above, which must be an array kind. Only the call for resources.txt passes
     * allowLanguages.
     */
    static void readResourceFile(Path file, boolean allowLanguages) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new SourceError(file.toString(), "file missing");
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        Entry current = null;
        for (int n = 0; n < lines.size(); n++) {
            String where = file.getFileName() + ":" + (n + 1);
            String raw = stripComment(lines.get(n));
            // Blank and comment-only lines are skipped without touching current, so an entry's
            // continuation lines may be separated from it by such lines.
            if (raw.trim().isEmpty()) {
                continue;
            }
            String[] tok = raw.trim().split("\\s+");
            // Indentation is judged on the comment-stripped line. raw cannot be empty here,
            // because it trimmed to something.
            if (Character.isWhitespace(raw.charAt(0))) {
                // continuation of the entry above
                if (current == null) {
                    throw new SourceError(where, "indented line without an entry above it");
                }
                // Only bytes, shorts and ints accept continuation lines. Image, sound and menus
                // have fixed argument counts, which build checks.
                if (!isArrayKind(current.kind)) {
                    throw new SourceError(where, "kind '" + current.kind + "' takes no continuation lines");
                }
                for (String t : tok) {
                    current.args.add(t);
                }
                continue;
            }
            // The codes must be lowercase two-letter codes without repeats, as in 'languages en
            // de'. buildTextFile writes the two letters of each code into text.lng.
            if (tok[0].equals("languages")) {
                if (!allowLanguages || languages != null) {
                    throw new SourceError(where, "'languages' must appear exactly once, in resources.txt");
                }
                if (tok.length < 2) {
                    throw new SourceError(where, "'languages' needs at least one code");
                }
                languages = new ArrayList<>();
                for (int i = 1; i < tok.length; i++) {
                    if (!tok[i].matches("[a-z]{2}")) {
                        throw new SourceError(where, "bad language code '" + tok[i] + "'");
                    }
                    if (languages.contains(tok[i])) {
                        throw new SourceError(where, "language '" + tok[i] + "' listed twice");
                    }
                    languages.add(tok[i]);
                }
                languagesWhere = where;
                // Resetting current makes an indented line directly after the languages line an
                // error, instead of letting it extend the previous entry.
                current = null;
                continue;
            }
            if (tok.length < 2) {
                throw new SourceError(where, "entry needs '<id> <kind> ...'");
            }
            Entry e = new Entry();
            e.where = where;
            e.id = parseInt(tok[0], where, "id");
            // Ids are limited to 0..32767 so that the highest id plus one still fits the signed
            // 16-bit count at the head of res.bin.
            if (e.id < 0 || e.id > 32767) {
                throw new SourceError(where, "id " + e.id + " out of range 0..32767");
            }
            e.kind = tok[1];
            // The kind is checked here, so an unknown kind is reported with its own line before
            // build runs.
            if (!e.kind.matches("image|sound|bytes|shorts|ints|menus")) {
                throw new SourceError(where, "unknown kind '" + e.kind + "'");
            }
            for (int i = 2; i < tok.length; i++) {
                e.args.add(tok[i]);
            }
            // put returns the earlier entry for the same id, whose location goes into the message.
            Entry old = entries.put(e.id, e);
            if (old != null) {
                throw new SourceError(where, "duplicate id " + e.id + " (first defined at " + old.where + ")");
            }
            current = e;
        }
    }

    static boolean isArrayKind(String kind) {
        return kind.equals("bytes") || kind.equals("shorts") || kind.equals("ints");
    }

    /**
     * Accepts an optional leading '-', then decimal digits or 0x/0X followed by hex digits. For
     * example, '-0x10' gives -16 and '0x7f' gives 127. A '+' sign, an empty body, '0x' alone or a
     * value outside the int range all become a SourceError that names what the number was for.
     */
    static int parseInt(String s, String where, String what) {
        try {
            boolean neg = s.startsWith("-");
            String body = neg ? s.substring(1) : s;
            long v;
            // Hex is parsed into a long, so 0xFFFFFFFF is 4294967295. The range check below
            // refuses it rather than reading it as -1.
            if (body.startsWith("0x") || body.startsWith("0X")) {
                v = Long.parseLong(body.substring(2), 16);
            } else {
                // The digit check keeps Long.parseLong from accepting its own sign forms, such as
                // a '+' or a second '-' after the one already stripped.
                if (!body.matches("[0-9]+")) {
                    throw new NumberFormatException();
                }
                v = Long.parseLong(body);
            }
            if (neg) {
                v = -v;
            }
            // The value is held in a long, so an out-of-range decimal such as 3000000000 is caught
            // here instead of wrapping.
            if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
                throw new NumberFormatException();
            }
            return (int) v;
        } catch (NumberFormatException ex) {
            throw new SourceError(where, "bad number '" + s + "' for " + what);
        }
    }

    /** Strips a trailing "external" flag (fixed-arity kinds only). */
    static void takeExternal(Entry e) {
        // Only the last token is examined, so 'external' must come after all other arguments.
        if (!e.args.isEmpty() && e.args.get(e.args.size() - 1).equals("external")) {
            e.external = true;
            e.args.remove(e.args.size() - 1);
        }
    }

    /**
     * Array kinds never pass through takeExternal. They are always inline, and a literal
     * 'external' among their values fails as a bad number.
     */
    static void build(Entry e) throws IOException {
        switch (e.kind) {
            case "image":
                takeExternal(e);
                buildImage(e);
                break;
            case "sound":
                takeExternal(e);
                buildSound(e);
                break;
            case "bytes":
            case "shorts":
            case "ints":
                buildArray(e);
                break;
            case "menus":
                // The single argument is a file name, resolved against the source directory and
                // compiled by MenuCompiler.
                if (e.args.size() != 1) {
                    throw new SourceError(e.where, "menus needs exactly one file name");
                }
                e.type = T_MENUS;
                e.data = MenuCompiler.compile(srcDir.resolve(e.args.get(0)));
                break;
            default:
                throw new SourceError(e.where, "unknown kind " + e.kind);
        }
    }

    /**
     * An image entry becomes a PNG of one solid colour. Its data is the PNG length as a 16-bit
     * big-endian value, followed by the PNG bytes. For example, '3 image 16 8 FF0000' yields a
     * 16x8 red PNG.
     */
    static void buildImage(Entry e) throws IOException {
        if (e.args.size() != 3) {
            throw new SourceError(e.where, "image needs: <w> <h> <RRGGBB> [external]");
        }
        int w = parseInt(e.args.get(0), e.where, "width");
        int h = parseInt(e.args.get(1), e.where, "height");
        if (w < 1 || h < 1 || w > 4096 || h > 4096) {
            throw new SourceError(e.where, "image size " + w + "x" + h + " out of range 1..4096");
        }
        String col = e.args.get(2);
        if (!col.matches("[0-9A-Fa-f]{6}")) {
            throw new SourceError(e.where, "colour must be RRGGBB, got '" + col + "'");
        }
        // TYPE_INT_RGB has no alpha channel, so the PNG is fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(col, 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO.write returns false, rather than throwing, when no PNG writer is registered.
        if (!ImageIO.write(img, "png", png)) {
            throw new SourceError(e.where, "no PNG writer available");
        }
        byte[] pngBytes = png.toByteArray();
        // The length prefix is 16 bits, so a PNG over 65535 bytes is refused rather than written
        // with a wrong length.
        if (pngBytes.length > 0xffff) {
            throw new SourceError(e.where, "PNG is " + pngBytes.length + " bytes, more than 65535");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(pngBytes.length);
        d.write(pngBytes);
        d.flush();
        e.type = T_IMAGE;
        e.data = b.toByteArray();
    }

    /**
     * Builds a square tone as an in-memory WAV and stores it as a byte-array resource. For '5
     * sound 250', with hz defaulting to 440: samples = 8000 * 250 / 1000 = 2000, half = 8000 / 880
     * = 9, fade = min(2000 / 4, 8000 / 50) = 160, and the WAV is 44 header bytes + 2000 = 2044
     * bytes.
     */
    static void buildSound(Entry e) throws IOException {
        if (e.args.size() < 1 || e.args.size() > 2) {
            throw new SourceError(e.where, "sound needs: <ms> [<hz>] [external]");
        }
        int ms = parseInt(e.args.get(0), e.where, "duration");
        int hz = e.args.size() > 1 ? parseInt(e.args.get(1), e.where, "frequency") : 440;
        // The longest sound, 8000 ms, gives 64000 samples and a 64044-byte WAV, which stays under
        // the 65535 limit checked below. The 3999 Hz ceiling keeps the tone below half the 8000 Hz
        // sample rate.
        if (ms < 10 || ms > 8000) {
            throw new SourceError(e.where, "duration " + ms + " ms out of range 10..8000");
        }
        if (hz < 50 || hz > 3999) {
            throw new SourceError(e.where, "frequency " + hz + " Hz out of range 50..3999");
        }
        final int rate = 8000;
        int samples = rate * ms / 1000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(wav);
        d.writeBytes("RIFF");
        // WAV fields are little-endian while DataOutputStream writes big-endian, hence the
        // reverseBytes calls. The RIFF size is the file length minus the 8 bytes of 'RIFF' and
        // this field: 44 - 8 + samples = 36 + samples.
        d.writeInt(Integer.reverseBytes(36 + samples));
        d.writeBytes("WAVE");
        d.writeBytes("fmt ");
        d.writeInt(Integer.reverseBytes(16));           // fmt chunk size
        d.writeShort(Short.reverseBytes((short) 1));    // PCM
        d.writeShort(Short.reverseBytes((short) 1));    // mono
        d.writeInt(Integer.reverseBytes(rate));         // sample rate
        d.writeInt(Integer.reverseBytes(rate));         // byte rate (8-bit mono)
        d.writeShort(Short.reverseBytes((short) 1));    // block align
        d.writeShort(Short.reverseBytes((short) 8));    // bits per sample
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(samples));
        // The number of samples in half a period. Integer division rounds the pitch: 440 Hz gives
        // 9 samples, which plays at about 444 Hz. max keeps half at least 1, since it is used as a
        // divisor below.
        int half = Math.max(1, rate / (2 * hz));
        // fade is 160 samples (20 ms) unless the sound is shorter than 80 ms; then it is a quarter
        // of the samples. For example, 40 ms gives 320 samples and a fade of 80.
        int fade = Math.min(samples / 4, rate / 50);    // short fade in/out against clicks
        for (int i = 0; i < samples; i++) {
            // Amplitude 40 around the midpoint 128 keeps every sample between 88 and 168.
            int amp = 40;
            if (i < fade) {
                amp = amp * i / fade;
            } else if (samples - i < fade) {
                amp = amp * (samples - i) / fade;
            }
            // Sample i is high when i / half is even. With half = 9, samples 0..8 are high, 9..17
            // low, and so on.
            int v = ((i / half) & 1) == 0 ? 128 + amp : 128 - amp;   // unsigned 8-bit PCM
            d.writeByte(v);
        }
        d.flush();
        byte[] bytes = wav.toByteArray();
        if (bytes.length > 0xffff) {
            throw new SourceError(e.where, "WAV is " + bytes.length + " bytes, more than 65535");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The layout matches a bytes entry with width = WAV length and height = 1, followed by the
        // WAV itself, so the sound reads as a one-row byte array.
        o.writeShort(bytes.length);
        o.writeShort(1);
        o.write(bytes);
        o.flush();
        e.type = T_BYTES;
        e.data = b.toByteArray();
    }

    /**
     * Layout: width and height as 16-bit values, then w*h values in row-major order, big-endian,
     * at 1, 2 or 4 bytes each. For example, '3 bytes 2 2 1 -1 0x10 5' gives type 2 and data 00 02
     * 00 02 01 FF 10 05.
     */
    static void buildArray(Entry e) throws IOException {
        if (e.args.size() < 2) {
            throw new SourceError(e.where, e.kind + " needs: <w> <h> <values...>");
        }
        int w = parseInt(e.args.get(0), e.where, "width");
        int h = parseInt(e.args.get(1), e.where, "height");
        // Zero sizes are allowed, so '4 shorts 0 0' is a valid empty array.
        if (w < 0 || h < 0 || w > 0xffff || h > 0xffff) {
            throw new SourceError(e.where, "size " + w + "x" + h + " out of range 0..65535");
        }
        int n = e.args.size() - 2;
        // The product is taken as a long, so two large sizes cannot overflow into a false match
        // with the value count.
        if ((long) w * h != n) {
            throw new SourceError(e.where, "id " + e.id + ": " + w + "x" + h + " needs " + ((long) w * h)
                    + " values, found " + n);
        }
        // These are the bounds for the element kind. A value such as 200 passes parseInt but is
        // refused for bytes.
        long min, max;
        switch (e.kind) {
            case "bytes":
                e.type = T_BYTES;
                min = Byte.MIN_VALUE;
                max = Byte.MAX_VALUE;
                break;
            case "shorts":
                e.type = T_SHORTS;
                min = Short.MIN_VALUE;
                max = Short.MAX_VALUE;
                break;
            default:
                e.type = T_INTS;
                min = Integer.MIN_VALUE;
                max = Integer.MAX_VALUE;
                break;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(w);
        d.writeShort(h);
        for (int i = 0; i < n; i++) {
            int v = parseInt(e.args.get(i + 2), e.where, "value " + i + " of id " + e.id);
            if (v < min || v > max) {
                // The position is reported as row and column. The w == 0 guard only avoids
                // division by zero, since width 0 means no values and the loop does not run.
                throw new SourceError(e.where, "id " + e.id + " value " + i + " (row " + (w == 0 ? 0 : i / w)
                        + ", column " + (w == 0 ? 0 : i % w) + ") = " + v + " does not fit in " + e.kind);
            }
            if (e.type == T_BYTES) {
                d.writeByte(v);
            } else if (e.type == T_SHORTS) {
                d.writeShort(v);
            } else {
                d.writeInt(v);
            }
        }
        d.flush();
        e.data = b.toByteArray();
    }

    // ---------------------------------------------------------------- texts

    /** Lines "<id> <text>"; '#' at column 0 starts a comment; "\n" is a newline, "\\" a backslash. */
    static Map<Integer, String> readTexts(Path file) throws IOException {
        // Returns id-to-text sorted by id. Gaps and agreement between languages are checked later,
        // in checkTexts.
        if (!Files.isRegularFile(file)) {
            throw new SourceError(file.toString(), "text file missing");
        }
        Map<Integer, String> map = new TreeMap<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String where = file.getFileName() + ":" + (n + 1);
            String line = lines.get(n);
            // Only a '#' in column 0 starts a comment here, so texts may contain '#'. An indented
            // line is not skipped and fails the id check.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = 0;
            while (sp < line.length() && line.charAt(sp) != ' ' && line.charAt(sp) != '\t') {
                sp++;
            }
            String idText = line.substring(0, sp);
            if (!idText.matches("[0-9]+")) {
                throw new SourceError(where, "text line must start with a numeric id at column 0");
            }
            int id = Integer.parseInt(idText);
            // Exactly one separator character is dropped, so any further leading spaces belong to
            // the text. For example, '7  Hi' gives ' Hi', and '7' alone gives an empty text.
            String text = sp < line.length() ? line.substring(sp + 1) : "";
            text = unescape(text, where);
            if (map.put(id, text) != null) {
                throw new SourceError(where, "duplicate text id " + id);
            }
        }
        return map;
    }

    /**
     * A backslash followed by n becomes a newline, and a doubled backslash becomes one backslash.
     * Any other backslash sequence, or a backslash at the end, is an error, so a literal backslash
     * must be written doubled.
     */
    static String unescape(String s, String where) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (i + 1 >= s.length()) {
                throw new SourceError(where, "lone backslash at end of text");
            }
            // ++i consumes the escape letter, so the loop continues after it.
            char nx = s.charAt(++i);
            if (nx == 'n') {
                b.append('\n');
            } else if (nx == '\\') {
                b.append('\\');
            } else {
                throw new SourceError(where, "unknown escape \\" + nx);
            }
        }
        return b.toString();
    }

    /**
     * Returns the digits that follow each '%', sorted, as a signature for comparing languages.
     * 'Score %2 of %1' gives '12', the same as '%1/%2', so word order may differ between languages
     * but the placeholders used and their counts may not. Only one digit is read, so '%12' counts
     * as '1'. A '%' at the very end is ignored.
     */
    static String placeholders(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < s.length(); i++) {
            if (s.charAt(i) == '%' && Character.isDigit(s.charAt(i + 1))) {
                b.append(s.charAt(i + 1));
            }
        }
        char[] c = b.toString().toCharArray();
        java.util.Arrays.sort(c);
        return new String(c);
    }

    /**
     * Each language must have ids 0..n-1 with no gaps, at least 25 of them, and the same n as the
     * first language, which sets textCount. Then each text must carry the same placeholder
     * signature as the first language's text with that id, and none may use %0. For example,
     * text-en.txt with ids 0..40 and text-de.txt with ids 0..39 fails on the German file.
     */
    static void checkTexts() {
        String first = null;
        for (Map.Entry<String, Map<Integer, String>> lang : texts.entrySet()) {
            Map<Integer, String> m = lang.getValue();
            // An empty file gives n = 0, which the minimum check below rejects.
            int n = m.isEmpty() ? 0 : ((TreeMap<Integer, String>) m).lastKey() + 1;
            for (int id = 0; id < n; id++) {
                if (!m.containsKey(id)) {
                    throw new SourceError("text-" + lang.getKey() + ".txt", "text id " + id + " missing");
                }
            }
            if (n < 25) {
                throw new SourceError("text-" + lang.getKey() + ".txt", "needs at least ids 0..24 (templates)");
            }
            if (textCount < 0) {
                textCount = n;
                first = lang.getKey();
            } else if (n != textCount) {
                throw new SourceError("text-" + lang.getKey() + ".txt", "has ids 0.." + (n - 1) + " but text-"
                        + first + ".txt has 0.." + (textCount - 1));
            }
        }
        Map<Integer, String> ref = texts.get(first);
        for (Map.Entry<String, Map<Integer, String>> lang : texts.entrySet()) {
            for (int id = 0; id < textCount; id++) {
                String a = placeholders(ref.get(id)), b = placeholders(lang.getValue().get(id));
                if (!a.equals(b)) {
                    throw new SourceError("text-" + lang.getKey() + ".txt", "text " + id + " has placeholders ["
                            + b + "] but text-" + first + ".txt has [" + a + "]");
                }
                // %0 is looked for in each language's signature, including the reference language,
                // which is compared with itself.
                for (char c : b.toCharArray()) {
                    if (c == '0') {
                        throw new SourceError("text-" + lang.getKey() + ".txt", "text " + id + " uses %0 (placeholders are 1-based)");
                    }
                }
            }
        }
    }

    /**
     * Layout: a 16-bit version, a marker byte, a language count byte and a 16-bit text count; then
     * two code bytes and a 16-bit offset per language; then the language blocks. Each block is
     * textCount strings as written by writeUTF, each with a 16-bit length prefix. Offsets count
     * from the end of the header. For example, blocks of 300 and 280 bytes get offsets 0 and 300,
     * and with two languages the header is 6 + 2 * 4 = 14 bytes.
     */
    static byte[] buildTextFile() throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        for (String code : languages) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            Map<Integer, String> m = texts.get(code);
            for (int id = 0; id < textCount; id++) {
                // writeUTF throws an IOException for a string whose encoding exceeds 65535 bytes,
                // and main reports it as an I/O error.
                d.writeUTF(m.get(id));
            }
            d.flush();
            blocks.add(b.toByteArray());
        }
        // The count checks come before any header byte is written, so the byte and short fields
        // that hold the counts never receive larger values.
        if (languages.size() > 255) {
            throw new SourceError(languagesWhere, "more than 255 languages");
        }
        if (textCount > 32767) {
            throw new SourceError("texts", "more than 32767 texts");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(1);                  // version
        d.writeByte(10);                  // marker checked by loadLanguage
        d.writeByte(languages.size());
        d.writeShort(textCount);
        int offset = 0;
        for (int i = 0; i < languages.size(); i++) {
            // Only each block's start offset must fit in 16 bits; the last block may extend past
            // 65535.
            if (offset > 0xffff) {
                throw new SourceError(languagesWhere, "language " + languages.get(i) + " starts past 65535 bytes");
            }
            d.writeByte(languages.get(i).charAt(0));   // two bytes the reader skips: the code
            d.writeByte(languages.get(i).charAt(1));
            d.writeShort(offset);
            offset += blocks.get(i).length;
        }
        for (byte[] block : blocks) {
            d.write(block);
        }
        d.flush();
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- menus (type 7)

    /**
     * Compiles menus.txt. Lines ('#' starts a comment):
     *   softkey ROW text=T icon=I action=A
     *   fontsize INDEX sprite=S
     *   fontmap INDEX size=I frame=F
     *   menu ID NAME title=T type=Y icon=I left=L right=R
     *     item text=T icon=I action=A arg=N cond=C      (indented, belongs to the menu above)
     * Soft key rows missing between 0 and the highest row become inert rows (text 0, no icon,
     * action 3, which handleAction ignores). Font sizes, font map entries and menus must be
     * numbered without gaps.
     */
    static final class MenuCompiler {
        /**
         * One parsed item. Its five fields are written as single bytes, so negative values keep
         * only their low 8 bits, with -1 becoming 0xFF.
         */
        static final class Item {
            int text, icon, action, arg, cond;
        }

        /**
         * where is kept for cross-check messages. name appears only in messages and is not
         * written.
         */
        static final class Menu {
            String where, name;
            int title, type, icon, left, right;
            List<Item> items = new ArrayList<>();
        }

        /**
         * Parses the file into four tables sorted by number, checks the numbering and cross
         * references, then writes the block. Output: the soft key row count, then 4 bytes per row
         * (text high, text low, icon, action); the font size count and one sprite byte each; the
         * font map count and two bytes (size, frame) each; the menu count and five header bytes
         * per menu (title, type, icon, left, right); then, for each menu, its item count and six
         * bytes per item.
         */
        static byte[] compile(Path file) throws IOException {
            if (!Files.isRegularFile(file)) {
                throw new SourceError(file.toString(), "menu file missing");
            }
            TreeMap<Integer, int[]> softkeys = new TreeMap<>();
            TreeMap<Integer, Integer> fontSizes = new TreeMap<>();
            TreeMap<Integer, int[]> fontMap = new TreeMap<>();
            TreeMap<Integer, Menu> menus = new TreeMap<>();
            // Keyed by 'keyword index', so 'menu 3' and 'softkey 3' are distinct while a second
            // 'menu 3' is a duplicate.
            Map<String, String> whereOf = new HashMap<>();
            // The menu that receives indented item lines. Every top-level line other than menu
            // clears it.
            Menu current = null;
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            String fname = file.getFileName().toString();
            for (int n = 0; n < lines.size(); n++) {
                String where = fname + ":" + (n + 1);
                String raw = stripComment(lines.get(n));
                if (raw.trim().isEmpty()) {
                    continue;
                }
                String[] tok = raw.trim().split("\\s+");
                boolean indented = Character.isWhitespace(raw.charAt(0));
                if (indented) {
                    if (!tok[0].equals("item")) {
                        throw new SourceError(where, "indented lines must be 'item ...'");
                    }
                    if (current == null) {
                        throw new SourceError(where, "item without a menu above it");
                    }
                    // keys treats every listed name as required, so each item must give all five
                    // keys.
                    Map<String, Integer> kv = keys(tok, 1, where, "text", "icon", "action", "arg", "cond");
                    Item it = new Item();
                    // An item text of -1 passes here but is rejected in the cross checks. cond
                    // spans the full signed byte range.
                    it.text = range(kv, "text", -1, 255, where);
                    it.icon = range(kv, "icon", -1, 127, where);
                    it.action = range(kv, "action", 0, 255, where);
                    it.arg = range(kv, "arg", -1, 255, where);
                    it.cond = range(kv, "cond", -128, 127, where);
                    current.items.add(it);
                    // The limit is checked after adding, so the 25th item is reported at its own
                    // line.
                    if (current.items.size() > 24) {
                        throw new SourceError(where, "menu " + current.name + " has more than 24 items");
                    }
                    continue;
                }
                if (tok.length < 2) {
                    throw new SourceError(where, "line needs '<keyword> <number> ...'");
                }
                // Every top-level line, menu included, takes its number from the second token.
                int index = parseInt(tok[1], where, "index");
                String key = tok[0] + " " + index;
                if (whereOf.containsKey(key)) {
                    throw new SourceError(where, "duplicate " + key + " (first at " + whereOf.get(key) + ")");
                }
                whereOf.put(key, where);
                switch (tok[0]) {
                    case "softkey": {
                        // Clearing current ends the menu above, so a later indented item is
                        // reported as having no menu.
                        current = null;
                        if (index < 0 || index > 127) {
                            throw new SourceError(where, "softkey row out of range 0..127");
                        }
                        Map<String, Integer> kv = keys(tok, 2, where, "text", "icon", "action");
                        // A soft key text may go up to 65535 because it is written as two bytes,
                        // unlike menu and item texts.
                        softkeys.put(index, new int[] {
                                range(kv, "text", 0, 65535, where), range(kv, "icon", -1, 127, where),
                                range(kv, "action", 0, 255, where) });
                        break;
                    }
                    case "fontsize": {
                        current = null;
                        Map<String, Integer> kv = keys(tok, 2, where, "sprite");
                        fontSizes.put(index, range(kv, "sprite", 0, 127, where));
                        break;
                    }
                    case "fontmap": {
                        current = null;
                        Map<String, Integer> kv = keys(tok, 2, where, "size", "frame");
                        fontMap.put(index, new int[] { range(kv, "size", 0, 127, where), range(kv, "frame", 0, 127, where) });
                        break;
                    }
                    case "menu": {
                        // The name is the third token and must not look like key=value, so 'menu 0
                        // title=1 ...' is refused rather than taking title=1 as the name.
                        if (tok.length < 3 || tok[2].contains("=")) {
                            throw new SourceError(where, "menu needs 'menu ID NAME key=value...'");
                        }
                        // With numbering from 0 and no gaps, this caps the menu count at 127.
                        if (index < 0 || index > 126) {
                            throw new SourceError(where, "menu id out of range 0..126");
                        }
                        Map<String, Integer> kv = keys(tok, 3, where, "title", "type", "icon", "left", "right");
                        Menu m = new Menu();
                        m.where = where;
                        m.name = tok[2];
                        m.title = range(kv, "title", -1, 255, where);
                        m.type = range(kv, "type", 0, 6, where);
                        m.icon = range(kv, "icon", -1, 127, where);
                        m.left = range(kv, "left", -1, 127, where);
                        m.right = range(kv, "right", -1, 127, where);
                        menus.put(index, m);
                        current = m;
                        break;
                    }
                    default:
                        throw new SourceError(where, "unknown keyword '" + tok[0] + "'");
                }
            }

            // A gap is reported by its first missing number; for example, fontsize 0, 1 and 3
            // reports 'fontsize 2 missing'. Soft key rows are exempt, because their gaps are
            // filled when written.
            contiguous(fontSizes, fname, "fontsize");
            contiguous(fontMap, fname, "fontmap");
            contiguous(menus, fname, "menu");
            if (menus.isEmpty()) {
                throw new SourceError(fname, "no menus");
            }
            // Rows run from 0 to the highest defined row. For example, rows 0 and 2 give 3 rows,
            // with row 1 written as text 0, icon -1, action 3.
            int softkeyCount = softkeys.isEmpty() ? 0 : softkeys.lastKey() + 1;

            // cross checks: references inside the block and to the texts
            for (Map.Entry<Integer, int[]> fm : fontMap.entrySet()) {
                // A font map entry's size is an index into the font size table.
                if (fm.getValue()[0] >= fontSizes.size()) {
                    throw new SourceError(fname, "fontmap " + fm.getKey() + " uses size " + fm.getValue()[0]
                            + " but there are " + fontSizes.size() + " fontsize entries");
                }
            }
            for (Map.Entry<Integer, int[]> sk : softkeys.entrySet()) {
                checkText(sk.getValue()[0], fname + " softkey " + sk.getKey());
            }
            for (Map.Entry<Integer, Menu> me : menus.entrySet()) {
                Menu m = me.getValue();
                String w = m.where + " (menu " + me.getKey() + " " + m.name + ")";
                if (m.items.isEmpty()) {
                    throw new SourceError(w, "a menu needs at least one item (layoutMenu reads item 0)");
                }
                if (m.title >= 0) {
                    checkText(m.title, w + " title");
                }
                // A reference of -1 means none and passes both checks. A filled gap row is written
                // to the output but still counts as undefined here, so menus can only point at
                // rows given in the file.
                if (m.left >= softkeyCount || m.right >= softkeyCount) {
                    throw new SourceError(w, "soft key row beyond the " + softkeyCount + " defined rows");
                }
                if ((m.left >= 0 && !softkeys.containsKey(m.left)) || (m.right >= 0 && !softkeys.containsKey(m.right))) {
                    throw new SourceError(w, "uses an undefined soft key row");
                }
                for (int i = 0; i < m.items.size(); i++) {
                    Item it = m.items.get(i);
                    if (it.text < 0) {
                        throw new SourceError(w, "item " + i + ": every item needs a text (layoutItemWidths measures it)");
                    }
                    checkText(it.text, w + " item " + i);
                    // Icon -1 passes; any other icon must index an existing font map entry.
                    if (it.icon >= fontMap.size()) {
                        throw new SourceError(w, "item " + i + ": icon " + it.icon + " beyond the fontmap");
                    }
                }
            }

            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(softkeyCount);
            for (int r = 0; r < softkeyCount; r++) {
                // This array is the filler for rows absent from the file.
                int[] row = softkeys.getOrDefault(r, new int[] { 0, -1, 3 });
                // The text goes out as a big-endian 16-bit value in two bytes; icon -1 becomes
                // 0xFF.
                d.writeByte(row[0] >> 8);
                d.writeByte(row[0]);
                d.writeByte(row[1]);
                d.writeByte(row[2]);
            }
            d.writeByte(fontSizes.size());
            for (int v : fontSizes.values()) {
                d.writeByte(v);
            }
            d.writeByte(fontMap.size());
            for (int[] v : fontMap.values()) {
                d.writeByte(v[0]);
                d.writeByte(v[1]);
            }
            d.writeByte(menus.size());
            for (Menu m : menus.values()) {
                // All menu headers come first, then the item lists in the same order, so a reader
                // finds menu k's items by walking the lists before it.
                d.writeByte(m.title);
                d.writeByte(m.type);
                d.writeByte(m.icon);
                d.writeByte(m.left);
                d.writeByte(m.right);
            }
            for (Menu m : menus.values()) {
                d.writeByte(m.items.size());
                for (Item it : m.items) {
                    d.writeByte(it.text);
                    d.writeByte(it.icon);
                    d.writeByte(it.action);
                    d.writeByte(it.arg);
                    d.writeByte(1);   // visible: recomputed by Navigator.enterMenu
                    d.writeByte(it.cond);
                }
            }
            d.flush();
            return b.toByteArray();
        }

        /**
         * Depends on textCount, which run sets by checking texts before building any entry.
         * Callers pass only ids that are not negative.
         */
        static void checkText(int id, String where) {
            if (id >= textCount) {
                throw new SourceError(where, "text id " + id + " not in the text files (0.." + (textCount - 1) + ")");
            }
        }

        /**
         * Keys arrive in ascending order from the TreeMap, so comparing each with a running
         * counter finds the first gap. An empty map passes.
         */
        static void contiguous(TreeMap<Integer, ?> map, String fname, String what) {
            int expect = 0;
            for (int k : map.keySet()) {
                if (k != expect) {
                    throw new SourceError(fname, what + " " + expect + " missing (numbering must have no gaps)");
                }
                expect++;
            }
        }

        /**
         * Parses the tokens from index from onward as key=value pairs, with values read by
         * parseInt. The listed names are both the only keys allowed and all required, so 'text=3
         * icon=-1' for a softkey fails with 'missing action='. A token with no '=', a token
         * starting with '=', or an empty value is refused.
         */
        static Map<String, Integer> keys(String[] tok, int from, String where, String... required) {
            Map<String, Integer> kv = new HashMap<>();
            List<String> allowed = java.util.Arrays.asList(required);
            for (int i = from; i < tok.length; i++) {
                int eq = tok[i].indexOf('=');
                if (eq <= 0) {
                    throw new SourceError(where, "expected key=value, got '" + tok[i] + "'");
                }
                String k = tok[i].substring(0, eq);
                if (!allowed.contains(k)) {
                    throw new SourceError(where, "unknown key '" + k + "' (allowed: " + allowed + ")");
                }
                // put returns the earlier value when a key is repeated.
                if (kv.put(k, parseInt(tok[i].substring(eq + 1), where, k)) != null) {
                    throw new SourceError(where, "key '" + k + "' given twice");
                }
            }
            for (String k : required) {
                if (!kv.containsKey(k)) {
                    throw new SourceError(where, "missing " + k + "=");
                }
            }
            return kv;
        }

        /**
         * get always finds the key, because keys has already required every key that callers ask
         * for.
         */
        static int range(Map<String, Integer> kv, String k, int min, int max, String where) {
            int v = kv.get(k);
            if (v < min || v > max) {
                throw new SourceError(where, k + "=" + v + " out of range " + min + ".." + max);
            }
            return v;
        }
    }
}
