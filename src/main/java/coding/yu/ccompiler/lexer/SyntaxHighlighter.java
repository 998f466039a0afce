/*
 * Reads C source fully into memory once per reader, then returns only the spans worth colouring.
 * setReader must come first: it clears the cached text and resets the scan offset. Each nextToken
 * resumes at pos, skips uncoloured characters, and returns null at the end. getStart and getLength
 * describe the last token returned, through the start and length fields that token sets.
 */
package coding.yu.ccompiler.lexer;

import coding.yu.ccompiler.CKeywords;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * C lexer for the editor's colours. It returns only the tokens that are coloured: keywords of the
 * CKeywords groups, string and character literals, and comments. A token's start is its offset in
 * the text, so Token.getPosition() is its end offset.
 */
public class SyntaxHighlighter extends Tokenizer {

    /**
     * Groups are filled in order, so a word listed in more than one group keeps the later kind:
     * storage over control over type.
     */
    private static final Map<String, TokenType> keywords = new HashMap<>();

    static {
        for (String word : CKeywords.typeKeywords) keywords.put(word, TokenType.KEYWORD);
        for (String word : CKeywords.controlKeywords) keywords.put(word, TokenType.KEYWORD2);
        for (String word : CKeywords.storageKeywords) keywords.put(word, TokenType.TYPE);
    }

    private Reader reader;
    private String text;
    private int pos, start, length;

    public void highlight(String code, List<Token> tokens) {
        tokenize(code, tokens);
    }

    @Override
    public void setReader(Reader reader) {
        this.reader = reader;
        text = null;
        pos = 0;
    }

    @Override
    public Token nextToken() throws IOException {
        // The reader is drained only on the first call after setReader; later calls reuse text and
        // pos.
        if (text == null) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            for (int len = reader.read(buffer); len != -1; len = reader.read(buffer)) {
                builder.append(buffer, 0, len);
            }
            text = builder.toString();
        }
        while (pos < text.length()) {
            start = pos;
            char c = text.charAt(pos);
            if (text.startsWith("//", pos)) {
                // A line comment stops before its newline. A block comment with no close runs to
                // the end of the text.
                int end = text.indexOf('\n', pos);
                return token(TokenType.COMMENT, end == -1 ? text.length() : end);
            } else if (text.startsWith("/*", pos)) {
                int end = text.indexOf("*/", pos + 2);
                return token(TokenType.COMMENT, end == -1 ? text.length() : end + 2);
            } else if (c == '"' || c == '\'') {
                int end = pos + 1;
                while (end < text.length() && text.charAt(end) != c && text.charAt(end) != '\n') {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // literal; an unclosed literal stops at the newline.
                    end += text.charAt(end) == '\\' ? 2 : 1;
                }
                if (end < text.length() && text.charAt(end) == c) end++;
                // Skipping two characters past a final backslash can overshoot the text, hence the
                // min.
                return token(TokenType.STRING, Math.min(end, text.length()));
            } else if (c == '#' || isWordChar(c)) {
                int end = pos + 1;
                while (end < text.length() && isWordChar(text.charAt(end))) end++;
                // A word that starts with a digit is never looked up. '#' starts a word, so
                // "#include" is looked up whole. Unknown words give no token; pos just moves past
                // them.
                TokenType kind = Character.isDigit(c) ? null : keywords.get(text.substring(pos, end));
                if (kind != null) return token(kind, end);
                pos = end;
            } else {
                pos++;
            }
        }
        return null;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private Token token(TokenType kind, int end) {
        pos = end;
        // Length is set here, before createToken, so getLength answers for this token.
        length = end - start;
        return createToken(kind);
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getLength() {
        return length;
    }
}
