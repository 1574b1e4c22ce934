package com.lanlevio.flip2.nullkeyboard;

import android.content.Context;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * T9 auto-complete engine. Java word index + lookup.
 *
 * Design:
 *  - Reads the raw resource {@code en_words} (one word per line, highest
 *    frequency first). Builds:
 *      • FREQ: word -> rank (lower rank = more frequent)
 *      • BY_SEQ: T9-encoded digit-sequence -> sorted list of matching words
 *  - {@link #candidatesFor(String)} returns the words whose T9 encoding
 *    equals the given digits; if there are none, words whose encoding starts
 *    with the digits, sorted by rank then length (shorter wins ties), up to
 *    {@link #MAX_CANDIDATES}.
 *  - {@link #fallbackLetters(String)} provides a literal letters string for
 *    when no word matches — iterates over the digits' first letters so the
 *    caller still has something sensible to display.
 *
 * The word file is loaded once on the first {@link #loadWords(Context)}
 * call; all subsequent lookups use the in-memory structures. The load is
 * synchronized so only one thread performs it.
 */
final class T9PredictiveHelper {

    /**
     * The array is indexed by digit. Rows 0 and 1 are null, so every reader must keep the index in
     * 2..9.
     */
    private static final String[][] LETTERS = {
        null,            // 0
        null,            // 1
        {"a", "b", "c"},
        {"d", "e", "f"},
        {"g", "h", "i"},
        {"j", "k", "l"},
        {"m", "n", "o"},
        {"p", "q", "r", "s"},
        {"t", "u", "v"},
        {"w", "x", "y", "z"},
    };

    /** word -> freq rank (0..N-1). Absent = not in lexicon. */
    private static final Map<String, Integer> FREQ = new HashMap<>();

    /** digit-sequence -> list of matching words, pre-sorted by freq. */
    private static final Map<String, List<String>> BY_SEQ = new HashMap<>();

    /**
     * Volatile so the unlocked check in loadWords sees the flag. The flag is set only after FREQ
     * and BY_SEQ are filled.
     */
    private static volatile boolean sLoaded = false;

    private T9PredictiveHelper() {}

    /**
     * Load word list from the raw resource {@code en_words}. Safe to
     * call from any thread; subsequent calls are cheap no-ops. If the
     * resource is missing or unreadable the helper degrades to a tiny
     * built-in list so the UI still works.
     */
    static void loadWords(Context ctx) {
        // A null context returns without setting sLoaded, so a later call with a context can still
        // load.
        if (sLoaded || ctx == null) return;
        synchronized (T9PredictiveHelper.class) {
            // Checked again under the lock: another thread may have finished loading while this
            // one waited.
            if (sLoaded) return;
            try {
                // getIdentifier returns 0 when no such raw resource exists.
                int resId = ctx.getResources().getIdentifier("en_words",
                        "raw", ctx.getPackageName());
                if (resId == 0) {
                    indexBuiltinFallback();
                    sLoaded = true;
                    return;
                }
                InputStream is = ctx.getResources().openRawResource(resId);
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        is, StandardCharsets.UTF_8));
                String line;
                int rank = 0;
                while ((line = br.readLine()) != null) {
                    String w = line.trim().toLowerCase();
                    // Lines with anything other than a-z after lowercasing are skipped and take no
                    // rank, so ranks stay contiguous.
                    if (w.isEmpty() || !w.matches("[a-z]+")) continue;
                    // A repeated word keeps its first, more frequent rank.
                    if (FREQ.containsKey(w)) continue;
                    FREQ.put(w, rank);
                    indexWord(w);
                    rank++;
                }
                br.close();
                // Buckets are sorted once, after every rank is known.
                sortAllBySeq();
            } catch (Throwable t) {
                // Entries read before the failure stay indexed. The fallback words are added on
                // top and overwrite their ranks with 0..29.
                indexBuiltinFallback();
            }
            sLoaded = true;
        }
    }

    private static void indexWord(String w) {
        String key = encodeWord(w);
        if (key == null) return;
        List<String> bucket = BY_SEQ.get(key);
        if (bucket == null) {
            bucket = new ArrayList<>();
            BY_SEQ.put(key, bucket);
        }
        // Linear check keeps each word at most once per bucket.
        if (!bucket.contains(w)) bucket.add(w);
    }

    /** If the word resource is missing or fails to load, fall back to a tiny
     *  built-in set so the feature still works. */
    private static void indexBuiltinFallback() {
        String[] words = {
            "the", "be", "to", "of", "and", "a", "in", "that",
            "have", "i", "it", "for", "not", "on", "with", "he",
            "as", "you", "do", "at", "hello", "thanks", "please",
            "yes", "ok", "call", "good", "home", "food", "cool"
        };
        int rank = 0;
        for (String w : words) {
            FREQ.put(w, rank);
            indexWord(w);
            rank++;
        }
        sortAllBySeq();
    }

    private static void sortAllBySeq() {
        for (List<String> bucket : BY_SEQ.values()) {
            Collections.sort(bucket, freqComparator());
        }
    }

    private static Comparator<String> freqComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Every indexed word is given a rank before it is indexed. So 9999 only applies to
                // strings that are not in the lexicon.
                int ar = FREQ.containsKey(a) ? FREQ.get(a) : 9999;
                int br = FREQ.containsKey(b) ? FREQ.get(b) : 9999;
                if (ar != br) return ar - br;
                // Tie: alphabetical order.
                return a.compareTo(b);
            }
        };
    }

    /** Map a T9 keycode (KEYCODE_2..KEYCODE_9) to its digit character.
     *  Returns null for anything outside the letter-key range. */
    static String keyCodeToDigit(int keyCode) {
        if (keyCode < KeyEvent.KEYCODE_2 || keyCode > KeyEvent.KEYCODE_9) return null;
        // KEYCODE_2..KEYCODE_9 are consecutive, so KEYCODE_5 maps to "5".
        return String.valueOf((char) ('2' + (keyCode - KeyEvent.KEYCODE_2)));
    }

    /** Encode a word as its T9 digit sequence. Returns null if the word
     *  contains characters outside a-z (we don't index those). */
    static String encodeWord(String w) {
        if (w == null || w.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < w.length(); i++) {
            char c = Character.toLowerCase(w.charAt(i));
            // Any character outside a-z rejects the whole word. For example, "home" encodes to
            // "4663", but "don't" returns null.
            if (c < 'a' || c > 'z') return null;
            int digit = letterToDigit(c);
            if (digit < 0) return null;
            sb.append(digit);
        }
        return sb.toString();
    }

    /**
     * Scans from row 2 to skip the null rows. Returns -1 for anything not on a key.
     */
    private static int letterToDigit(char c) {
        for (int d = 2; d <= 9; d++) {
            for (String letter : LETTERS[d]) {
                if (letter.charAt(0) == c) return d;
            }
        }
        return -1;
    }

    private static final int MAX_CANDIDATES = 12;

    /**
     * @param digits T9 digit sequence.
     * @return exact-match candidates sorted by freq rank, or prefix-match
     *         candidates capped at {@link #MAX_CANDIDATES}; empty if none.
     */
    static List<String> candidatesFor(String digits) {
        // Null or empty digits give an empty list that cannot be modified.
        if (digits == null || digits.length() == 0) return Collections.emptyList();
        // Direct match first.
        List<String> direct = BY_SEQ.get(digits);
        if (direct != null && !direct.isEmpty()) {
            // Returns a copy so callers can change it without touching the index. Exact matches
            // are never capped at MAX_CANDIDATES.
            return new ArrayList<>(direct);
        }
        // Prefix match: collect all buckets whose key starts with digits,
        // then sort by (freq, len, alpha).
        List<String> collected = new ArrayList<>();
        // Every key is scanned on each call, so cost grows with lexicon size.
        for (Map.Entry<String, List<String>> e : BY_SEQ.entrySet()) {
            if (e.getKey().startsWith(digits)) {
                collected.addAll(e.getValue());
            }
        }
        Collections.sort(collected, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int ar = FREQ.containsKey(a) ? FREQ.get(a) : 9999;
                int br = FREQ.containsKey(b) ? FREQ.get(b) : 9999;
                if (ar != br) return ar - br;
                // The encoding has one digit per letter, so this is the word length. Indexed words
                // always encode, so the result is never null.
                int al = encodeWord(a).length();
                int bl = encodeWord(b).length();
                if (al != bl) return al - bl;
                return a.compareTo(b);
            }
        });
        // De-dupe
        List<String> dedup = new ArrayList<>();
        for (String w : collected) {
            if (!dedup.contains(w)) dedup.add(w);
        }
        if (dedup.size() > MAX_CANDIDATES) {
            // The returned subList is a view backed by dedup.
            return dedup.subList(0, MAX_CANDIDATES);
        }
        return dedup;
    }

    /**
     * Returns the candidate at the given position, wrapping around in both
     * directions. Null if there are no candidates.
     */
    static String pick(List<String> candidates, int posIdx) {
        if (candidates == null || candidates.isEmpty()) return null;
        int n = candidates.size();
        // Java's % keeps the sign of posIdx, so negatives are shifted up. With three candidates,
        // -1 gives index 2 and 4 gives index 1.
        int safe = posIdx % n;
        if (safe < 0) safe += n;
        return candidates.get(safe);
    }

    /**
     * Literal letter fallback: first-letter of each digit. Useful when
     * no candidates match so the user still has something to see.
     * e.g. "43" -> "gd".
     */
    static String fallbackLetters(String digits) {
        if (digits == null || digits.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // Characters other than 2..9 are skipped. For example, "21x9" gives "aw".
            int d = digits.charAt(i) - '0';
            if (d < 2 || d > 9) continue;
            sb.append(LETTERS[d][0].charAt(0));
        }
        return sb.toString();
    }
}
