package coding.yu.ccompiler;

import android.os.Environment;

/**
 * @Description C语言关键字分组及工作目录
 */
public class CKeywords {
        // 类型说明符
        public static final String[] typeKeywords = {
                "int", "short", "long", "bool",
                "float", "double",
                "enum",
                "void", "struct", "union",
                "char",
        };

        // 控制
        public static final String[] controlKeywords = {
                "return", "continue", "break", "goto",
                "if", "else", "switch", "case", "default",
                "for", "do", "while",
        };

        // 预处理指令与存储类型
        public static final String[] storageKeywords = {
                "#include", "#define",
                "static", "extern", "const", "auto",
                "volatile", "register", "typedef",
        };

        // 外部存储上的工作目录
        public static final String workspaceDir = Environment.getExternalStorageDirectory()
                .getPath() + "/CCompiler";
}
