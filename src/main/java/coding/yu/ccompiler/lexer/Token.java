package coding.yu.ccompiler.lexer;

import java.io.Serializable;

public class Token implements Serializable, Comparable {
    final public TokenType kind;
    final public int line;
    final public int column;
    final public byte flags;
    /**
     * Always 0, since no constructor sets it.
     */
    final public short style = 0;

    public Token(TokenType kind, int line, int column) {
        this.kind = kind;
        this.line = line;
        this.column = column;
        this.flags = 0;
    }

    public Token(TokenType kind, int line, int column, byte flags){
        this.kind=kind;
        this.line=line;
        this.column=column;
        this.flags=flags;
    }

    /**
     * Equality uses line, column and kind. Flags and style are ignored.
     */
    @Override
    public boolean equals(Object other) {
        if(other instanceof Token){
            Token oToken=(Token)other;
            return line==oToken.line && column==oToken.column && kind.equals(oToken.kind);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing on line alone stays consistent with equals.
        return line;
    }

    @Override
    public String toString() {
        if (flags == 0) {
            return String.format("%s (%d, %d)", kind, line, column);
        } else {
            return String.format("%s (%d, %d) (%d)", kind, line, column, flags);
        }
    }

    @Override
    public int compareTo(Object o) {
        Token t=(Token) o;
        if(line!=t.line) return line-t.line;
        if(column!=t.column) return column-t.column;
        return kind.compareTo(t.kind);
    }

    public int getPosition(){
        return line+column;
    }
}
