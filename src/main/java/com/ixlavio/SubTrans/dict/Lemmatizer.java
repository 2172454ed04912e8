package com.ixlavio.SubTrans.dict;

import java.util.Locale;

/**
 * Gives the English base form of a word: a few irregular forms by list, the rest by suffix rules.
 */
public final class Lemmatizer {

    /**
     * Pairs: an inflected form at an even index, followed by its base form.
     */
    private static final String[] IRREGULAR = {
            "went", "go", "gone", "go", "made", "make", "did", "do", "done", "do", "had", "have",
            "has", "have", "was", "be", "were", "be", "been", "be", "saw", "see", "seen", "see",
            "took", "take", "came", "come", "got", "get", "said", "say", "knew", "know",
            "thought", "think", "told", "tell", "men", "man", "women", "woman", "children", "child"};

    /** The first rule whose pattern matches the whole word rewrites it. */
    private static final String[][] RULES = {
            {"(\\w{2,})ie[sd]", "$1y"},                    // studies, studied -> study
            {"(\\w+(x|ch|sh|ss|z))es", "$1"},             // boxes -> box
            {"(\\w+[^siu])s", "$1"},                      // cars -> car; not class, bus, this
            {"(\\w+)([^aeiouls])\\2(ing|ed)", "$1$2"},    // running -> run, stopped -> stop
            {"(\\w{2,})(ing|ed)", "$1"}};                  // playing, played -> play

    public static String lemmatize(String word) {
        // Locale.US keeps lower-casing independent of the device locale. Every result is lower
        // case.
        String lower = word.toLowerCase(Locale.US);
        for (int i = 0; i < IRREGULAR.length; i += 2) {
            if (IRREGULAR[i].equals(lower)) {
                return IRREGULAR[i + 1];
            }
        }
        for (String[] rule : RULES) {
            // matches needs the whole word, and order matters: "ies" runs before plain "s" so
            // studies is not "studie", and the doubled consonant rule runs before plain "ing" so
            // running is not "runn".
            if (lower.matches(rule[0])) {
                return lower.replaceAll(rule[0], rule[1]);
            }
        }
        // A word that no rule matches comes back lower-cased.
        return lower;
    }
}
