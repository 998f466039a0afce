package coding.yu.ccompiler.lexer;

/**
 * Kinds of the tokens that the editor colours.
 */
public enum TokenType {
    KEYWORD, // data types
    KEYWORD2, // program control
    TYPE, // preprocessor and storage
    STRING,
    COMMENT
}
