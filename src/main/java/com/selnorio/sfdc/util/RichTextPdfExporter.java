/*
 * Turns an HTML fragment into a standalone PDF file, using only byte output plus java.awt and
 * ImageIO for pictures. write builds a flat, ordered list of elements: one wrapped text line, a
 * vertical gap, or a JPEG image. parseHtml fills that list from a regex tokenizer that tracks
 * bold, heading level, list numbering and style/script skipping. writePdf numbers the PDF objects
 * and asks layoutPages to walk the list top to bottom. layoutPages moves a y cursor down, opens a
 * new page when text or an image no longer fits, and records which images each page draws. Every
 * object and its byte offset for the cross-reference table is built in one in-memory buffer before
 * the file is written.
 */
package com.selnorio.sfdc.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Converts a RichText HTML string to a PDF using only
 * {@code java.*} APIs — no third-party library required.
 * <ul>
 *   <li>Text flows continuously across A4 pages; images break to a new page if
 *       they don't fit in the remainder of the current page.</li>
 *   <li>Images are JPEG-encoded via {@link ImageIO} and embedded directly as
 *       PDF XObjects with the DCTDecode filter.</li>
 *   <li>Font encoding is WinAnsiEncoding; characters above U+00FF, but the bullet,
 *       are replaced with '?'.</li>
 * </ul>
 */
public final class RichTextPdfExporter {

    /**
     * Used only to report images whose re-encoding throws during parsing.
     */
    private static final Logger LOG = Logger.getLogger(RichTextPdfExporter.class.getName());

    // ── Page layout constants (points, A4 portrait) ──────────────────────────
    private static final float PAGE_W      = 595f;
    private static final float PAGE_H      = 842f;
    private static final float MARGIN      = 50f;
    private static final float CONTENT_W   = PAGE_W - 2 * MARGIN;   // 495
    private static final float CONTENT_H   = PAGE_H - 2 * MARGIN;   // 742
    private static final float TOP_Y       = PAGE_H - MARGIN;        // 792

    /**
     * Font sizes in points; WRAP_COLS is scaled by FS_NORMAL divided by these to get a column
     * limit for each size.
     */
    private static final float FS_NORMAL   = 11f;
    private static final float FS_H1       = 18f;
    private static final float FS_H2       = 14f;
    private static final float FS_H3       = 12f;
    /**
     * Used only as the unit for small gaps (0.3 × 16.5 = 4.95 pt); layoutPages advances text by
     * fontSize × 1.5, which gives the same 16.5 for body text.
     */
    private static final float LEADING     = 16.5f;   // ~1.5 × 11
    /**
     * Wrapping counts characters, not glyph widths, and the limit shrinks in proportion for larger
     * fonts.
     */
    private static final int   WRAP_COLS   = 90;       // Helvetica 11pt ≈ 90 chars/line for 495pt

    // ── Public entry point ────────────────────────────────────────────────────

    /**
     * @param html        raw HTML body
     * @param title       optional record title shown as a bold heading at top
     * @param out         destination PDF file
     * @param imageLoader resolves an image URL to raw bytes; may return null
     */
    public static void write(String html,
                             String title,
                             Path out,
                             Function<String, byte[]> imageLoader) throws IOException {
        // Title lines come first, then the parsed body; layout consumes this list strictly in
        // order.
        List<Element> els = new ArrayList<>();

        // Record title heading
        if (title != null && !title.isBlank()) {
            // For the 18 pt title, (int)(90 × 11 / 18) = 55 columns per line.
            for (String ln : wrapText(title, (int) (WRAP_COLS * FS_NORMAL / FS_H1))) {
                els.add(new TextEl(ln, true, FS_H1));
            }
            // 18 × 0.55 = 9.9 pt gap between the title and the body.
            els.add(new BlankEl(FS_H1 * 0.55f));
        }

        els.addAll(parseHtml(html, imageLoader));

        // When neither the title nor the body produced any element, one placeholder line is laid
        // out instead.
        if (els.isEmpty()) {
            els.add(new TextEl("(no content)", false, FS_NORMAL));
        }

        writePdf(els, out);
    }

    // ── HTML parser ───────────────────────────────────────────────────────────

    private static final Pattern TOKEN_PAT =
            Pattern.compile("<([^>]*)>|&([a-zA-Z#][a-zA-Z0-9]*);|([^<&]+|&)", Pattern.DOTALL);
    /**
     * Takes the first src value in single or double quotes, matched against the original tag text
     * so the URL's letter case is kept.
     */
    private static final Pattern IMG_ATTR =
            Pattern.compile("src=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Text and entities accumulate in buf until a block-level tag, an image tag or the end of
     * input flushes it. Flushing before a state change makes the old bold or heading style apply
     * to text already buffered. All state lives in locals, so tags are handled one at a time
     * without a nesting stack.
     */
    private static List<Element> parseHtml(String html, Function<String, byte[]> imageLoader) {
        List<Element> result = new ArrayList<>();
        StringBuilder buf    = new StringBuilder();
        boolean bold         = false;
        int heading          = 0;   // 0=body, 1=h1, 2=h2, 3=h3
        boolean listOrdered  = false;
        // Running number for ordered list items, reset to 0 by each ul or ol opening tag.
        int listItem         = 0;
        boolean inStyle      = false;
        boolean inScript     = false;

        // Each match fills exactly one group: the text between < and >, an entity name without &
        // and ;, or a run of text, where a lone & that starts no entity also counts as text.
        Matcher m = TOKEN_PAT.matcher(html);
        while (m.find()) {
            String rawTag    = m.group(1);
            String entity    = m.group(2);
            String text      = m.group(3);

            if (rawTag != null) {
                String tag = rawTag.toLowerCase().trim();
                // Splits at the first whitespace or slash that is not the first character, so "/p"
                // keeps its slash while "br/" becomes "br" and "img src=..." becomes "img".
                String name = tag.split("(?<=.)[\\s/]", 2)[0];

                // CSS / JS blocks — drain without output
                if (name.equals("style"))   { inStyle  = true;  continue; }
                if (name.equals("/style"))  { inStyle  = false; continue; }
                if (name.equals("script"))  { inScript = true;  continue; }
                if (name.equals("/script")) { inScript = false; continue; }
                // Any other tag inside a style or script block is ignored, and its text and
                // entities are dropped further down.
                if (inStyle || inScript) continue;

                switch (name) {
                    // ── Inline bold ─────────────────────────────────
                    case "strong", "b"   -> { flushText(buf, bold, heading, false, result); bold = true; }
                    case "/strong", "/b" -> { flushText(buf, bold, heading, false, result); bold = false; }

                    // ── Ignored inline tags ──────────────────────────
                    case "em", "i", "/em", "/i",
                         "u", "/u", "s", "/s", "del", "/del",
                         "ins", "/ins", "span", "/span",
                         "a", "/a" -> { /* skip tag markup, keep text content */ }

                    // ── Headings ─────────────────────────────────────
                    case "h1" -> { flushText(buf, bold, heading, false, result); heading = 1; bold = true; }
                    case "h2" -> { flushText(buf, bold, heading, false, result); heading = 2; bold = true; }
                    case "h3", "h4", "h5", "h6" -> { flushText(buf, bold, heading, false, result); heading = 3; bold = true; }
                    case "/h1", "/h2", "/h3", "/h4", "/h5", "/h6" -> {
                        flushText(buf, bold, heading, false, result);
                        heading = 0; bold = false;
                        // 11 × 0.75 = 8.25 pt gap after each heading, skipped if a gap was just
                        // added.
                        addBlankIfNeeded(result, FS_NORMAL * 0.75f);
                    }

                    // ── Paragraphs / divs ────────────────────────────
                    case "p", "/p" -> {
                        flushText(buf, bold, heading, false, result);
                        // Both opening and closing p request a 4.95 pt gap; adjacent requests
                        // merge into one because addBlankIfNeeded skips consecutive gaps.
                        addBlankIfNeeded(result, LEADING * 0.3f);
                    }
                    case "div", "/div" -> flushText(buf, bold, heading, false, result);

                    // ── Line break ───────────────────────────────────
                    case "br" -> flushText(buf, bold, heading, false, result);

                    // ── Lists ────────────────────────────────────────
                    case "ul" -> { listOrdered = false; listItem = 0; }
                    case "ol" -> { listOrdered = true;  listItem = 0; }
                    case "/ul", "/ol" -> {
                        flushText(buf, bold, heading, false, result);
                        addBlankIfNeeded(result, LEADING * 0.3f);
                    }
                    case "li" -> {
                        flushText(buf, bold, heading, false, result);
                        // The marker is buffered text, so it wraps with the item and takes the
                        // current style; the third ol item "3.  Apples" becomes "3. Apples" once
                        // flushText collapses the double space.
                        if (listOrdered) { listItem++; buf.append(listItem).append(".  "); }
                        else             { buf.append("•  "); }
                    }
                    case "/li" -> flushText(buf, bold, heading, false, result);

                    // ── Table ────────────────────────────────────────
                    case "table"  -> addBlankIfNeeded(result, LEADING * 0.3f);
                    case "/table" -> {
                        flushText(buf, bold, heading, false, result);
                        addBlankIfNeeded(result, LEADING * 0.3f);
                    }
                    // Each table row is flushed as its own line or lines.
                    case "tr"  -> flushText(buf, bold, heading, false, result);
                    case "/tr" -> flushText(buf, bold, heading, false, result);
                    // th makes the cell bold, and its closing tag flushes it, so each header cell
                    // becomes its own line.
                    case "th"  -> { bold = true; }
                    case "td"  -> { /* pass through */ }
                    case "/th" -> {
                        flushText(buf, bold, heading, false, result);
                        bold = false;
                        // The separator stays in the buffer, so it begins the next flushed text,
                        // in non-bold.
                        buf.append("  |  ");
                    }
                    // Data cells are not flushed, so a row's cells join into one line that is
                    // flushed at /tr; <tr><td>A</td><td>B</td></tr> gives "A | B |" after spaces
                    // collapse and the trim.
                    case "/td" -> {
                        buf.append("  |  ");
                    }

                    // ── Image ────────────────────────────────────────
                    case "img" -> {
                        flushText(buf, bold, heading, false, result);
                        Matcher im = IMG_ATTR.matcher(rawTag);
                        if (im.find()) {
                            // Undoes the entity escapes allowed inside attribute values before the
                            // URL is handed to the loader.
                            String src = im.group(1)
                                    .replace("&amp;", "&").replace("&lt;", "<")
                                    .replace("&gt;",  ">").replace("&quot;", "\"");
                            // The loader is called synchronously, once per img tag, even for
                            // repeated URLs.
                            byte[] raw = imageLoader.apply(src);
                            // A null result or a payload of 4 bytes or fewer yields a placeholder
                            // line instead of an image.
                            if (raw != null && raw.length > 4) {
                                try {
                                    // Undecodable bytes make toJpeg throw IOException, which turns
                                    // into a placeholder line below.
                                    byte[] jpeg = toJpeg(raw);
                                    int[] wh   = jpegDimensions(jpeg);
                                    // Zero width or height means neither ImageIO nor the SOF scan
                                    // found the dimensions.
                                    if (wh[0] > 0 && wh[1] > 0) {
                                        // Each embedded image gets a 4.95 pt gap above and below.
                                        result.add(new BlankEl(LEADING * 0.3f));
                                        result.add(new ImageEl(jpeg, wh[0], wh[1]));
                                        result.add(new BlankEl(LEADING * 0.3f));
                                    } else {
                                        result.add(new TextEl("[Image (dimensions unknown)]", false, FS_NORMAL));
                                    }
                                } catch (IOException ie) {
                                    LOG.warning("PDF image encode failed: " + ie.getMessage());
                                    result.add(new TextEl("[Image could not be embedded]", false, FS_NORMAL));
                                }
                            } else {
                                result.add(new TextEl("[Image not available]", false, FS_NORMAL));
                            }
                        }
                    }
                    default -> { /* unknown tags: skip markup, text still collected below */ }
                }

            } else if (entity != null) {
                if (!inStyle && !inScript) {
                    buf.append(decodeEntity(entity));
                }

            } else if (text != null && !inStyle && !inScript) {
                // Line breaks and tabs become spaces, so only tags decide where lines break.
                buf.append(text
                        .replace('\n', ' ')
                        .replace('\r', ' ')
                        .replace('\t', ' '));
            }
        }

        // Flushes text after the last tag, using whatever bold and heading state is still open.
        flushText(buf, bold, heading, false, result);
        return result;
    }

    /** Flush accumulated text buffer as wrapped {@link TextEl} lines. */
    private static void flushText(StringBuilder buf,
                                   boolean bold, int heading, boolean monospace,
                                   List<Element> result) {
        // Runs of two or more spaces become one, so "a   b" becomes "a b"; the result is then
        // trimmed.
        String raw = buf.toString()
                .replaceAll("[ \t]{2,}", " ")   // collapse runs of spaces/tabs
                .trim();
        buf.setLength(0);
        // An empty buffer adds nothing, so back-to-back flushes from adjacent tags add no blank
        // lines.
        if (raw.isEmpty()) return;

        // The heading level selects the size, and any heading forces bold.
        float  fs = heading == 1 ? FS_H1 : heading == 2 ? FS_H2 : heading == 3 ? FS_H3 : FS_NORMAL;
        boolean b = bold || heading > 0;
        // An h2 gets (int)(90 × 11 / 14) = 70 columns, an h3 gets 82 and body text 90.
        for (String ln : wrapText(raw, (int) (WRAP_COLS * FS_NORMAL / fs))) {
            result.add(new TextEl(ln, b, fs));
        }
    }

    /** Add a vertical gap unless the last element is already a gap. */
    private static void addBlankIfNeeded(List<Element> result, float pts) {
        // No gap is added at the very start or directly after another gap, so consecutive block
        // tags produce a single gap of the first requested size.
        if (!result.isEmpty() && !(result.get(result.size() - 1) instanceof BlankEl)) {
            result.add(new BlankEl(pts));
        }
    }

    /** Decode a named or numeric HTML entity to a string. */
    private static String decodeEntity(String name) {
        // Named entities match case-insensitively; names outside this table yield "?".
        return switch (name.toLowerCase()) {
            case "amp"    -> "&";
            case "lt"     -> "<";
            case "gt"     -> ">";
            case "quot"   -> "\"";
            case "apos"   -> "'";
            // nbsp becomes a plain space, so it is collapsed like any other space during a flush.
            case "nbsp"   -> " ";
            case "mdash"  -> "-";
            case "ndash"  -> "-";
            case "lsquo", "rsquo"     -> "'";
            case "ldquo", "rdquo"     -> "\"";
            case "hellip" -> "...";
            // The bullet stays U+2022 here; pdfEsc later maps it to its WinAnsi code.
            case "bull"   -> "•";
            case "copy"   -> "(c)";
            case "reg"    -> "(R)";
            case "trade"  -> "(TM)";
            default -> {
                // A numeric entity becomes one char only up to 0xFF: "#xE9" gives 'é', while
                // "#8226" or malformed digits give "?".
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    try {
                        int cp = Integer.parseInt(name.substring(2), 16);
                        yield cp <= 0xFF ? String.valueOf((char) cp) : "?";
                    } catch (NumberFormatException e) { yield "?"; }
                }
                if (name.startsWith("#")) {
                    try {
                        int cp = Integer.parseInt(name.substring(1));
                        yield cp <= 0xFF ? String.valueOf((char) cp) : "?";
                    } catch (NumberFormatException e) { yield "?"; }
                }
                yield "?";
            }
        };
    }

    /** Greedy word-wrap — returns a single-element list if no wrapping needed. */
    private static List<String> wrapText(String text, int maxCols) {
        // Text within the limit is returned unchanged, doubled spaces included.
        if (text.length() <= maxCols) return List.of(text);
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ", -1);
        StringBuilder cur = new StringBuilder();
        for (String word : words) {
            // A new line starts only when adding a space and the word would pass maxCols, and a
            // longer word is never split. With maxCols 10, "aaaa bbbb cccc" gives "aaaa bbbb" (9
            // chars) and then "cccc", since 9 + 1 + 4 = 14.
            if (!cur.isEmpty() && cur.length() + 1 + word.length() > maxCols) {
                lines.add(cur.toString());
                cur = new StringBuilder(word);
            } else {
                if (!cur.isEmpty()) cur.append(' ');
                cur.append(word);
            }
        }
        if (!cur.isEmpty()) lines.add(cur.toString());
        // Fallback keeps at least one line when the words produced no text.
        return lines.isEmpty() ? List.of(text) : lines;
    }

    // ── Image conversion ──────────────────────────────────────────────────────

    /** Convert any image format ImageIO can read to JPEG bytes; JPEG input is returned unchanged. */
    private static byte[] toJpeg(byte[] bytes) throws IOException {
        // Bytes that start with the JPEG SOI marker FF D8 are passed through without decoding.
        if (bytes.length >= 2 &&
                (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) return bytes;

        // ImageIO.read returns null when no installed reader recognizes the format.
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
        if (src == null) throw new IOException("Cannot decode image bytes");

        // Flatten to RGB (JPEG does not support alpha)
        BufferedImage rgb = new BufferedImage(
                src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Drawing onto a white-backed RGB image replaces any transparency with white, since JPEG
        // has no alpha channel.
        rgb.createGraphics().drawImage(src, 0, 0, Color.WHITE, null);

        var out = new ByteArrayOutputStream(bytes.length);
        if (!ImageIO.write(rgb, "jpeg", out)) throw new IOException("ImageIO cannot write JPEG");
        return out.toByteArray();
    }

    /**
     * Return the pixel dimensions of JPEG bytes.
     * Tries ImageIO, then falls back to raw SOF marker scan.
     * Result is {width, height}; {0, 0} on failure.
     */
    private static int[] jpegDimensions(byte[] d) {
        // A full decode gives the size when ImageIO can read the data; an exception or a null
        // result falls through to the marker scan.
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(d));
            if (img != null) return new int[]{ img.getWidth(), img.getHeight() };
        } catch (Exception ignored) { /* fall through to SOF scan */ }

        // Raw SOF marker scan — handles SOF0 (baseline), SOF1 (extended), SOF2 (progressive)
        int i = 2;   // skip SOI marker
        // Walks segments from offset 2, after SOI. Each segment is FF, a marker byte, then a
        // 2-byte big-endian length that counts itself but not the marker.
        while (i + 4 < d.length) {
            // Stops at the first position that is not a marker start.
            if ((d[i] & 0xFF) != 0xFF) break;
            int mk  = (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF);
            int len = (d[i + 2] & 0xFF) << 8 | (d[i + 3] & 0xFF);
            if ((mk == 0xFFC0 || mk == 0xFFC1 || mk == 0xFFC2) && i + 8 < d.length) {
                // In a SOF segment, byte i+4 holds the sample precision, and the height and then
                // the width follow as big-endian 16-bit values.
                int h = (d[i + 5] & 0xFF) << 8 | (d[i + 6] & 0xFF);
                int w = (d[i + 7] & 0xFF) << 8 | (d[i + 8] & 0xFF);
                if (w > 0 && h > 0) return new int[]{ w, h };
            }
            // A length under 2 could not move past its own length field, so the scan stops instead
            // of looping.
            if (len < 2) break;
            // The next marker lies 2 bytes for the marker plus len bytes further on.
            i += 2 + len;
        }
        return new int[]{ 0, 0 };
    }

    // ── PDF generation ────────────────────────────────────────────────────────

    private static void writePdf(List<Element> els, Path out) throws IOException {
        // Collect unique images in document order
        List<ImageEl>            images  = new ArrayList<>();
        // Keyed by object identity; IDs are 1-based in order of first appearance, so one ImageEl
        // that appears twice gets a single XObject.
        IdentityHashMap<ImageEl, Integer> imgIds = new IdentityHashMap<>();
        for (Element el : els) {
            if (el instanceof ImageEl im && !imgIds.containsKey(im)) {
                images.add(im);
                imgIds.put(im, images.size());   // 1-based ID
            }
        }

        // Layout pages — must track which images each page uses
        List<PageContent> pages = layoutPages(els, imgIds);
        if (pages.isEmpty()) pages.add(new PageContent());

        // Object numbering (write objects in any order; PDF xref handles offsets)
        // obj 1 = Catalog, 2 = Pages, 3 = Font (regular), 4 = Font (bold)
        // obj 5..5+|images|-1 = image XObjects
        // obj 5+|images| .. 5+|images|+|pages|-1 = page dicts
        // obj 5+|images|+|pages| .. last = content streams
        int imgBase  = 5;
        // With 2 images and 3 pages, the images are objects 5–6, the pages 7–9 and the streams
        // 10–12, so lastId is 12.
        int pageBase = imgBase + images.size();
        int streamBase = pageBase + pages.size();
        int lastId   = streamBase + pages.size() - 1;

        var buf  = new ByteArrayOutputStream(65536);
        // Index 0 is unused because object 0 is the free-list head, written literally in the xref.
        var offs = new long[lastId + 1];

        // Header
        pdfWrite(buf, "%PDF-1.4\n");

        // obj 1 — Catalog
        offs[1] = buf.size();
        // The catalog points at the Pages node, object 2.
        pdfWrite(buf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");

        // obj 2 — Pages
        offs[2] = buf.size();
        StringBuilder kids = new StringBuilder("[");
        for (int i = 0; i < pages.size(); i++) {
            if (i > 0) kids.append(' ');
            // Gives references in page order, e.g. "[7 0 R 8 0 R 9 0 R]".
            kids.append(pageBase + i).append(" 0 R");
        }
        kids.append(']');
        pdfWrite(buf, "2 0 obj\n<< /Type /Pages /Kids " + kids
                + " /Count " + pages.size() + " >>\nendobj\n");

        // obj 3 — Helvetica (regular)
        offs[3] = buf.size();
        pdfWrite(buf, "3 0 obj\n<< /Type /Font /Subtype /Type1" +
                " /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");

        // obj 4 — Helvetica-Bold
        offs[4] = buf.size();
        pdfWrite(buf, "4 0 obj\n<< /Type /Font /Subtype /Type1" +
                " /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>\nendobj\n");

        // Image XObjects
        for (int i = 0; i < images.size(); i++) {
            int objNum = imgBase + i;
            // Each offset is the buffer size just before the object header, which is where the
            // xref entry must point.
            offs[objNum] = buf.size();
            writeImgXObject(buf, objNum, images.get(i));
        }

        // Page dicts + content streams
        for (int pi = 0; pi < pages.size(); pi++) {
            PageContent pg     = pages.get(pi);
            int         pgObj  = pageBase + pi;
            int         stmObj = streamBase + pi;

            // XObject resources for this page's used images
            var xobj = new StringBuilder("<<");
            for (int imgId : pg.usedImgIds) {
                // Image ID n maps to object 5 + n − 1, so /Im1 is object 5.
                int imgObjNum = imgBase + imgId - 1;
                xobj.append(" /Im").append(imgId).append(' ').append(imgObjNum).append(" 0 R");
            }
            xobj.append(">>");

            offs[pgObj] = buf.size();
            // Each page exposes regular Helvetica as /F1 and bold as /F2, the names layoutPages
            // writes, and lists only the images that page draws.
            pdfWrite(buf, pgObj + " 0 obj\n<< /Type /Page /Parent 2 0 R" +
                    " /MediaBox [0 0 595 842]" +
                    " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> /XObject " + xobj + " >>" +
                    " /Contents " + stmObj + " 0 R" +
                    " >>\nendobj\n");

            // ISO-8859-1 maps each char up to 0xFF to one byte, so /Length is the exact byte
            // count; pdfEsc has already replaced higher chars.
            byte[] content = pg.stream.toString().getBytes(StandardCharsets.ISO_8859_1);
            offs[stmObj] = buf.size();
            // /Length counts only the content bytes, not the newline before endstream.
            pdfWrite(buf, stmObj + " 0 obj\n<< /Length " + content.length + " >>\nstream\n");
            buf.write(content);
            pdfWrite(buf, "\nendstream\nendobj\n");
        }

        // Cross-reference table
        long xrefOff = buf.size();
        pdfWrite(buf, "xref\n0 " + (lastId + 1) + "\n");
        pdfWrite(buf, "0000000000 65535 f \n");
        for (int i = 1; i <= lastId; i++) {
            // Every entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, 'n', a
            // space and a newline.
            pdfWrite(buf, String.format(Locale.US, "%010d 00000 n \n", offs[i]));
        }
        pdfWrite(buf, "trailer\n<< /Size " + (lastId + 1) + " /Root 1 0 R >>\n");
        // startxref gives the byte offset of the "xref" keyword, captured before the table was
        // written.
        pdfWrite(buf, "startxref\n" + xrefOff + "\n%%EOF\n");

        // The whole file is built in memory and written in one call, replacing any existing file.
        Files.write(out, buf.toByteArray());
    }

    private static void writeImgXObject(ByteArrayOutputStream buf, int objNum,
                                         ImageEl im) throws IOException {
        // Width and Height are the pixel dimensions; the JPEG bytes are embedded unchanged for the
        // viewer to decode through DCTDecode.
        pdfWrite(buf, objNum + " 0 obj\n<< /Type /XObject /Subtype /Image" +
                " /Width " + im.wPx() + " /Height " + im.hPx() +
                " /ColorSpace /DeviceRGB /BitsPerComponent 8" +
                " /Filter /DCTDecode" +
                " /Length " + im.jpegData().length + " >>\nstream\n");
        buf.write(im.jpegData());
        pdfWrite(buf, "\nendstream\nendobj\n");
    }

    // ── Layout engine ─────────────────────────────────────────────────────────

    private static List<PageContent> layoutPages(List<Element> els,
                                                   IdentityHashMap<ImageEl, Integer> imgIds) {
        var pages  = new ArrayList<PageContent>();
        PageContent cur = newPage(pages);
        // PDF y grows upward, so the cursor starts at 792 and moves down; all content is placed at
        // x = 50.
        float curY = TOP_Y;   // decreases as content is added

        for (Element el : els) {
            if (el instanceof BlankEl b) {
                // Gaps only move the cursor, and they can push it below the margin; the next text
                // or image check then opens a page.
                curY -= b.pts();

            } else if (el instanceof TextEl t) {
                // The line advance is 1.5 × font size: 16.5 pt for body text, 27 pt for H1.
                float h = t.fontSize() * 1.5f;
                // Breaks only when the baseline would fall below the margin plus the font size,
                // e.g. curY under 61 for 11 pt text.
                if (curY < MARGIN + t.fontSize()) {
                    cur  = newPage(pages);
                    curY = TOP_Y;
                }
                String font = t.bold() ? "F2" : "F1";
                // Tm sets the text matrix so the baseline starts at (50, curY).
                cur.stream.append("BT /").append(font).append(' ')
                        .append(fmtF(t.fontSize())).append(" Tf 1 0 0 1 ")
                        .append(fmtF(MARGIN)).append(' ').append(fmtF(curY))
                        .append(" Tm (").append(pdfEsc(t.text())).append(") Tj ET\n");
                curY -= h;

            } else if (el instanceof ImageEl im) {
                // Scale to fit content width; cap at 55% of the content height if image is tall
                float scale  = Math.min(1f, CONTENT_W / Math.max(1f, im.wPx()));
                // Images wider than 495 px are scaled to the content width, and narrower ones are
                // drawn at one point per pixel; 1000×800 px gives scale 0.495 and 495×396 pt.
                float dispW  = im.wPx() * scale;
                float dispH  = im.hPx() * scale;
                // Tall images are capped at 742 × 0.55 = 408.1 pt high, which can shrink the width
                // too; 400×1200 px gives fit ≈ 0.3401 and about 136×408 pt.
                if (dispH > CONTENT_H * 0.55f) {
                    float fit = (CONTENT_H * 0.55f) / im.hPx();
                    dispW    = im.wPx() * fit;
                    dispH    = im.hPx() * fit;
                }
                // Break to new page if we can't fit this image
                if (curY - dispH < MARGIN) {
                    // If the image's bottom would cross the margin, it moves to the top of a new
                    // page.
                    cur  = newPage(pages);
                    curY = TOP_Y;
                }
                // The cm origin is the image's lower-left corner, so the cursor drops by the image
                // height first.
                curY -= dispH;
                int imgId = imgIds.get(im);
                cur.usedImgIds.add(imgId);
                // cm stretches the unit image square to dispW × dispH at that corner, and q/Q keep
                // the transform from affecting later content.
                cur.stream.append("q ").append(fmtF(dispW)).append(" 0 0 ").append(fmtF(dispH))
                        .append(' ').append(fmtF(MARGIN)).append(' ').append(fmtF(curY))
                        .append(" cm /Im").append(imgId).append(" Do Q\n");
            }
        }
        return pages;
    }

    private static PageContent newPage(List<PageContent> list) {
        var p = new PageContent();
        list.add(p);
        return p;
    }

    private static String fmtF(float v) {
        // Whole numbers are written without decimals (50 gives "50"), others with two decimals and
        // a dot (4.95 gives "4.95").
        if (v == (int) v) return String.valueOf((int) v);
        return String.format(Locale.US, "%.2f", v);
    }

    // ── PDF utilities ─────────────────────────────────────────────────────────

    /**
     * Escape a string for use as a PDF literal string in Tj.
     * Replaces characters above U+00FF, but the bullet, with '?'.
     */
    private static String pdfEsc(String s) {
        if (s == null || s.isEmpty()) return "";
        var sb = new StringBuilder(s.length() + 4);
        for (char c : s.toCharArray()) {
            if (c == '\u2022') { sb.append('\u0095'); continue; }   // the bullet's WinAnsiEncoding code
            // Runs after the bullet check so U+2022 survives; any other char above 0xFF becomes
            // '?'.
            if (c > 0xFF) { sb.append('?'); continue; }
            // Backslash and parentheses are escaped because they escape or delimit PDF literal
            // strings.
            if (c == '\\') { sb.append("\\\\"); continue; }
            if (c == '(')  { sb.append("\\(");  continue; }
            if (c == ')')  { sb.append("\\)");  continue; }
            if (c == '\r' || c == '\n') continue;  // line breaks are dropped
            sb.append(c);
        }
        return sb.toString();
    }

    private static void pdfWrite(OutputStream os, String s) throws IOException {
        // ISO-8859-1 keeps one byte per char, so the buf.size() offsets match the characters
        // written.
        os.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    // ── Data types ────────────────────────────────────────────────────────────

    sealed interface Element permits TextEl, ImageEl, BlankEl {}

    /**
     * One already wrapped line; layout never wraps it again.
     */
    record TextEl(String text, boolean bold, float fontSize) implements Element {}

    /**
     * The pixel dimensions feed both the XObject header and the base for display scaling.
     */
    record ImageEl(byte[] jpegData, int wPx, int hPx) implements Element {}

    /**
     * A vertical gap in points, subtracted from the layout cursor.
     */
    record BlankEl(float pts) implements Element {}

    /** Accumulates a single page: content stream + which image XObjects it uses. */
    static class PageContent {
        /**
         * Raw content-stream operators for this page, turned into bytes only when written.
         */
        final StringBuilder      stream     = new StringBuilder();
        /**
         * Insertion-ordered set, so an image drawn twice on a page appears once in its resources.
         */
        final LinkedHashSet<Integer> usedImgIds = new LinkedHashSet<>();
    }

    /**
     * Only static methods are used, so instances are blocked.
     */
    private RichTextPdfExporter() {}
}
