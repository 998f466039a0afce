/*
 * Checks the lexer by printing each token as its kind followed by the text it covers, so one
 * assertEquals checks kinds, bounds and order together.
 */
package coding.yu.ccompiler.lexer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CKeywords reads Android's Environment, so the lexer runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class SyntaxHighlighterTest {

    /**
     * Token.start and getPosition() are used as the start and end offsets into code. With the
     * default offset, a keyword at the very start, such as "int" at 0 to 3, prints as
     * KEYWORD[int].
     */
    private static String tokens(String code) {
        List<Token> tokens = new ArrayList<>();
        new SyntaxHighlighter().highlight(code, tokens);
        StringBuilder builder = new StringBuilder();
        for (Token token : tokens) {
            builder.append(token.kind).append('[').append(code, token.start, token.getPosition()).append("] ");
        }
        return builder.toString().trim();
    }

    @Test
    public void unterminatedStringOrCommentRunsToTheEndOfTheText() {
        // An unclosed string or block comment becomes a single token that runs to the end, and the
        // keyword inside it is not reported on its own. The escaped quote in '\'' does not close
        // the character literal.
        assertEquals("KEYWORD[int] STRING[\"ab if]", tokens("int s = \"ab if"));
        assertEquals("COMMENT[/* x int]", tokens("/* x int"));
        assertEquals("COMMENT[// if]", tokens("// if"));
        assertEquals("STRING['\\''] KEYWORD2[return]", tokens("'\\'' return"));
    }

    @Test
    public void keywordsAtTheEdgesAndOnlyWholeWords() {
        // "int" inside interval, _int and int2 is not matched, and only the last, whole "int"
        // counts. A directive is matched even when "<" follows it with no space.
        assertEquals("KEYWORD2[if] KEYWORD[int]", tokens("if interval format _int int2 x int"));
        assertEquals("TYPE[#include] TYPE[#define] TYPE[static]", tokens("#include<a.h>\n#define N\nstatic"));
    }

    @Test
    public void offsetShiftsTheStartOnly() {
        SyntaxHighlighter highlighter = new SyntaxHighlighter();
        // With offset 10, the keyword found at 2 is reported at 12, while the third argument, 3,
        // stays the same.
        highlighter.offset = 10;
        List<Token> tokens = new ArrayList<>();
        highlighter.highlight("  int", tokens);
        assertEquals(new Token(TokenType.KEYWORD, 12, 3), tokens.get(0));
    }
}
