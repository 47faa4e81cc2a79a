/*
 * Each entry bundles a language's badge, tint and highlighting data: keywords, type names and
 * which comment markers apply. detect maps a code block's language hint or file name to one entry.
 * Only detect reads the alias sets, and it falls back to Plain.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.ui.graphics.Color

/**
 * The languages the code view knows: file badge, comment style and word lists for
 * CodeHighlighter. Shell output is drawn on a dark surface in either theme.
 */
enum class CodeLanguage(
    val displayName: String,
    val badgeLabel: String,
    val badgeTint: Color,
    private val aliases: Set<String>,
    val keywords: Set<String> = emptySet(),
    val types: Set<String> = emptySet(),
    val slashComments: Boolean = false,
    val hashComments: Boolean = false,
    val usesDarkSurface: Boolean = false,
) {
    Plain("Text", "TXT", Color(0xFF8E8E93), setOf("", "text", "txt", "plain", "log")),
    Markdown("Markdown", "MD", Color(0xFF5C6570), setOf("md", "markdown")),
    Diff("Diff", "DIFF", Color(0xFF34C759), setOf("diff", "patch")),
    /**
     * JSON highlights only its three literal words and has no comment markers, even under the
     * jsonc alias.
     */
    Json("JSON", "{}", Color(0xFFFF9500), setOf("json", "jsonc"), keywords = setOf("true", "false", "null")),
    Kotlin(
        "Kotlin", "KT", Color(0xFF7F52FF), setOf("kotlin", "kt", "kts"),
        keywords = setOf("fun", "val", "var", "class", "object", "interface", "if", "else", "when", "for", "while", "return", "import", "package", "private", "internal", "override", "data", "enum", "null", "true", "false", "is", "in", "this"),
        types = setOf("String", "Int", "Long", "Boolean", "Unit", "List", "Map"), slashComments = true,
    ),
    Java(
        "Java", "JAVA", Color(0xFFE76F00), setOf("java"),
        keywords = setOf("public", "private", "protected", "class", "interface", "static", "final", "void", "new", "return", "if", "else", "for", "while", "import", "package", "null", "true", "false", "this"),
        types = setOf("String", "int", "long", "boolean"), slashComments = true,
    ),
    Swift(
        "Swift", "SWIFT", Color(0xFFF05138), setOf("swift"),
        keywords = setOf("func", "let", "var", "struct", "class", "enum", "if", "else", "guard", "return", "import", "nil", "true", "false", "self"),
        types = setOf("String", "Int", "Bool", "Double"), slashComments = true,
    ),
    /**
     * The JavaScript aliases also land here, so JS files use the TypeScript word lists.
     */
    TypeScript(
        "TypeScript", "TS", Color(0xFF3178C6), setOf("typescript", "ts", "tsx", "javascript", "js", "jsx", "mjs"),
        keywords = setOf("function", "const", "let", "var", "class", "interface", "type", "if", "else", "return", "import", "export", "from", "async", "await", "new", "null", "undefined", "true", "false", "this"),
        types = setOf("string", "number", "boolean", "any", "void"), slashComments = true,
    ),
    Python(
        "Python", "PY", Color(0xFF3776AB), setOf("python", "py"),
        keywords = setOf("def", "class", "if", "elif", "else", "for", "while", "return", "import", "from", "as", "with", "None", "True", "False", "self", "lambda", "in", "not", "and", "or"),
        hashComments = true,
    ),
    /**
     * Shell is the only entry with usesDarkSurface set.
     */
    Shell(
        "Shell", "SH", Color(0xFF4D4D4D), setOf("shell", "sh", "bash", "zsh", "console", "terminal"),
        keywords = setOf("if", "then", "else", "fi", "for", "do", "done", "echo", "export", "cd", "sudo"),
        hashComments = true, usesDarkSurface = true,
    );

    /**
     * The lookup is driven by each entry's private aliases.
     */
    companion object {
        /** The language named by the hint, else by the title's file extension, else Plain. */
        fun detect(hint: String, title: String?): CodeLanguage {
            // Trimmed and lower-cased, so " Kotlin " matches the alias "kotlin".
            val byHint = hint.trim().lowercase()
            // Only the last path segment counts, e.g. "src/app/Main.KT" becomes "Main.KT", then
            // "KT", then "kt". A name with no dot, such as "Makefile", gives "". A dot in a folder
            // name, as in "a.b/c", is ignored.
            val byExtension = title?.trim()?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase().orEmpty()
            // A recognised hint wins over the extension. For example, hint "python" with title
            // "x.kt" gives Python, while an unknown hint such as "rust" falls through to the
            // extension. Entries are tried in declaration order.
            return entries.firstOrNull { byHint.isNotEmpty() && byHint in it.aliases }
                ?: entries.firstOrNull { byExtension.isNotEmpty() && byExtension in it.aliases }
                ?: Plain
        }
    }
}
