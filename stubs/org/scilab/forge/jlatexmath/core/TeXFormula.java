/* Stand-in for the Android port of JLaTeXMath's org.scilab.forge.jlatexmath.core.TeXFormula
   (a vendored library that no registry serves). It does not typeset: the formula's text is turned
   into plain readable text - $ delimiters dropped, \frac{a}{b} as a/b, \sqrt{x} as √x, symbol
   commands as their characters (\times ×, \le ≤, \pi π, ...), simple ^ and _ as super/subscript
   characters, \\ as a new line, \textcolor{c}{...} in that colour - and TeXIcon paints it. */
package org.scilab.forge.jlatexmath.core;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeXFormula {

    /** A piece of text in one colour (null: the icon's colour). */
    static final class Run {
        final String text;
        final Integer color;

        Run(String text, Integer color) {
            this.text = text;
            this.color = color;
        }
    }

    private final List<List<Run>> lines;

    public TeXFormula(String formula) {
        String source = formula == null ? "" : formula;
        List<List<Run>> parsed;
        // Any RuntimeException from the conversion falls back to one line of the raw text with its
        // delimiters stripped, so a malformed formula still builds. JLaTeXMath's constructor
        // instead throws a ParseException on source it cannot parse.
        try {
            parsed = new Converter(stripDelimiters(source)).convert();
        } catch (RuntimeException e) {
            parsed = new ArrayList<>();
            List<Run> line = new ArrayList<>();
            line.add(new Run(stripDelimiters(source), null));
            parsed.add(line);
        }
        this.lines = parsed;
    }

    /** Like the real one, never fails on an incomplete formula. */
    public static TeXFormula getPartialTeXFormula(String formula) {
        return new TeXFormula(formula);
    }

    private static String stripDelimiters(String s) {
        String t = s.trim();
        if (t.startsWith("$$") && t.endsWith("$$") && t.length() >= 4) return t.substring(2, t.length() - 2);
        if (t.startsWith("$") && t.endsWith("$") && t.length() >= 2) return t.substring(1, t.length() - 1);
        return t;
    }

    /** Builds a TeXIcon; style, width and spacing are kept but only the size changes the text. */
    public class TeXIconBuilder {

        private Integer style;
        private Float size;
        private Integer widthUnit;
        private Float textWidth;
        private Integer align;
        private boolean isMaxWidth;
        private Integer interLineUnit;
        private Float interLineSpacing;

        public TeXIconBuilder setStyle(int style) {
            this.style = style;
            return this;
        }

        /** Text size in sp. */
        public TeXIconBuilder setSize(float size) {
            this.size = size;
            return this;
        }

        public TeXIconBuilder setWidth(int widthUnit, float textWidth, int align) {
            this.widthUnit = widthUnit;
            this.textWidth = textWidth;
            this.align = align;
            return this;
        }

        public TeXIconBuilder setIsMaxWidth(boolean isMaxWidth) {
            this.isMaxWidth = isMaxWidth;
            return this;
        }

        public TeXIconBuilder setInterLineSpacing(int interLineUnit, float interLineSpacing) {
            this.interLineUnit = interLineUnit;
            this.interLineSpacing = interLineSpacing;
            return this;
        }

        public TeXIcon build() {
            if (style == null) {
                throw new IllegalStateException("A style is required. Use setStyle()");
            }
            if (size == null) {
                throw new IllegalStateException("A size is required. Use setSize()");
            }
            // The icon gets only the size and the colour AjLatexMath holds at this moment.
            // JLaTeXMath breaks lines to fit a width set with setWidth and setIsMaxWidth. Here the
            // lines stay as the explicit line breaks in the source made them, however wide they
            // are.
            return new TeXIcon(lines, size, AjLatexMath.getColor());
        }
    }

    // ==================== LaTeX source -> plain text ====================

    private static final Map<String, String> SYMBOLS = new HashMap<>();
    private static final String SUPER_FROM = "0123456789+-=()n";
    private static final String SUPER_TO = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿ";
    private static final String SUB_FROM = "0123456789+-=()";
    private static final String SUB_TO = "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎";

    static {
        String[] pairs = {
                "times", "×", "div", "÷", "cdot", "·", "pm", "±", "mp", "∓", "le", "≤", "leq", "≤", "ge", "≥",
                "geq", "≥", "ne", "≠", "neq", "≠", "approx", "≈", "equiv", "≡", "sim", "∼", "cong", "≅",
                "infty", "∞", "pi", "π", "alpha", "α", "beta", "β", "gamma", "γ", "delta", "δ", "Delta", "Δ",
                "epsilon", "ε", "varepsilon", "ε", "theta", "θ", "lambda", "λ", "mu", "μ", "rho", "ρ",
                "sigma", "σ", "Sigma", "Σ", "tau", "τ", "phi", "φ", "varphi", "φ", "omega", "ω", "Omega", "Ω",
                "angle", "∠", "triangle", "△", "perp", "⊥", "parallel", "∥", "because", "∵", "therefore", "∴",
                "circ", "°", "degree", "°", "in", "∈", "notin", "∉", "subset", "⊂", "subseteq", "⊆",
                "supset", "⊃", "cup", "∪", "cap", "∩", "emptyset", "∅", "varnothing", "∅", "forall", "∀",
                "exists", "∃", "rightarrow", "→", "to", "→", "Rightarrow", "⇒", "leftarrow", "←",
                "Leftarrow", "⇐", "leftrightarrow", "↔", "Leftrightarrow", "⇔", "uparrow", "↑", "downarrow", "↓",
                "cdots", "⋯", "ldots", "…", "dots", "…", "sum", "Σ", "prod", "Π", "int", "∫", "partial", "∂",
                "nabla", "∇", "odot", "⊙", "oplus", "⊕", "star", "⋆", "ast", "∗", "prime", "′", "neg", "¬",
                "land", "∧", "lor", "∨", "wedge", "∧", "vee", "∨", "mid", "|", "lvert", "|", "rvert", "|",
                "vert", "|", "langle", "⟨", "rangle", "⟩", "lbrace", "{", "rbrace", "}", "backslash", "\\",
                "log", "log", "ln", "ln", "lg", "lg", "sin", "sin", "cos", "cos", "tan", "tan", "cot", "cot",
                "sec", "sec", "csc", "csc", "arcsin", "arcsin", "arccos", "arccos", "arctan", "arctan",
                "lim", "lim", "max", "max", "min", "min", "exp", "exp", "quad", "  ", "qquad", "    ",
                "%", "%", "$", "$", "#", "#", "&", "&", "_", "_", "{", "{", "}", "}", " ", " ", ",", " ",
                ";", " ", ":", " ", "!", "",
        };
        for (int i = 0; i < pairs.length; i += 2) {
            SYMBOLS.put(pairs[i], pairs[i + 1]);
        }
    }

    private static final class Converter {

        private final String s;
        private int pos;
        private final List<List<Run>> lines = new ArrayList<>();
        private List<Run> line = new ArrayList<>();

        Converter(String s) {
            this.s = s;
        }

        List<List<Run>> convert() {
            parse(s.length(), null);
            lines.add(line);
            return lines;
        }

        private void emit(String text, Integer color) {
            if (text.isEmpty()) return;
            if (!line.isEmpty() && equal(line.get(line.size() - 1).color, color)) {
                Run last = line.remove(line.size() - 1);
                line.add(new Run(last.text + text, color));
            } else {
                line.add(new Run(text, color));
            }
        }

        private static boolean equal(Integer a, Integer b) {
            return a == null ? b == null : a.equals(b);
        }

        /** Parses up to end (exclusive) in the given colour; \color{...} changes it for the rest. */
        private void parse(int end, Integer color) {
            while (pos < end) {
                char c = s.charAt(pos);
                if (c == '\\') {
                    pos++;
                    if (pos >= end) break;
                    if (s.charAt(pos) == '\\') {
                        pos++;
                        lines.add(line);
                        line = new ArrayList<>();
                        continue;
                    }
                    String name = commandName(end);
                    color = command(name, end, color);
                } else if (c == '{') {
                    int close = matching(pos, end);
                    pos++;
                    parse(close, color);
                    pos = Math.min(close + 1, end);
                } else if (c == '}') {
                    pos++;
                } else if (c == '^' || c == '_') {
                    pos++;
                    String arg = flatten(argument(end));
                    emit(script(arg, c == '^'), color);
                } else if (c == '&') {
                    pos++;
                } else if (c == '~') {
                    pos++;
                    emit(" ", color);
                } else {
                    pos++;
                    emit(String.valueOf(c), color);
                }
            }
        }

        private String commandName(int end) {
            int start = pos;
            while (pos < end && Character.isLetter(s.charAt(pos))) pos++;
            if (pos == start) pos++;
            return s.substring(start, pos);
        }

        /** Handles one command; returns the colour for what follows. */
        private Integer command(String name, int end, Integer color) {
            switch (name) {
                case "textcolor": {
                    Integer c = colorOf(flatten(argument(end)));
                    int[] body = argumentRange(end);
                    int after = pos;
                    pos = body[0];
                    parse(body[1], c);
                    pos = after;
                    return color;
                }
                case "color":
                    return colorOf(flatten(argument(end)));
                case "frac":
                case "dfrac":
                case "tfrac": {
                    String a = flatten(argument(end));
                    String b = flatten(argument(end));
                    // JLaTeXMath stacks the numerator over the denominator. This writes one line
                    // instead, and wraps in parentheses any side that is longer than one character
                    // and not only letters, digits and dots. So \frac{a+1}{2} gives (a+1)/2, and
                    // \frac{12}{x} gives 12/x.
                    emit(group(a) + "/" + group(b), color);
                    return color;
                }
                case "sqrt": {
                    String n = "";
                    skipSpaces(end);
                    if (pos < end && s.charAt(pos) == '[') {
                        int close = s.indexOf(']', pos);
                        if (close < 0 || close >= end) close = end - 1;
                        n = s.substring(pos + 1, close);
                        pos = close + 1;
                    }
                    // JLaTeXMath draws a radical sign over the radicand. Here the optional index,
                    // taken as raw text up to the ], is put in front instead, so \sqrt[3]{x+1}
                    // gives 3√(x+1).
                    emit(n + "√" + group(flatten(argument(end))), color);
                    return color;
                }
                case "phantom":
                case "hphantom":
                case "vphantom":
                case "label":
                    argument(end);
                    return color;
                case "begin": {
                    String env = flatten(argument(end));
                    if (env.startsWith("array") || env.startsWith("tabular")) {
                        skipSpaces(end);
                        if (pos < end && s.charAt(pos) == '{') argument(end);
                    }
                    return color;
                }
                case "end":
                    argument(end);
                    return color;
                case "left":
                case "right":
                case "big":
                case "Big":
                case "bigg":
                case "Bigg":
                case "bigl":
                case "bigr":
                case "Bigl":
                case "Bigr":
                    if (pos < end && s.charAt(pos) == '.') pos++;
                    return color;
                case "text":
                case "mathrm":
                case "textrm":
                case "textbf":
                case "mathbf":
                case "mathit":
                case "textit":
                case "mbox":
                case "operatorname":
                case "boxed":
                case "overline":
                case "underline":
                case "hat":
                case "bar":
                case "vec":
                case "widehat":
                case "overrightarrow":
                case "dot":
                case "displaystyle":
                case "textstyle": {
                    skipSpaces(end);
                    if (pos < end && s.charAt(pos) == '{') {
                        int[] body = argumentRange(end);
                        int after = pos;
                        pos = body[0];
                        parse(body[1], color);
                        pos = after;
                    }
                    return color;
                }
                default: {
                    String symbol = SYMBOLS.get(name);
                    // A command that is not handled above and not in SYMBOLS is written out by its
                    // bare name, so \foo shows as foo. JLaTeXMath instead rejects an unknown
                    // command with a ParseException.
                    emit(symbol != null ? symbol : name, color);
                    return color;
                }
            }
        }

        private void skipSpaces(int end) {
            while (pos < end && s.charAt(pos) == ' ') pos++;
        }

        /** The next argument: a {group}, a \command or one character; its source text. */
        private String argument(int end) {
            int[] range = argumentRange(end);
            return s.substring(range[0], range[1]);
        }

        private int[] argumentRange(int end) {
            skipSpaces(end);
            if (pos >= end) return new int[] {end, end};
            char c = s.charAt(pos);
            if (c == '{') {
                int close = matching(pos, end);
                int[] range = {pos + 1, close};
                pos = Math.min(close + 1, end);
                return range;
            }
            int start = pos;
            if (c == '\\') {
                pos++;
                commandName(end);
            } else {
                pos++;
            }
            return new int[] {start, pos};
        }

        /** The index of the brace closing the one at open, or end when it is missing. */
        private int matching(int open, int end) {
            int depth = 0;
            for (int i = open; i < end; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    i++;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    depth--;
                    if (depth == 0) return i;
                }
            }
            return end;
        }

        private static String flatten(String source) {
            List<List<Run>> parts = new Converter(source).convert();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0) sb.append(' ');
                for (Run run : parts.get(i)) sb.append(run.text);
            }
            return sb.toString();
        }

        private static String group(String text) {
            return text.length() <= 1 || text.matches("[0-9A-Za-z.]+") ? text : "(" + text + ")";
        }

        private static String script(String arg, boolean sup) {
            String from = sup ? SUPER_FROM : SUB_FROM;
            String to = sup ? SUPER_TO : SUB_TO;
            StringBuilder sb = new StringBuilder();
            for (char ch : arg.toCharArray()) {
                int i = from.indexOf(ch);
                // A script with any character outside the table is not raised or lowered. It is
                // written as a caret or underscore followed by its grouped text. So x^{2n} gives
                // x²ⁿ, but x^{a+b} gives x^(a+b) and x_{ij} gives x_ij.
                if (i < 0) return (sup ? "^" : "_") + group(arg);
                sb.append(to.charAt(i));
            }
            return sb.toString();
        }

        private static Integer colorOf(String name) {
            String n = name.trim();
            try {
                return Color.parseColor(n.startsWith("#") ? n : n.toLowerCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                if (n.matches("[0-9A-Fa-f]{6}")) return Color.parseColor("#" + n);
                switch (n.toLowerCase(java.util.Locale.ROOT)) {
                    case "orange":
                        return Color.rgb(255, 165, 0);
                    case "purple":
                        return Color.rgb(128, 0, 128);
                    case "brown":
                        return Color.rgb(165, 42, 42);
                    case "pink":
                        return Color.rgb(255, 192, 203);
                    default:
                        return null;
                }
            }
        }
    }
}
