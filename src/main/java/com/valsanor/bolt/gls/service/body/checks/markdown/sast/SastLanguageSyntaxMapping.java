/*
 * Maps file extensions to a language constant that carries a markdown syntax key. A static lookup
 * is built once from every constant's extensions. fromFilePath pulls the extension out of a path,
 * and fromFileExtension resolves that extension to a constant. Both return null when nothing fits.
 * Lookups are case-sensitive, so "JAVA" does not resolve.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.sast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum SastLanguageSyntaxMapping {
    // Each language: the markdown syntax key used for rendering, followed by its file extensions
    ABAP("abap", "abap", "bsp"),
    C("c", "c", "h"),
    CPP("cpp", "pc", "hh", "cpp", "hpp", "cc"),
    C_SHARP("csharp", "cs", "aspx", "ashx"),
    GO("go", "go"),
    GROOVY("groovy", "groovy", "gvy", "gy", "gsh", "gsp"),
    OBJECTIVE_C("objective_c", "m"),
    JAVA("java", "java", "jsp", "jspx"),
    JS("javascript", "js", "xsjs"),
    KOTLIN("kotlin", "kt", "ktm", "kts"),
    PHP("php", "php"),
    PYTHON("python", "py"),
    R("r", "r"),
    RUBY("ruby", "rb"),
    SWIFT("swift", "swift"),
    TS("typescript", "ts", "tsx"),
    VB_NET("vb", "vb");

    private final String glsMarkdownSyntaxKey;
    private final Set<String> fileExtensions;

    /**
     * Collectors.toMap throws if two constants declare the same extension, which would fail class
     * initialisation; the current extensions are all distinct.
     */
    private static final Map<String, SastLanguageSyntaxMapping> fileExtensionToLanguageMapping = Arrays.stream(values())
            .flatMap(language -> language.getFileExtensions().stream()
                    .map(fileExtension -> Map.entry(fileExtension, language)))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    /**
     * The varargs are copied into a set, so a repeated extension within one constant collapses
     * into a single entry.
     */
    SastLanguageSyntaxMapping(String glsMarkdownSyntaxKey, String... fileExtensions) {
        this.glsMarkdownSyntaxKey = glsMarkdownSyntaxKey;
        this.fileExtensions = new HashSet<>(Arrays.asList(fileExtensions));
    }

    /**
     * Both a null argument and an unlisted extension give null.
     */
    public static SastLanguageSyntaxMapping fromFileExtension(String fileExtension) {
        if (fileExtension == null) {
            return null;
        }
        return fileExtensionToLanguageMapping.get(fileExtension);
    }

    public static String fromFilePath(String filePath) {
        // Takes the text after the last dot: "src/Main.java" gives "java", "README" and "file."
        // give null, and ".gitignore" gives "gitignore".
        int lastDotIndex = filePath.lastIndexOf('.');

        if (lastDotIndex == -1 || lastDotIndex == filePath.length() - 1) {
            // No extension found or filePath ends with a dot
            return null;
        }

        return filePath.substring(lastDotIndex + 1);
    }
}
