/*
 * Immutable lexer token holding a kind, the start offset and length of its text, and an optional
 * flags byte. Equality and hashing depend on position. compareTo orders tokens by start, then
 * length, then kind, so a sorted list follows source order.
 */
package coding.yu.ccompiler.lexer;

import java.io.Serializable;

public class Token implements Serializable, Comparable {
    final public TokenType kind;
    final public int start;
    final public int length;
    final public byte flags;
    /**
     * Always 0: the field is final and set here, so neither constructor can change it.
     */
    final public short style = 0;

    public Token(TokenType kind, int start, int length) {
        this.kind = kind;
        this.start = start;
        this.length = length;
        // Tokens built without flags report 0, which also keeps toString in its short form.
        this.flags = 0;
    }

    public Token(TokenType kind, int start, int length, byte flags){
        this.kind=kind;
        this.start=start;
        this.length=length;
        this.flags=flags;
    }

    /**
     * Equality uses start, length and kind. Flags and style are ignored.
     */
    @Override
    public boolean equals(Object other) {
        if(other instanceof Token){
            Token oToken=(Token)other;
            return start==oToken.start && length==oToken.length && kind.equals(oToken.kind);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing on start alone stays consistent with equals.
        return start;
    }

    @Override
    public String toString() {
        // Flags are printed only when non-zero; start 3, length 5 and flags 2 append " (2)" after
        // "(3, 5)".
        if (flags == 0) {
            return String.format("%s (%d, %d)", kind, start, length);
        } else {
            return String.format("%s (%d, %d) (%d)", kind, start, length, flags);
        }
    }

    @Override
    public int compareTo(Object o) {
        Token t=(Token) o;
        // Differences serve as comparison results. For start 5 length 3 against start 5 length 2,
        // the starts tie and 3-2 is positive, so the shorter token sorts first.
        if(start!=t.start) return start-t.start;
        if(length!=t.length) return length-t.length;
        return kind.compareTo(t.kind);
    }

    public int getPosition(){
        // Exclusive end offset: a token at 10 with length 4 ends at 14, where the next token can
        // begin.
        return start+length;
    }
}
