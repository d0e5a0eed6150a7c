/*
 * Builds random passwords from a spec and reports the bits of entropy behind each one. generate
 * creates one entropy source per call, dispatches on the mode, and disposes of the source whether
 * or not generation throws. estimateEntropyBits runs the same validation and arithmetic without
 * drawing anything. Character mode resolves the selected pools into a ResolvedClasses object,
 * rejection-samples up to a fixed number of times and otherwise repairs the last draw; its entropy
 * comes from exact BigInteger counting of sequences that satisfy per-class minimums. Passphrase,
 * pronounceable, PIN and pattern modes assemble char[] pieces and join them, overwriting many
 * intermediate buffers with '*' once copied, while bundled wordlists are read from classpath
 * resources on first request and cached in static fields under the class lock.
 */
package com.bralelix.sse.pwgen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Generates passwords in five modes - characters, passphrase, pronounceable, PIN
 * and pattern - and estimates the entropy a given configuration delivers. All
 * randomness goes through {@link SecureEntropySource}.
 */
public class PasswordGeneratorEngine {

    // Character-class pools and the look-alike set
    public static final String LOWER_CHARS = "abcdefghijklmnopqrstuvwxyz";
    public static final String UPPER_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String DIGIT_CHARS = "0123456789";
    /**
     * Holds the 32 printable ASCII punctuation characters; the backslash and double quote are
     * escaped in the literal, and 32 is the factor used in the passphrase special-character
     * entropy.
     */
    public static final String SPECIAL_CHARS = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
    /**
     * Appended to the exclusion string when excludeLookAlikes is set, so each of these characters
     * is removed from whichever class contains it.
     */
    public static final String LOOKALIKE_CHARS = "0O1lI|'`";

    // Consonant and vowel pools for the pronounceable mode (consonants: no q or y)
    private static final String CONSONANTS = "bcdfghjklmnprstvwxz";
    /**
     * With 19 consonants and 5 vowels a consonant-vowel-consonant syllable has 19 * 5 * 19 = 1805
     * forms, about 10.82 bits.
     */
    private static final String VOWELS = "aeiou";

    // Limits
    public static final int MIN_LENGTH = 4;
    public static final int MAX_LENGTH = 256;
    public static final int MIN_WORDS = 2;
    public static final int MAX_WORDS = 20;
    public static final int MIN_SYLLABLES = 2;
    public static final int MAX_SYLLABLES = 16;
    public static final int MIN_PIN_LENGTH = 3;
    public static final int MAX_PIN_LENGTH = 32;
    /**
     * Lower bound checked for custom lists, loaded files and column lists; a single-entry list
     * would contribute log2(1) = 0 bits per word.
     */
    public static final int MIN_WORDLIST_SIZE = 2;

    /**
     * Number of full redraws generateCharacters tries before falling back to repair or, with
     * no-repeats, before giving up.
     */
    private static final int UNIFORM_ATTEMPTS_MAX = 2000;

    /**
     * Multiplier turning a natural logarithm into base 2, so Math.log(x) * INV_LN2 is log2(x).
     */
    private static final double INV_LN2 = 1.0d / Math.log(2);

    /**
     * Absolute classpath paths (leading slash) opened through Class.getResourceAsStream; the
     * loaders keep however many usable lines each file holds, the 7776 only sizes the initial
     * ArrayList.
     */
    private static final String EFF_WORDLIST_RESOURCE = "/rescore/wordlist/en_words_7776.txt";
    private static final String CN_WORDS_RESOURCE = "/rescore/wordlist/cn_words_7776.txt";
    private static final String CN_IDIOMS_RESOURCE = "/rescore/wordlist/cn_chengyu_7776.txt";
    private static final String AR_WORDS_RESOURCE = "/rescore/wordlist/ar_words_7776.txt";
    private static final String DE_WORDS_RESOURCE = "/rescore/wordlist/de_words_7776.txt";
    private static final String FR_WORDS_RESOURCE = "/rescore/wordlist/fr_words_7776.txt";
    private static final String AR_WORDS_2701_RESOURCE = "/rescore/wordlist/ar_words_2701.txt";
    // Bundled wordlists, loaded lazily on first use
    private static String[] effWordlist = null;
    // Column wordlists stored as table[render][entry]
    private static String[][] cnWordsColumns = null;
    private static String[][] cnIdiomsColumns = null;
    private static String[][] arWordsColumns = null;
    private static String[][] arWords2701Columns = null;
    /**
     * Flat one-column lists; these and the column tables above stay null until the matching getter
     * first runs, and every read and write of them happens inside a synchronized static getter.
     */
    private static String[] deWordlist = null;
    private static String[] frWordlist = null;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PasswordGeneratorEngine() {
    }

    // Generation

    /**
     * Generate one password according to the given mode and spec.
     *
     * @param spec the chosen mode plus its settings
     * @param externalEntropy optional extra entropy handed to the entropy source
     */
    public static GeneratedPassword generate(PasswordGenSpec spec, byte[] externalEntropy) {
        // A fresh source per call, fed with the optional caller bytes; the finally block disposes
        // it on every exit, including the IllegalArgumentException the mode methods throw for bad
        // specs.
        SecureEntropySource rnd = new SecureEntropySource(externalEntropy);
        try {
            switch (spec.mode) {
                case PasswordGenSpec.MODE_CHARACTERS:
                    return generateCharacters(spec, rnd);
                case PasswordGenSpec.MODE_PASSPHRASE:
                    return generatePassphrase(spec, rnd);
                case PasswordGenSpec.MODE_PRONOUNCEABLE:
                    return generatePronounceable(spec, rnd);
                case PasswordGenSpec.MODE_PIN:
                    return generatePin(spec, rnd);
                case PasswordGenSpec.MODE_PATTERN:
                    return generatePattern(spec, rnd);
                default:
                    throw new IllegalArgumentException("Unknown mode: " + spec.mode);
            }
        } finally {
            rnd.dispose();
        }
    }

    // Entropy estimation

    /**
     * The entropy of the given spec, in bits: {@code length * log2(alphabet)} when
     * nothing is constrained, lower once minimums or no-repeats shrink the space.
     */
    public static double estimateEntropyBits(PasswordGenSpec spec) {
        // Computes the same figure each generator attaches to its result, but draws no randomness,
        // so invalid specs fail here with the same messages as generation would.
        switch (spec.mode) {
            case PasswordGenSpec.MODE_CHARACTERS:
                return charactersEntropy(spec);
            case PasswordGenSpec.MODE_PASSPHRASE:
                return passphraseEntropy(spec);
            case PasswordGenSpec.MODE_PRONOUNCEABLE:
                return pronounceableEntropy(spec);
            case PasswordGenSpec.MODE_PIN:
                // Each of the length digits is a free choice of 10, e.g. 6 digits give 6 * 3.32 =
                // 19.93 bits; clampPin throws rather than adjusts an out-of-range length.
                return clampPin(spec.pinLength) * log2(10);
            case PasswordGenSpec.MODE_PATTERN:
                return patternEntropy(spec.pattern);
            default:
                throw new IllegalArgumentException("Unknown mode: " + spec.mode);
        }
    }

    // Character mode

    private static GeneratedPassword generateCharacters(PasswordGenSpec spec, SecureEntropySource rnd) {
        // Validation runs before any draw, so impossible specs fail without consuming randomness.
        ResolvedClasses rc = resolveClasses(spec);
        int length = validateCharacterSpec(spec, rc);
        // combined is the sealed pool itself, not a copy, so the no-repeats shuffle reorders it in
        // place; class lookups go through the classOf map and are unaffected by that order.
        char[] combined = rc.combined;
        char[] password = new char[length];

        // Each attempt redraws the whole password, so the constraints are checked on a fresh
        // sample. The 2000 attempts bound the time spent on tight minimums. Without repeats the
        // draw is the head of a shuffled pool, since whole redraws would rarely come out distinct.
        for (int attempt = 0; attempt < UNIFORM_ATTEMPTS_MAX; attempt++) {
            // Shuffling the pool and taking its first length entries uses each pool position at
            // most once; validateCharacterSpec already ensured the pool holds at least length
            // characters.
            if (spec.noRepeats) {
                rnd.shuffle(combined);
                System.arraycopy(combined, 0, password, 0, length);
            } else {
                for (int i = 0; i < length; i++) {
                    // With repeats allowed each position is an independent uniform draw over the
                    // whole pool, so a class is picked in proportion to its size.
                    password[i] = combined[rnd.nextInt(combined.length)];
                }
            }
            // Accepting only draws that pass keeps the result uniform over the constrained set,
            // which is the set charactersEntropy counts.
            if (meetsMinimums(password, rc) && (!spec.noRepeats || allDistinct(password))) {
                // Uniform rejection sampling succeeded
                return new GeneratedPassword(password, charactersEntropy(spec), false);
            }
        }

        // With no-repeats there is no repair path, so 2000 failed draws end in an exception
        // instead.
        if (spec.noRepeats) {
            throw new IllegalArgumentException(
                    "Constraints too tight (no-repeats with these minimums/length)");
        }
        // The last rejected draw is patched in place until every minimum holds, then shuffled; the
        // true flag marks the output as constructed rather than uniformly sampled.
        repairMinimums(password, rc, rnd);
        rnd.shuffle(password);
        // Constructed, not sampled
        return new GeneratedPassword(password, charactersEntropy(spec), true);
    }

    /** Entropy of the character mode. */
    private static double charactersEntropy(PasswordGenSpec spec) {
        // Resolving and validating again lets estimateEntropyBits call this without a prior
        // generation.
        ResolvedClasses rc = resolveClasses(spec);
        int length = validateCharacterSpec(spec, rc);
        // Counts all strings of the given length meeting the minimums; with no minimums it reduces
        // to |pool|^length, e.g. a 62-character pool at length 12 gives 12 * 5.95 = 71.45 bits.
        BigInteger constrained = countWithMinimums(rc.sizes(), rc.mins, length);
        if (!spec.noRepeats) {
            return log2(constrained);
        }
        // Distinct-character sequences, e.g. a pool of 10 at length 4 gives 10 * 9 * 8 * 7 = 5040,
        // about 12.3 bits.
        BigInteger noRepeats = fallingFactorial(rc.combined.length, length);
        if (!rc.anyMinimum()) {
            return log2(noRepeats);
        }
        // Both bounds hold simultaneously: the smaller one is used
        return log2(constrained.min(noRepeats));
    }

    /** Validates the preconditions of character generation. */
    private static int validateCharacterSpec(PasswordGenSpec spec, ResolvedClasses rc) {
        int length = spec.length;
        if (length < MIN_LENGTH || length > MAX_LENGTH) {
            throw new IllegalArgumentException("Length out of range: " + length);
        }
        // A sum above length can never be met by any draw, so it is rejected before sampling or
        // counting.
        int minSum = 0;
        for (int i = 0; i < rc.mins.length; i++) {
            minSum += rc.mins[i];
        }
        if (minSum > length) {
            throw new IllegalArgumentException(
                    "Sum of minimums (" + minSum + ") exceeds length (" + length + ")");
        }
        // Without repeats the password cannot outrun the pool, e.g. digits only (10 characters) at
        // length 12 is refused.
        if (spec.noRepeats && rc.combined.length < length) {
            throw new IllegalArgumentException(
                    "No-repeats needs at least as many characters (" + rc.combined.length
                            + ") as the length (" + length + ")");
        }
        return length;
    }

    /**
     * Resolve the character classes the spec selects, with exclusions applied
     * class by class.
     */
    private static ResolvedClasses resolveClasses(PasswordGenSpec spec) {
        // Exclusions start from the user's characters with look-alikes appended; duplicates in
        // this string do no harm because filterChars only tests membership.
        String exclude = spec.excludeChars == null ? "" : spec.excludeChars;
        if (spec.excludeLookAlikes) {
            exclude = exclude + LOOKALIKE_CHARS;
        }

        ResolvedClasses rc = new ResolvedClasses();

        // A charset of only whitespace counts as absent and falls back to the class switches;
        // outer whitespace is trimmed but inner spaces remain pool characters.
        boolean custom = spec.customCharset != null && spec.customCharset.trim().length() > 0;
        if (custom) {
            // A custom set is a single un-labeled class; minimums do not apply to it
            char[] cs = removeDuplicateChars(filterChars(spec.customCharset.trim().toCharArray(), exclude));
            // Checked after filtering and de-duplication, e.g. "aaa" collapses to one character
            // and is refused.
            if (cs.length < 2) {
                throw new IllegalArgumentException("Custom character set too small after exclusions");
            }
            // Minimum 0 means meetsMinimums accepts every draw from a custom set.
            rc.add(cs, 0);
        } else {
            // Classes are added in a fixed order (lower, upper, digits, specials), which fixes
            // each class's index in mins, sizes and classOf; disabled or emptied classes take no
            // index.
            addClass(rc, spec.lowerAlpha, LOWER_CHARS, spec.minLowerAlpha, exclude);
            addClass(rc, spec.upperAlpha, UPPER_CHARS, spec.minUpperAlpha, exclude);
            addClass(rc, spec.digits, DIGIT_CHARS, spec.minDigits, exclude);
            addClass(rc, spec.specials, SPECIAL_CHARS, spec.minSpecials, exclude);
            // Empty when every switch is off, or when every enabled class was filtered to nothing
            // with a zero minimum.
            if (rc.classes.isEmpty()) {
                throw new IllegalArgumentException("No character classes selected");
            }
        }

        // seal must come before any use of mins, combined or classIndexOf; until then mins and
        // combined are empty arrays and classOf is null.
        rc.seal();
        // A single surviving character, e.g. digits only with nine of them excluded, would give
        // zero bits per position.
        if (rc.combined.length < 2) {
            throw new IllegalArgumentException("Character set too small");
        }
        return rc;
    }

    /**
     * Negative minimums count as 0; an enabled class emptied by exclusions is dropped quietly
     * unless it had a positive minimum.
     */
    private static void addClass(ResolvedClasses rc, boolean enabled, String baseChars, int min, String exclude) {
        if (!enabled) {
            return;
        }
        char[] filtered = filterChars(baseChars.toCharArray(), exclude);
        final int clampedMin = Math.max(0, min);
        if (filtered.length == 0) {
            if (clampedMin > 0) {
                throw new IllegalArgumentException(
                        "A required character class was emptied by the exclusions");
            }
            return;
        }
        rc.add(filtered, clampedMin);
    }

    private static boolean meetsMinimums(char[] password, ResolvedClasses rc) {
        // Skips counting when nothing is required, which covers every custom-set spec.
        if (!rc.anyMinimum()) {
            return true;
        }
        int[] counts = rc.countByClass(password);
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] < rc.mins[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairwise comparison; at the 256-character maximum this is at most 256 * 255 / 2 = 32,640
     * comparisons.
     */
    private static boolean allDistinct(char[] password) {
        for (int i = 0; i < password.length; i++) {
            for (int j = i + 1; j < password.length; j++) {
                if (password[i] == password[j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Repair fallback for minimums that rejection sampling could not satisfy:
     * for the first unmet class overwrite a random position whose class has the
     * largest surplus, repeating until all minimums are met or no donor is left.
     */
    private static void repairMinimums(char[] password, ResolvedClasses rc, SecureEntropySource rnd) {
        // Each pass lowers the total shortfall by one without creating a new one, and that
        // shortfall is at most length (256), so the 1024 cap is never the limiting factor.
        for (int guard = 0; guard < 1024; guard++) {
            int[] counts = rc.countByClass(password);

            // Only the lowest-indexed deficient class is handled per pass; the next pass recounts
            // from scratch.
            int deficient = -1;
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] < rc.mins[i]) {
                    deficient = i;
                    break;
                }
            }
            if (deficient < 0) {
                return;
            }

            // Donate from the surplus class with the largest excess
            int donor = -1;
            // Starting at 0 means only a class strictly above its minimum can donate, so taking
            // one character never drops the donor below its own minimum.
            int bestSurplus = 0;
            for (int i = 0; i < counts.length; i++) {
                int surplus = counts[i] - rc.mins[i];
                if (surplus > bestSurplus) {
                    bestSurplus = surplus;
                    donor = i;
                }
            }
            // With the built-in pools, which share no characters, every character counts for one
            // class and the minimums sum to at most length, so a short class implies a class over
            // its minimum; this return only stops the loop when no donor exists.
            if (donor < 0) {
                return;
            }

            // Overwrite the nth occurrence of a donor-class character
            int donorOccurrence = rnd.nextInt(counts[donor]);
            int seen = 0;
            for (int i = 0; i < password.length; i++) {
                if (rc.classIndexOf(password[i]) != donor) {
                    continue;
                }
                if (seen++ == donorOccurrence) {
                    char[] pool = rc.classes.get(deficient);
                    // The replacement is drawn uniformly from the deficient class's own pool.
                    password[i] = pool[rnd.nextInt(pool.length)];
                    break;
                }
            }
        }
    }

    // Passphrase mode

    private static GeneratedPassword generatePassphrase(PasswordGenSpec spec, SecureEntropySource rnd) {
        String[] list = activeWordlist(spec);
        int n = clampWords(spec.wordCount);
        String separator = spec.separator == null ? "" : spec.separator;
        // Each word is an independent uniform choice, e.g. 6 words from a 7776-entry list give 6 *
        // 12.92 = 77.55 bits.
        double bits = n * log2(list.length);

        char[][] words = new char[n][];
        for (int i = 0; i < n; i++) {
            // Each word is copied into its own char[], so casing and wiping below never touch the
            // shared wordlist strings.
            words[i] = list[rnd.nextInt(list.length)].toCharArray();
        }

        // CAP_FIRST and CAP_UPPER are fixed transforms and add no bits; only CAP_RANDOM adds a
        // coin flip per word.
        switch (effectiveCapitalization(spec)) {
            case PasswordGenSpec.CAP_FIRST:
                for (int i = 0; i < n; i++) {
                    capitalizeFirst(words[i]);
                }
                break;
            case PasswordGenSpec.CAP_UPPER:
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < words[i].length; j++) {
                        words[i][j] = Character.toUpperCase(words[i][j]);
                    }
                }
                break;
            case PasswordGenSpec.CAP_RANDOM:
                for (int i = 0; i < n; i++) {
                    if (rnd.nextInt(2) == 1) {
                        capitalizeFirst(words[i]);
                    }
                }
                bits += n; // +1 bit per word
                break;
            default:
                break;
        }

        if (spec.phraseAddDigit) {
            // The digit goes onto the end of one random word; word and digit together give 10n
            // outcomes, e.g. 4 words add log2(40) = 5.32 bits.
            int w = rnd.nextInt(n);
            words[w] = appendChar(words[w], DIGIT_CHARS.charAt(rnd.nextInt(DIGIT_CHARS.length())));
            bits += log2(10.0 * n);
        }
        if (spec.phraseAddSpecial) {
            int w = rnd.nextInt(n);
            // Same for a special character: 32 symbols times n words, e.g. 4 words add log2(128) =
            // 7 bits; if both land on one word, the special follows the digit.
            words[w] = appendChar(words[w], SPECIAL_CHARS.charAt(rnd.nextInt(SPECIAL_CHARS.length())));
            bits += log2((double) SPECIAL_CHARS.length() * n);
        }

        // Separators go only between words, never at the ends, and joinWipe overwrites each word
        // buffer after copying it.
        char[] password = joinWipe(words, separator);
        return new GeneratedPassword(password, bits, false);
    }

    /**
     * Entropy of the passphrase mode. Words are sampled with replacement,
     * so the word term is plain {@code n * log2(|wordlist|)}; casing variants and
     * decoration events add independent choices.
     */
    private static double passphraseEntropy(PasswordGenSpec spec) {
        String[] list = activeWordlist(spec);
        int n = clampWords(spec.wordCount);
        double bits = n * log2(list.length);
        // Mirrors the bit accounting in generatePassphrase term for term, so the estimate equals
        // the figure a generated passphrase carries.
        if (effectiveCapitalization(spec) == PasswordGenSpec.CAP_RANDOM) {
            bits += n;
        }
        if (spec.phraseAddDigit) {
            bits += log2(10.0 * n);
        }
        if (spec.phraseAddSpecial) {
            bits += log2((double) SPECIAL_CHARS.length() * n);
        }
        return bits;
    }

    /** The wordlist the passphrase mode draws from: a custom list overrides any bundled choice. */
    private static String[] activeWordlist(PasswordGenSpec spec) {
        // A non-null custom list wins even when a bundled list is also selected; it is returned as
        // is, without de-duplication here.
        if (spec.customWordlist != null) {
            if (spec.customWordlist.length < MIN_WORDLIST_SIZE) {
                throw new IllegalArgumentException("Custom wordlist too small");
            }
            return spec.customWordlist;
        }
        if (spec.bundledWordlist == PasswordGenSpec.WORDLIST_EFF) {
            return getBundledWordlist();
        }
        if (spec.bundledWordlist == PasswordGenSpec.WORDLIST_DE_WORDS) {
            return getBundledWordlistDE();
        }
        if (spec.bundledWordlist == PasswordGenSpec.WORDLIST_FR_WORDS) {
            return getBundledWordlistFR();
        }
        // Any other id is treated as a column list; unknown ids, and renders outside 0..2, throw
        // in getBundledWordlist.
        return getBundledWordlist(spec.bundledWordlist, spec.scriptRender);
    }

    /** True for the bundled wordlists that are stored as columns, one per render. */
    public static boolean isColumnListWordlist(int wordlist) {
        // Identifies the four ids served by getBundledWordlist(int, int); effectiveCapitalization
        // uses it to decide where render 0 suppresses casing.
        return wordlist == PasswordGenSpec.WORDLIST_CN_WORDS
                || wordlist == PasswordGenSpec.WORDLIST_CN_IDIOMS
                || wordlist == PasswordGenSpec.WORDLIST_AR_WORDS
                || wordlist == PasswordGenSpec.WORDLIST_AR_WORDS_2701;
    }

    /** Capitalization is disabled for bundled column wordlists shown in render 0. */
    private static int effectiveCapitalization(PasswordGenSpec spec) {
        // A custom list always keeps the chosen capitalization, even if bundledWordlist names a
        // column list.
        boolean caselessScript = spec.customWordlist == null
                && isColumnListWordlist(spec.bundledWordlist)
                && spec.scriptRender == 0;
        // CAP_LOWER has no case in the generatePassphrase switch, so the drawn words are used as
        // they are and no random-case bits are added.
        return caselessScript ? PasswordGenSpec.CAP_LOWER : spec.capitalization;
    }

    /**
     * Rejects counts outside 2..20 with an exception instead of adjusting them, and returns the
     * count unchanged otherwise.
     */
    private static int clampWords(int wordCount) {
        if (wordCount < MIN_WORDS || wordCount > MAX_WORDS) {
            throw new IllegalArgumentException("Word count out of range: " + wordCount);
        }
        return wordCount;
    }

    // Pronounceable mode

    /**
     * Build the password from consonant-vowel-consonant syllables, packed into
     * 2-syllable (6-character) groups joined by the configured separator.
     */
    private static GeneratedPassword generatePronounceable(PasswordGenSpec spec, SecureEntropySource rnd) {
        int n = spec.syllableCount;
        if (n < MIN_SYLLABLES || n > MAX_SYLLABLES) {
            throw new IllegalArgumentException("Syllable count out of range: " + n);
        }
        String separator = (spec.proSeparator == null) ? "" : spec.proSeparator;
        char[][] syllables = new char[n][];
        // Consonant, vowel and consonant are drawn independently, so repeated letters and repeated
        // syllables are both possible.
        for (int i = 0; i < n; i++) {
            syllables[i] = new char[]{
                    CONSONANTS.charAt(rnd.nextInt(CONSONANTS.length())),
                    VOWELS.charAt(rnd.nextInt(VOWELS.length())),
                    CONSONANTS.charAt(rnd.nextInt(CONSONANTS.length()))
            };
        }
        // 1805 forms per syllable, e.g. 4 syllables give 4 * 10.82 = 43.27 bits.
        double bits = n * log2((double) CONSONANTS.length() * VOWELS.length() * CONSONANTS.length());

        if (spec.proCapitalizeOne) {
            // Uppercases the leading consonant of one random syllable; n is at least 2 after the
            // range check, so the position adds log2(n) bits, e.g. 1 bit for 2 syllables.
            int idx = rnd.nextInt(n);
            syllables[idx][0] = Character.toUpperCase(syllables[idx][0]);
            if (n > 1) {
                bits += log2(n);
            }
        }

        // Pack 2-syllable units into 6-char group char[]s (no joined String)
        java.util.List<char[]> groups = new java.util.ArrayList<>();
        // Pairs syllables into 6-character groups; an odd count leaves a final 3-character group,
        // e.g. 5 syllables give groups of 6, 6 and 3.
        for (int i = 0; i < n; i += 2) {
            if (i + 1 < n) {
                char[] g = new char[6];
                System.arraycopy(syllables[i], 0, g, 0, 3);
                System.arraycopy(syllables[i + 1], 0, g, 3, 3);
                groups.add(g);
            } else {
                // A copy, so the wipe of the syllable array just below does not erase the group.
                groups.add(syllables[i].clone());
            }
            Arrays.fill(syllables[i], '*'); // wipe original by content
            if (i + 1 < n) {
                Arrays.fill(syllables[i + 1], '*');
            }
        }

        if (spec.proAddDigits) {
            // The two digits form their own trailing group, so a separator also precedes them,
            // e.g. 3 syllables with "-" give the shape cvccvc-cvc-dd.
            groups.add(new char[]{
                    DIGIT_CHARS.charAt(rnd.nextInt(DIGIT_CHARS.length())),
                    DIGIT_CHARS.charAt(rnd.nextInt(DIGIT_CHARS.length()))
            });
            // Two independent digits add 2 * 3.32 = 6.64 bits.
            bits += 2 * log2(10);
        }

        char[] password = joinWipe(groups.toArray(new char[0][]), separator);
        return new GeneratedPassword(password, bits, false);
    }

    /**
     * Repeats the range check and bit arithmetic of generatePronounceable; the n > 1 test always
     * holds once n has passed the check.
     */
    private static double pronounceableEntropy(PasswordGenSpec spec) {
        int n = spec.syllableCount;
        if (n < MIN_SYLLABLES || n > MAX_SYLLABLES) {
            throw new IllegalArgumentException("Syllable count out of range: " + n);
        }
        double bits = n * log2((double) CONSONANTS.length() * VOWELS.length() * CONSONANTS.length());
        if (spec.proCapitalizeOne && n > 1) {
            bits += log2(n);
        }
        if (spec.proAddDigits) {
            bits += 2 * log2(10);
        }
        return bits;
    }

    // PIN mode

    private static GeneratedPassword generatePin(PasswordGenSpec spec, SecureEntropySource rnd) {
        int length = clampPin(spec.pinLength);
        char[] pin = new char[length];
        // Each pass redraws the whole PIN, and drawing repeats until it is neither a simple run
        // nor date-shaped; the reported bits stay length * log2(10).
        do {
            for (int i = 0; i < length; i++) {
                pin[i] = DIGIT_CHARS.charAt(rnd.nextInt(10));
            }
        } while (isTrivialPin(pin) || isDateShapedPin(pin));
        return new GeneratedPassword(pin, length * log2(10), false);
    }

    private static int clampPin(int length) {
        if (length < MIN_PIN_LENGTH || length > MAX_PIN_LENGTH) {
            throw new IllegalArgumentException("PIN length out of range: " + length);
        }
        return length;
    }

    /** True for PINs built on an obvious pattern, which are rejected and redrawn. */
    private static boolean isTrivialPin(char[] pin) {
        // The flags start true and any adjacent pair that breaks a property clears it, so a flag
        // survives only if the property holds across the whole PIN.
        boolean allSame = true;
        boolean ascending = true;
        boolean descending = true;
        for (int i = 1; i < pin.length; i++) {
            if (pin[i] != pin[0]) {
                allSame = false;
            }
            // Differences are on char codes, so '0' after '9' is not a step: 7890 is not
            // ascending, while 3456 is ascending, 3210 descending, and 5555 all-same.
            if (pin[i] - pin[i - 1] != 1) {
                ascending = false;
            }
            if (pin[i] - pin[i - 1] != -1) {
                descending = false;
            }
        }
        return allSame || ascending || descending;
    }

    /** True for 8-digit PINs that read as a plausible YYYYMMDD date. */
    private static boolean isDateShapedPin(char[] pin) {
        // Only 8-digit PINs are tested; the digits are read as year 1900..2099, month 01..12 and
        // day 01..31, and the day is not checked against the month, so 31 passes for any month.
        if (pin.length != 8) {
            return false;
        }
        int year = (pin[0] - '0') * 1000 + (pin[1] - '0') * 100 + (pin[2] - '0') * 10 + (pin[3] - '0');
        int month = (pin[4] - '0') * 10 + (pin[5] - '0');
        int day = (pin[6] - '0') * 10 + (pin[7] - '0');
        return year >= 1900 && year <= 2099
                && month >= 1 && month <= 12
                && day >= 1 && day <= 31;
    }

    // Pattern mode

    private static GeneratedPassword generatePattern(PasswordGenSpec spec, SecureEntropySource rnd) {
        java.util.List<char[]> slots = parsePattern(spec.pattern);
        char[] password = new char[slots.size()];
        double bits = 0.0d;
        for (int i = 0; i < slots.size(); i++) {
            char[] pool = slots.get(i);
            // A literal slot has a pool of one and is copied without a draw, adding log2(1) = 0
            // bits.
            password[i] = (pool.length == 1) ? pool[0] : pool[rnd.nextInt(pool.length)];
            bits += log2(pool.length);
        }
        return new GeneratedPassword(password, bits, false);
    }

    /** The entropy a pattern delivers: each slot pays log2 of its pool. */
    private static double patternEntropy(String pattern) {
        // Parses the pattern again, so an invalid pattern throws the same errors here as during
        // generation.
        double bits = 0.0d;
        for (char[] pool : parsePattern(pattern)) {
            bits += log2(pool.length);
        }
        return bits;
    }

    /** Expand a placeholder template into the ordered list of per-position char pools. */
    private static java.util.List<char[]> parsePattern(String pattern) {
        if (pattern == null || pattern.length() == 0) {
            throw new IllegalArgumentException("Pattern is empty");
        }
        // Caps the number of output positions, counting every repeated slot, at 256.
        final int maxLength = 256;
        java.util.List<char[]> slots = new java.util.ArrayList<>();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash makes the next character literal, even a placeholder letter or a brace;
            // a lone trailing backslash is kept as a literal backslash.
            if (c == '\\') {
                if (i + 1 < pattern.length()) {
                    slots.add(new char[]{pattern.charAt(++i)});
                } else {
                    slots.add(new char[]{'\\'});
                }
            } else if (c == '{') {
                // The search starts at the brace itself, so close is either -1 or greater than i;
                // with no closing brace numS stays null, parseInt throws, and that is reported as
                // a bad repeat count.
                int close = pattern.indexOf('}', i);
                String numS = (close > i) ? pattern.substring(i + 1, close).trim() : null;
                int repeat;
                try {
                    repeat = Integer.parseInt(numS);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad repeat count near position " + (i + 1));
                }
                if (slots.isEmpty()) {
                    throw new IllegalArgumentException("{n} with nothing to repeat");
                }
                // The repeat - 1 extra slots must fit in what is left of 256, e.g. with 255 slots
                // {2} is accepted and {3} rejected; writing it as a subtraction keeps a huge
                // repeat from overflowing an addition.
                if (repeat < 1 || repeat - 1 > maxLength - slots.size()) {
                    throw new IllegalArgumentException("Repeat count out of range: " + repeat);
                }
                char[] last = slots.get(slots.size() - 1);
                for (int r = 1; r < repeat; r++) {
                    // Repeated slots share the same pool array; pools are only read after parsing.
                    slots.add(last);
                }
                // The loop's i++ then steps past the brace, e.g. "d{4}" yields four digit slots.
                i = close; // skip the closing brace
            } else {
                // Characters that are not placeholders become one-character literal pools.
                char[] pool = placeholderPool(c);
                slots.add(pool != null ? pool : new char[]{c});
            }
        }
        // Plain characters and escapes are not capped during the loop, so long literal text is
        // caught here.
        if (slots.size() > maxLength) {
            throw new IllegalArgumentException("Pattern longer than " + maxLength);
        }
        return slots;
    }

    /**
     * Each call builds a new array: a/A lower or upper letters, d digits, s the 32 specials, c/v
     * and C/V consonants or vowels in either case, h/H hex digits, x printable ASCII.
     */
    private static char[] placeholderPool(char c) {
        switch (c) {
            case 'a': return LOWER_CHARS.toCharArray();
            case 'A': return UPPER_CHARS.toCharArray();
            case 'd': return DIGIT_CHARS.toCharArray();
            case 's': return SPECIAL_CHARS.toCharArray();
            case 'c': return CONSONANTS.toCharArray();
            case 'v': return VOWELS.toCharArray();
            case 'C': return CONSONANTS.toUpperCase().toCharArray();
            case 'V': return VOWELS.toUpperCase().toCharArray();
            case 'h': return "0123456789abcdef".toCharArray();
            case 'H': return "0123456789ABCDEF".toCharArray();
            case 'x': return asciiPrintable();
            default: return null; // literal
        }
    }

    /** Pool for the 'x' pattern char: printable ASCII 33..126 (excludes space). */
    private static char[] asciiPrintable() {
        // 94 characters, from '!' (33) to '~' (126) inclusive.
        char[] out = new char[94];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (33 + i);
        }
        return out;
    }

    // Bundled wordlist

    /** The bundled English wordlist (one word per line), lazily loaded once. */
    public static synchronized String[] getBundledWordlist() {
        // Lines are trimmed and blank or '#' lines skipped; a missing resource makes
        // getResourceAsStream return null, the reader constructor then throws, and that surfaces
        // as IllegalStateException.
        if (effWordlist == null) {
            java.util.List<String> words = new java.util.ArrayList<>(7776);
            try {
                InputStream is = PasswordGeneratorEngine.class.getResourceAsStream(EFF_WORDLIST_RESOURCE);
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            words.add(line);
                        }
                    }
                } finally {
                    br.close();
                }
            } catch (Exception e) {
                throw new IllegalStateException("Bundled wordlist unavailable: " + e.getMessage(), e);
            }
            // Every later caller receives this same cached array instance.
            effWordlist = words.toArray(new String[0]);
        }
        return effWordlist;
    }

    /** The bundled German wordlist (one entry per line), lazily loaded once. */
    public static synchronized String[] getBundledWordlistDE() {
        // Same loading scheme as the English list, applied to the German resource.
        if (deWordlist == null) {
            java.util.List<String> words = new java.util.ArrayList<>(7776);
            try {
                InputStream is = PasswordGeneratorEngine.class.getResourceAsStream(DE_WORDS_RESOURCE);
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            words.add(line);
                        }
                    }
                } finally {
                    br.close();
                }
            } catch (Exception e) {
                throw new IllegalStateException("Bundled wordlist unavailable: " + e.getMessage(), e);
            }
            deWordlist = words.toArray(new String[0]);
        }
        return deWordlist;
    }

    /** The bundled French wordlist (one entry per line), lazily loaded once. */
    public static synchronized String[] getBundledWordlistFR() {
        // Same loading scheme as the English list, applied to the French resource.
        if (frWordlist == null) {
            java.util.List<String> words = new java.util.ArrayList<>(7776);
            try {
                InputStream is = PasswordGeneratorEngine.class.getResourceAsStream(FR_WORDS_RESOURCE);
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            words.add(line);
                        }
                    }
                } finally {
                    br.close();
                }
            } catch (Exception e) {
                throw new IllegalStateException("Bundled wordlist unavailable: " + e.getMessage(), e);
            }
            frWordlist = words.toArray(new String[0]);
        }
        return frWordlist;
    }

    /**
     * A bundled column wordlist, lazily loaded once as table[render][entry];
     * returns the column for the given render.
     */
    public static synchronized String[] getBundledWordlist(int wordlist, int render) {
        // The render is checked before the wordlist id and before any loading.
        if (render < 0 || render > 2) {
            throw new IllegalArgumentException("Unknown render: " + render);
        }
        String[][] columns;
        switch (wordlist) {
            case PasswordGenSpec.WORDLIST_CN_WORDS:
                if (cnWordsColumns == null) {
                    // Loaded on first request for this id and kept; the three fields of each row
                    // become renders 0, 1 and 2.
                    cnWordsColumns = loadColumnWordlist(CN_WORDS_RESOURCE, 3);
                }
                columns = cnWordsColumns;
                break;
            case PasswordGenSpec.WORDLIST_CN_IDIOMS:
                if (cnIdiomsColumns == null) {
                    cnIdiomsColumns = loadColumnWordlist(CN_IDIOMS_RESOURCE, 3);
                }
                columns = cnIdiomsColumns;
                break;
            case PasswordGenSpec.WORDLIST_AR_WORDS:
                if (arWordsColumns == null) {
                    arWordsColumns = loadColumnWordlist(AR_WORDS_RESOURCE, 3);
                }
                columns = arWordsColumns;
                break;
            case PasswordGenSpec.WORDLIST_AR_WORDS_2701:
                if (arWords2701Columns == null) {
                    arWords2701Columns = loadColumnWordlist(AR_WORDS_2701_RESOURCE, 3);
                }
                columns = arWords2701Columns;
                break;
            default:
                throw new IllegalArgumentException("Unknown wordlist: " + wordlist);
        }
        // Returns a column of the cached table, the same array on every call with this id and
        // render.
        return columns[render];
    }

    /** Reads a tab-separated wordlist with the given column count; rows of another width are skipped. */
    private static String[][] loadColumnWordlist(String resource, int columns) {
        java.util.List<String[]> rows = new java.util.ArrayList<>(7776);
        try {
            InputStream is = PasswordGeneratorEngine.class.getResourceAsStream(resource);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    // split drops trailing empty strings, so a row whose last field is empty has
                    // too few fields and is skipped, as is a row with extra tabs.
                    String[] cols = line.split("\t");
                    if (cols.length != columns) {
                        continue;
                    }
                    rows.add(cols);
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bundled wordlist unavailable: " + e.getMessage(), e);
        }
        // Too few usable rows fails like a missing resource, so no unusable table is ever cached.
        if (rows.size() < MIN_WORDLIST_SIZE) {
            throw new IllegalStateException("Bundled wordlist unavailable: " + resource);
        }
        // Transposes rows into one array per render, so entry i in every column comes from the
        // same row.
        String[][] out = new String[columns][rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            for (int c = 0; c < columns; c++) {
                out[c][i] = rows.get(i)[c];
            }
        }
        return out;
    }

    /**
     * Load a custom wordlist file: one word per line, or diceware-style
     * "12345<tab>word" lines (a line with 2+ whitespace-separated tokens whose
     * first token is a number takes its last token). Blank lines and '#' comments
     * are skipped. The result is de-duplicated and returned only if it still has
     * at least MIN_WORDLIST_SIZE entries.
     */
    public static String[] loadWordlistFile(File file) throws Exception {
        // Insertion-ordered set: a repeated word keeps its first position and counts once toward
        // the size check.
        java.util.LinkedHashSet<String> words = new java.util.LinkedHashSet<>();
        // A missing or unreadable file throws from the FileInputStream constructor and propagates
        // to the caller unwrapped.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] tokens = line.split("\\s+");
                // E.g. "12345\tapple" gives "apple", "12345" alone gives "12345", and "ice cream"
                // gives "ice" because its first token is not a number.
                String word = (tokens.length > 1 && tokens[0].matches("\\d+")) ? tokens[tokens.length - 1] : tokens[0];
                if (word.length() > 0) {
                    words.add(word);
                }
            }
        } finally {
            br.close();
        }
        if (words.size() < MIN_WORDLIST_SIZE) {
            throw new IllegalArgumentException("Wordlist has fewer than " + MIN_WORDLIST_SIZE + " usable words");
        }
        return words.toArray(new String[0]);
    }

    // Entropy math

    /**
     * Exact number of length-{@code length} sequences over classes of the given
     * sizes in which every class j appears at least {@code mins[j]} times:
     * length! times the coefficient of x^length in the product over classes j of
     * sum_{k>=mins[j]} n_j^k x^k / k!, computed with binomial convolutions.
     */
    static BigInteger countWithMinimums(int[] sizes, int[] mins, int length) {
        BigInteger[][] binomial = binomials(length);
        BigInteger[] f = new BigInteger[length + 1];
        Arrays.fill(f, BigInteger.ZERO);
        // f[t] counts length-t strings over the classes processed so far that meet their minimums;
        // before any class only the empty string counts.
        f[0] = BigInteger.ONE;

        for (int j = 0; j < sizes.length; j++) {
            BigInteger[] pow = new BigInteger[length + 1];
            pow[0] = BigInteger.ONE;
            BigInteger nj = BigInteger.valueOf(sizes[j]);
            for (int k = 1; k <= length; k++) {
                pow[k] = pow[k - 1].multiply(nj);
            }
            BigInteger[] g = new BigInteger[length + 1];
            Arrays.fill(g, BigInteger.ZERO);
            // g[t] picks which k of the t positions hold the new class (C(t,k)), fills them n_j^k
            // ways and the rest from f[t-k]; e.g. sizes {2,3}, mins {1,0}, length 2: after class 0
            // f = [0,2,4], after class 1 f[2] = 4 + 2*3*2 = 16, which is 25 strings minus the 9
            // lacking class 0.
            for (int t = 0; t <= length; t++) {
                for (int k = mins[j]; k <= t; k++) {
                    // Zero terms are skipped to save BigInteger multiplications.
                    if (f[t - k].signum() == 0) {
                        continue;
                    }
                    g[t] = g[t].add(binomial[t][k].multiply(pow[k]).multiply(f[t - k]));
                }
            }
            f = g;
        }
        return f[length];
    }

    /** n * (n-1) * ... * (n-length+1), the number of no-repeat sequences. */
    static BigInteger fallingFactorial(int n, int length) {
        // For length 0 the empty product is 1.
        BigInteger result = BigInteger.ONE;
        for (int i = 0; i < length; i++) {
            result = result.multiply(BigInteger.valueOf(n - i));
        }
        return result;
    }

    /** Pascal-triangle binomial coefficients C(t, k) for 0 <= k <= t <= max. */
    private static BigInteger[][] binomials(int max) {
        BigInteger[][] c = new BigInteger[max + 1][];
        for (int t = 0; t <= max; t++) {
            c[t] = new BigInteger[t + 1];
            // For t = 0 both assignments hit the same single cell.
            c[t][0] = c[t][t] = BigInteger.ONE;
            for (int k = 1; k < t; k++) {
                c[t][k] = c[t - 1][k - 1].add(c[t - 1][k]);
            }
        }
        return c;
    }

    /** log2 of a BigInteger; 0 for non-positive values. Large values are shifted down to 52 bits first. */
    static double log2(BigInteger v) {
        // Non-positive values yield 0, which callers then report as zero bits.
        if (v.signum() <= 0) {
            return 0.0d;
        }
        int bitLength = v.bitLength();
        // Up to 52 bits the conversion to double is exact.
        if (bitLength <= 52) {
            return Math.log(v.doubleValue()) * INV_LN2;
        }
        // Keeps the leading 52 bits, so log2(v) = shift + log2(top) apart from the discarded low
        // bits; e.g. a 100-bit value is shifted by 48.
        BigInteger top = v.shiftRight(bitLength - 52);
        return (bitLength - 52) + Math.log(top.doubleValue()) * INV_LN2;
    }

    static double log2(double v) {
        return Math.log(v) * INV_LN2;
    }

    // Char[]-only helpers

    /** Removes duplicate characters (order not preserved); returns a copy and wipes the input. */
    public static char[] removeDuplicateChars(char[] input) {
        // A duplicate at j is overwritten by the last live character and j is retried, e.g. "aab"
        // becomes "ab" and "abca" becomes "abc".
        int unique = input.length;
        for (int i = 0; i < unique; i++) {
            for (int j = i + 1; j < unique; j++) {
                if (input[i] == input[j]) {
                    input[j] = input[unique - 1];
                    unique--;
                    j--;
                }
            }
        }
        char[] output = Arrays.copyOf(input, unique);
        // The input is filled with '*' after copying, so callers must not rely on it afterwards.
        Arrays.fill(input, '*');
        return output;
    }

    private static char[] filterChars(char[] input, String remove) {
        // With nothing to remove the input array itself is returned, not a copy.
        if (remove == null || remove.length() == 0) {
            return input;
        }
        char[] out = new char[input.length];
        int n = 0;
        for (char c : input) {
            if (remove.indexOf(c) < 0) {
                out[n++] = c;
            }
        }
        return Arrays.copyOf(out, n);
    }

    private static void capitalizeFirst(char[] word) {
        if (word.length > 0) {
            word[0] = Character.toUpperCase(word[0]);
        }
    }

    private static char[] appendChar(char[] word, char c) {
        char[] out = Arrays.copyOf(word, word.length + 1);
        out[word.length] = c;
        // The old buffer is overwritten once its contents are in the longer copy.
        Arrays.fill(word, '*');
        return out;
    }

    private static char[] joinWipe(char[][] parts, String separator) {
        int total = 0;
        for (char[] part : parts) {
            total += part.length;
        }
        // Separators go only between parts: n parts need n - 1 of them, and zero parts need none.
        total += separator.length() * Math.max(0, parts.length - 1);
        char[] out = new char[total];
        int pos = 0;
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                separator.getChars(0, separator.length(), out, pos);
                pos += separator.length();
            }
            System.arraycopy(parts[i], 0, out, pos, parts[i].length);
            pos += parts[i].length;
            Arrays.fill(parts[i], '*');
        }
        return out;
    }

    /**
     * The spec's character classes with exclusions applied, their minimums and,
     * once sealed, the combined pool and a character-to-class lookup.
     */
    private static class ResolvedClasses {
        /**
         * Class pools in add order; index i here matches mins[i] and the values stored in classOf.
         */
        final java.util.List<char[]> classes = new java.util.ArrayList<>();
        int[] mins = new int[0];
        char[] combined = new char[0];
        private final java.util.List<Integer> minList = new java.util.ArrayList<>();
        /**
         * Null until seal; a character present in more than one class maps to the highest index,
         * since later puts overwrite earlier ones.
         */
        private java.util.Map<Character, Integer> classOf = null;

        void add(char[] chars, int min) {
            classes.add(chars);
            minList.add(Integer.valueOf(min));
        }

        void seal() {
            mins = new int[minList.size()];
            for (int i = 0; i < mins.length; i++) {
                mins[i] = minList.get(i).intValue();
            }
            int total = 0;
            for (char[] cls : classes) {
                total += cls.length;
            }
            combined = new char[total];
            classOf = new java.util.HashMap<>();
            int pos = 0;
            for (int i = 0; i < classes.size(); i++) {
                for (char c : classes.get(i)) {
                    combined[pos++] = c;
                    classOf.put(c, i);
                }
            }
        }

        int[] sizes() {
            int[] sizes = new int[classes.size()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = classes.get(i).length;
            }
            return sizes;
        }

        boolean anyMinimum() {
            for (int min : mins) {
                if (min > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * -1 for characters outside every class; countByClass skips those.
         */
        int classIndexOf(char c) {
            Integer idx = classOf.get(c);
            return (idx == null) ? -1 : idx.intValue();
        }

        int[] countByClass(char[] password) {
            int[] counts = new int[classes.size()];
            for (char c : password) {
                int idx = classIndexOf(c);
                if (idx >= 0) {
                    counts[idx]++;
                }
            }
            return counts;
        }
    }
}
