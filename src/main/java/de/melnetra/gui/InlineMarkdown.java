package de.melnetra.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * A tiny markdown parser for inline chat styling: **bold**, *italic* / _italic_, ~~strike~~,
 * `code` (rendered in a warm yellow) and [label](url). Linked words render underlined in the link
 * color and are clickable, but only when the link is a web URL (https/http, a single word). Any
 * other link target stays literal text. A code segment's text is opaque: markup inside it
 * doesn't parse.
 */
public final class InlineMarkdown {

  public record Span(String text, boolean bold, boolean italic, boolean strike, boolean code,
      String url) {
    Span withText(String t) {
      return new Span(t, bold, italic, strike, code, url);
    }
  }

  /** A laid-out segment of a wrapped line: styled component, x offset, rendered width. */
  public record Seg(Component text, int x, int width, String url, boolean code) {
  }

  private InlineMarkdown() {
  }

  /**
   * Parses [s] into styled spans. Markup is resolved by a simple state machine; unterminated or
   * non-web brackets degrade to literal text, where a `\` escapes the following punctuation.
   */
  public static List<Span> parse(String s) {
    List<Span> out = new ArrayList<>();
    parse(s, false, false, false, null, out);
    return out;
  }

  private static final String ESCAPABLE = "\\*_~`[]()#>-!+.|";

  private static void parse(String s, boolean bold, boolean italic, boolean strike, String url,
      List<Span> out) {
    StringBuilder buf = new StringBuilder();
    int i = 0;
    int n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      // `\x` for markup punctuation renders the literal character
      if (c == '\\' && i + 1 < n && ESCAPABLE.indexOf(s.charAt(i + 1)) >= 0) {
        buf.append(s.charAt(i + 1));
        i += 2;
        continue;
      }
      if (c == '`') {
        int end = s.indexOf('`', i + 1);
        if (end > i + 1) {
          flush(buf, bold, italic, strike, url, out);
          out.add(new Span(s.substring(i + 1, end), bold, italic, strike, true, url));
          i = end + 1;
          continue;
        }
      }
      if (c == '[' && url == null) {
        int close = s.indexOf("](", i + 1);
        // A missing "](" leaves end at -1 so the guard below fails; a label must be non-empty and
        // the target at least one character.
        int end = close < 0 ? -1 : s.indexOf(')', close + 2);
        if (close > i + 1 && end > close + 2) {
          String target = s.substring(close + 2, end).strip();
          int space = target.indexOf(' ');
          if (space > 0) {
            target = target.substring(0, space); // tolerate a [label](url "title")
          }
          if (isWebUrl(target)) {
            flush(buf, bold, italic, strike, url, out);
            // The label is parsed recursively with url set, so nested bold or italic keeps the
            // link and a second bracket inside it stays literal.
            parse(s.substring(i + 1, close), bold, italic, strike, target, out);
            i = end + 1;
            continue;
          }
        }
      }
      // a bare http(s) link in running text becomes clickable too (not inside a markdown link)
      if (url == null && (s.startsWith("https://", i) || s.startsWith("http://", i))
          && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))) {
        int end = i;
        while (end < n && !Character.isWhitespace(s.charAt(end))) {
          end++;
        }
        while (end > i && ".,;:!?)]'\"".indexOf(s.charAt(end - 1)) >= 0) {
          end--; // sentence punctuation after a URL isn't part of it
        }
        String link = s.substring(i, end);
        if (isWebUrl(link)) {
          flush(buf, bold, italic, strike, url, out);
          out.add(new Span(link, bold, italic, strike, false, link));
          i = end;
          continue;
        }
      }
      if ((c == '*' || c == '_') && i + 1 < n && s.charAt(i + 1) == c) {
        // **bold** / __bold__ toggle on their own; they only *open* when they look like a real
        // marker run — non-space after, with a matching closer somewhere later.
        String marker = s.substring(i, i + 2);
        // A double marker always closes an open bold run, even when no opener matched it, so bold
        // never stays stuck on.
        boolean closes = bold;
        boolean opens = !bold && i + 2 < n && !Character.isWhitespace(s.charAt(i + 2))
            && s.indexOf(marker, i + 3) > 0;
        if (closes || opens) {
          flush(buf, bold, italic, strike, url, out);
          bold = !bold;
          i += 2;
          continue;
        }
      }
      if (c == '~' && s.startsWith("~~", i)) {
        boolean opens = !strike && i + 2 < n && !Character.isWhitespace(s.charAt(i + 2))
            && s.indexOf("~~", i + 3) > 0;
        if (strike || opens) {
          flush(buf, bold, italic, strike, url, out);
          strike = !strike;
          i += 2;
          continue;
        }
      }
      if (c == '*' || c == '_') {
        boolean prevWord = i > 0 && Character.isLetterOrDigit(s.charAt(i - 1));
        boolean nextWord = i + 1 < n && Character.isLetterOrDigit(s.charAt(i + 1));
        // An underscore closes italic only when no letter or digit follows, so snake_case words
        // inside italic text don't end it early.
        boolean closes = italic && (c == '*' || !nextWord);
        boolean opens = !italic && i + 1 < n && !Character.isWhitespace(s.charAt(i + 1))
            && (c == '*' || !prevWord) && hasSingleCloser(s, i + 2, c);
        if (closes || opens) {
          flush(buf, bold, italic, strike, url, out);
          italic = !italic;
          i += 1;
          continue;
        }
      }
      buf.append(c);
      i++;
    }
    flush(buf, bold, italic, strike, url, out);
  }

  /**
   * Whether [c] occurs as a single-char italic closer (not part of a ** run) after [from]; an '_'
   * counts only where the closing rule takes it, with no letter or digit after it.
   */
  private static boolean hasSingleCloser(String s, int from, char c) {
    for (int j = from; j < s.length(); j++) {
      if (s.charAt(j) == c) {
        // Looking at j - 1 is in range because from is always at least i + 2, which is at least 2.
        boolean doubled = (j + 1 < s.length() && s.charAt(j + 1) == c)
            || s.charAt(j - 1) == c;
        if (!doubled && (c == '*' || j + 1 >= s.length() || !Character.isLetterOrDigit(s.charAt(j + 1)))) {
          return true;
        }
      }
    }
    return false;
  }

  private static void flush(StringBuilder buf, boolean bold, boolean italic, boolean strike,
      String url, List<Span> out) {
    // Empty buffers are skipped so no zero-length spans appear between adjacent markers.
    if (buf.isEmpty()) {
      return;
    }
    out.add(new Span(buf.toString(), bold, italic, strike, false, url));
    buf.setLength(0);
  }

  /** A clickable target: a single http(s) word with something after the scheme. */
  public static boolean isWebUrl(String s) {
    return (s.startsWith("https://") || s.startsWith("http://"))
        && s.length() > 8 && s.indexOf(' ') < 0;
  }

  /** The plain text of [s] with all markup stripped — for width math and compact views. */
  public static String plain(String s) {
    StringBuilder b = new StringBuilder();
    for (Span span : parse(s)) {
      b.append(span.text());
    }
    return b.toString();
  }

  private static Component component(String text, Span span, int linkColor) {
    Style style = Style.EMPTY
        .withBold(span.bold()).withItalic(span.italic()).withStrikethrough(span.strike());
    if (span.url() != null) {
      style = style.withColor(linkColor & 0xFFFFFF).withUnderlined(true);
    } else if (span.code()) {
      style = style.withColor(0xE6C07B); // code segments stand out in a warm yellow
    }
    return Component.literal(text).withStyle(style);
  }

  /**
   * Wraps [text] into lines at most [maxWidth] pixels wide, word by word, with measured x
   * offsets, styling-aware. A word is never split except when it alone is wider than a line
   * (then hard-cut); markup never breaks mid-token.
   */
  public static List<List<Seg>> wrap(String text, int maxWidth, int linkColor) {
    // Tokenize into words of styled spans (each space starts the following word).
    List<List<Span>> words = new ArrayList<>();
    List<Span> word = new ArrayList<>();
    for (Span span : parse(text)) {
      String t = span.text();
      int start = 0;
      // Running i up to t.length() inclusive flushes the tail of each span; each space then starts
      // a new word that carries that space as a styled span.
      for (int i = 0; i <= t.length(); i++) {
        if (i >= t.length() || t.charAt(i) == ' ') {
          if (i > start) {
            word.add(span.withText(t.substring(start, i)));
          }
          if (i < t.length()) {
            if (!word.isEmpty()) {
              words.add(word);
            }
            word = new ArrayList<>();
            word.add(span.withText(" "));
          }
          start = i + 1;
        }
      }
    }
    if (!word.isEmpty()) {
      words.add(word);
    }

    List<List<Seg>> lines = new ArrayList<>();
    List<Seg> line = new ArrayList<>();
    int lineW = 0;
    for (List<Span> w : words) {
      // measure the word as it will render (its plain text with its own styles)
      List<Span> pieces = new ArrayList<>(w);
      int width = 0;
      for (Span p : pieces) {
        width += RenderUtil.font().width(component(p.text(), p, linkColor));
      }
      // A word that doesn't fit moves whole to a new line; on an empty line it stays and is
      // hard-cut further down.
      if (lineW + width > maxWidth && !line.isEmpty()) {
        lines.add(line);
        line = new ArrayList<>();
        lineW = 0;
      }
      for (Span p : pieces) {
        if (line.isEmpty() && p.text().isBlank()) {
          continue; // no leading whitespace on a fresh line
        }
        String t = p.text();
        Component c = component(t, p, linkColor);
        int cw = RenderUtil.font().width(c);
        if (cw > maxWidth - lineW && line.isEmpty()) {
          // Bold text takes about one extra pixel per character, so the budget is cut by the
          // character count to leave room for it.
          t = RenderUtil.trim(t, Math.max(0, maxWidth - (p.bold() ? t.length() : 0)));
          c = component(t, p, linkColor);
          cw = RenderUtil.font().width(c);
        }
        line.add(new Seg(c, lineW, cw, p.url(), p.code()));
        lineW += cw;
      }
    }
    // Empty input still returns one empty line, so callers always get at least one line.
    if (!line.isEmpty() || lines.isEmpty()) {
      lines.add(line);
    }
    return lines;
  }
}
