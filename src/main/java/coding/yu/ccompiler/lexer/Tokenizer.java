/*
 * Abstract base for streaming lexers. A subclass reads from the Reader passed to setReader,
 * returns one Token per nextToken call and null at end of input, and reports the current match
 * through getStart and getLength; tokenize runs this loop over a whole string.
 */
package coding.yu.ccompiler.lexer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Tokenizer
{
    /**
     * Added to the start of every created token. Lengths are not shifted.
     */
    protected int offset=0;

    protected Token createToken(TokenType kind){
        // Reads getStart and getLength at call time, so it has to be called while the match is
        // still current, inside nextToken.
        return new Token(kind, getStart()+offset, getLength());
    }

    protected Token createToken(TokenType kind, int style){
        // The style is narrowed to a byte, so values above 127 wrap: 300 becomes 44.
        return new Token(kind, getStart()+offset, getLength(), (byte)style);
    }

    public abstract void setReader(Reader reader);

    public abstract Token nextToken() throws IOException;

    public abstract int getStart();

    public void tokenize(String aCode, List<Token> ret) {
        try {
            setReader(new StringReader(aCode));

            while (true) {
                Token tok = nextToken();
                // A null token signals end of input; without this check the loop would never end.
                if (tok == null) break;
                ret.add(tok);
            }
        } catch (IOException ex) {
            // On an IOException the loop stops; tokens already added to ret stay there and no
            // exception reaches the caller.
            Logger.getLogger(Tokenizer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public abstract int getLength();
}
