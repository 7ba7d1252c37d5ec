package com.game.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/*
 * English plurals: count 1 keeps the word, otherwise the last word is pluralized.
 */
public class EvoEnglishInflector {
    private static final HashMap<String, String> IRREGULAR = new HashMap<String, String>();
    private static final HashSet<String> UNCOUNTABLE = new HashSet<String>(Arrays.asList(
            "sheep", "fish", "deer", "species", "series", "money", "rice", "information", "equipment", "news"));

    static {
        String[] pairs = {"child", "children", "person", "people", "man", "men", "woman", "women",
                "mouse", "mice", "foot", "feet", "tooth", "teeth", "goose", "geese", "ox", "oxen", "thief", "thieves"};
        for (int i = 0; i < pairs.length; i += 2) {
            IRREGULAR.put(pairs[i], pairs[i + 1]);
        }
    }

    public static String plural(String word, int count) {
        if (count == 1 || word == null || word.length() == 0) {
            return word;
        }
        int start = word.lastIndexOf(' ') + 1;
        String head = word.substring(0, start);
        String last = word.substring(start);
        String lower = last.toLowerCase();
        if (lower.length() == 0 || UNCOUNTABLE.contains(lower)) {
            return word;
        }

        String irregular = IRREGULAR.get(lower);
        if (irregular != null) {
            return head + last.charAt(0) + irregular.substring(1);
        }
        if (lower.endsWith("ss") || lower.endsWith("us") || lower.endsWith("x") || lower.endsWith("z")
                || lower.endsWith("ch") || lower.endsWith("sh")) {
            return word + "es";
        }
        if (lower.endsWith("s")) {
            return word;    // already plural, e.g. "coins"
        }
        if (lower.endsWith("y") && lower.length() > 1 && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
            return word.substring(0, word.length() - 1) + "ies";
        }
        if (lower.endsWith("ife")) {
            return word.substring(0, word.length() - 2) + "ves";
        }
        if (lower.endsWith("lf") || lower.endsWith("eaf") || lower.endsWith("oaf")) {
            return word.substring(0, word.length() - 1) + "ves";
        }
        return word + "s";
    }
}
