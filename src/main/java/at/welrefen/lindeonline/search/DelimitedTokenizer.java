package at.welrefen.lindeonline.search;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import at.welrefen.lindeonline.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tokenizer, der einen Text an Zeichen trennt, die weder Buchstaben noch
 * Ziffern sind.
 *
 * Im Gegensatz zu
 * {@link android.widget.MultiAutoCompleteTextView.CommaTokenizer} gelten
 * die Zeichen der {@link AppConfig.SearchSource} sowie zusätzlich übergebene
 * Zeichen (z.B. der *) nicht als Trennzeichen und bleiben Teil des Tokens.
 * D.h. aus der Eingabe "Begr*Arb" wird ein einziger Token "Begr*Arb".
 */
public class DelimitedTokenizer implements MultiAutoCompleteTextView.Tokenizer, Iterable<String> {

  private final static String TAG = DelimitedTokenizer.class.getSimpleName();

  public Iterator<String> tokenIterator;

  public static char[] defaultDelimiters = {
      '*'
  };
  private CharPredicate checker;

  /**
   * Erstellt einen neuen Tokenizer, welcher die Zeichen anhand der
   * Einstellungen der hier mitgegebenen {@link AppConfig.SearchSource} Instanz
   * bewertet.
   */
  public DelimitedTokenizer(AppConfig.SearchSource settings) {
    this(settings, new char[0]);
  }

  /**
   * Erstellt einen neuen Tokenizer, welcher die Zeichen anhand der
   * Einstellungen der hier mitgegebenen {@link AppConfig.SearchSource} Instanz
   * bewertet.
   *
   * @param delimiters
   *          zusätzliche Zeichen, die nicht als Trennzeichen gelten
   */
  public DelimitedTokenizer(AppConfig.SearchSource settings, char[] delimiters) {
    this(new DelimiterChecker(settings, delimiters));
  }

  private DelimitedTokenizer(CharPredicate checker) {
    this.checker = checker;
  }

  /**
   * Durchsucht {@link text} nach dem nächsten möglichen Trennzeichen und
   * überprüft dabei, ob in dem Intervall von {@link start} bis
   * {@link maxIndex} ein Delimiter als Zeichen vorkommt. Wenn kein Zeichen
   * gefunden wurde, welches ein Trennzeichen ist, dann wird maxIndex
   * zurückgeliefert, ansonsten der Index des ersten Zeichens, welches im
   * {@link text} Parameter übereinstimmt.
   *
   * @param start
   *          Start-Index ab dem überprüft wird
   * @param maxIndex
   *          maximale Länge, nach welcher die Überprüfung beendet wird
   */
  public final int indexOfDelimiter(CharSequence text, int start, int maxIndex) {
    // If start is at or past maxIndex, maxIndex is returned without reading text.
    for (int i = start; i < maxIndex; i++) {
      if (checker.isDelimiter(text.charAt(i))) {
        return i;
      }
    }
    return maxIndex;
  }

  /**
   * Zerlegt den Text in alle enthaltenen Tokens.
   */
  public final List<String> tokenize(CharSequence text) {
    List<String> tokens = new ArrayList<>();
    int position = 0;
    while (true) {
      // Scanning starts one past position, so the delimiter that ended the previous token is not
      // found again. For "ab cd" the ends are 2 and then 5, giving "ab" and "cd". The next call
      // returns 5 itself, which stops the loop. Empty text returns an empty list at once.
      int end = findTokenEnd(text, position + 1);
      if (end <= position) {
        return tokens;
      }
      int start = findTokenStart(text, end);
      // Two delimiters in a row give start == end, and that empty token is skipped.
      if (start != end) {
        tokens.add(text.subSequence(start, end).toString());
      }
      position = end;
    }
  }

  public interface CharPredicate {
    boolean isDelimiter(char c);
  }

  /**
   * Wrapper mit dem die Zeichen daraufhin überprüft werden, ob diese Zeichen ein
   * Delimiter sind. Der Wrapper überprüft, ob das Zeichen einer Ziffer oder
   * einem Buchstaben entspricht.
   *
   */
  private final static class DelimiterChecker implements CharPredicate {
    private char[] delimiters = {};
    private AppConfig.SearchSource settings;

    public DelimiterChecker(AppConfig.SearchSource settings, char[] delimiters) {
      this.settings = settings;
      this.delimiters = delimiters;
    }

    @Override
    public final boolean isDelimiter(char c) {
      // Without settings nothing counts as a delimiter, so the whole text becomes one token.
      // Letters and digits are never delimiters.
      if (this.settings == null || Character.isLetterOrDigit(c)) {
        return false;
      }

      for (char s : this.settings.tokenChars) {
        if (c == s) {
          return false;
        }
      }

      for (char d : this.delimiters) {
        if (c == d) {
          return false;
        }
      }

      return true;
    }
  }

  public final class TokenIterator implements Iterator {
    private int tokenStart = 0;
    private int position = 0;
    private int nextEnd = 0;
    private int limit = 0;
    private CharSequence text;

    public TokenIterator(CharSequence text) {
      this.text = text;
      limit = this.text.length();
    }

    @Override
    public final boolean hasNext() {
      return this.position < this.text.length();
    }

    @Override
    public final Object next() {
      String token = null;
      // Moves position to each next delimiter or to limit and skips empty tokens. Returns null
      // when the remaining text holds no token.
      while ((nextEnd = indexOfDelimiter(text, position + 1, limit)) > position) {
        position = nextEnd;
        tokenStart = findTokenStart(text, position);
        if (tokenStart != position) {
          token = text.subSequence(tokenStart, position).toString();
          break;
        }
      }

      return token;
    }

    @Override
    public final void remove() {

    }
  }

  /**
   * Gibt das Ende des Tokens im {@link text} ab der Stelle {@link cursor}
   * zurück, also den Index des nächsten Trennzeichens oder die Länge des
   * Textes.
   */
  @Override
  public int findTokenEnd(CharSequence text, int cursor) {
    return indexOfDelimiter(text, cursor, text.length());
  }

  @Override
  public int findTokenStart(CharSequence text, int cursor) {
    // If the character before cursor is a delimiter, cursor itself is returned, which means an
    // empty token.
    int i = cursor;

    // Einen Index nach links bewegen, bis ein Trennzeichen gefunden wurde.
    while (i > 0 && !checker.isDelimiter(text.charAt(i - 1))) {
      i--;
    }

    // Wenn der Token aufsteigende Trennzeichen beinhaltet, den Index nach
    // rechts bewegen, bis das letzte Trennzeichen erreicht worden ist.
    while (i < cursor && checker.isDelimiter(text.charAt(i))) {
      i++;
    }
    return i;
  }

  @Override
  public Iterator<String> iterator() {
    return this.tokenIterator;
  }

  @Override
  public CharSequence terminateToken(CharSequence text) {
    // Nur wenn der Text leer ist oder nur aus Leerzeichen besteht,
    // ein Leerzeichen anhängen.
    int i = text.length();

    while (i > 0 && text.charAt(i - 1) == ' ') {
      i--;
    }

    if (i <= 0) {
      if (text instanceof Spanned) {
        SpannableString sp = new SpannableString(text + " ");
        // Spans of every type are copied to the same offsets, so the formatting of the input
        // survives the appended space.
        TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
            Object.class, sp, 0);
        return sp;
      } else {
        return text + " ";
      }
    } else {
      return text;
    }
  }
}
