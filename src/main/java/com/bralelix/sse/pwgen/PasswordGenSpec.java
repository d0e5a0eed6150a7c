package com.bralelix.sse.pwgen;

/**
 * Specification for a single password-generation request.
 *
 * <p>Plain mutable fields are used.  Callers set only the fields relevant to
 * their chosen {@link #mode}.
 *
 */
public class PasswordGenSpec {

	// ------------------------------------------------------------------ mode

	/**
	 * Generation mode.  Use one of the {@code MODE_*} constants.
	 */
	public int mode = MODE_CHARACTERS;

	/**
	 * Plain int codes. Nothing in this class checks that mode holds one of them.
	 */
	public static final int MODE_CHARACTERS  = 0; // configured characters
	public static final int MODE_PASSPHRASE  = 1; // dictionary words
	public static final int MODE_PRONOUNCEABLE = 2; // syllable-based words
	public static final int MODE_PIN         = 3; // numeric pin
	public static final int MODE_PATTERN     = 4; // pattern-based generation

	// ------------------------------------------------------------------ characters mode settings

	/** Target password length. */
	public int length = 16;

	/** Include lower-case letters ({@code a-z}). Applies to {@link #MODE_CHARACTERS}. */
	public boolean lowerAlpha = true;

	/** Include upper-case letters ({@code A-Z}). Applies to {@link #MODE_CHARACTERS}. */
	public boolean upperAlpha = true;

	/** Include digits ({@code 0-9}). Applies to {@link #MODE_CHARACTERS}. */
	public boolean digits = true;

	/** Include special characters. Applies to {@link #MODE_CHARACTERS}. */
	public boolean specials = true;

	/**
	 * Minimum number of lower-case characters that must appear.
	 * Used only for {@link #MODE_CHARACTERS} when {@link #lowerAlpha} is true.
	 */
	public int minLowerAlpha = 1;

	/**
	 * Minimum number of upper-case characters that must appear.
	 * Used only for {@link #MODE_CHARACTERS} when {@link #upperAlpha} is true.
	 */
	public int minUpperAlpha = 1;

	/**
	 * Minimum number of digits that must appear.
	 * Used only for {@link #MODE_CHARACTERS} when {@link #digits} is true.
	 */
	public int minDigits = 1;

	/**
	 * Minimum number of special characters that must appear.
	 * Used only for {@link #MODE_CHARACTERS} when {@link #specials} is true.
	 */
	public int minSpecials = 1;

	/**
	 * Custom character set used instead of the built-in groups.
	 * Applies to {@link #MODE_CHARACTERS} only.
	 */
	public String customCharset = null;

	/**
	 * Characters to exclude from the generated password.
	 */
	public String excludeChars = "";

	/**
	 * When true, common look-alike characters are excluded.
	 */
	public boolean excludeLookAlikes = false;

	/**
	 * When true, no character may appear more than once.
	 */
	public boolean noRepeats = false;

	// ------------------------------------------------------------------ passphrase mode settings

	/** Number of words in the passphrase. Applies to {@link #MODE_PASSPHRASE}. */
	public int wordCount = 6;

	/**
	 * Separator between words.  May be an empty string (no separator).
	 * Applies to {@link #MODE_PASSPHRASE}.
	 */
	public String separator = "-";

	/** Capitalization style.  Use one of the {@code CAP_*} constants. */
	public int capitalization = CAP_LOWER;

	/**
	 * Values stored in capitalization. Nothing here restricts which modes read it.
	 */
	public static final int CAP_LOWER  = 0;
	public static final int CAP_FIRST  = 1;
	public static final int CAP_UPPER  = 2;
	public static final int CAP_RANDOM = 3;

	/**
	 * When true, add a random digit.  Applies to {@link #MODE_PASSPHRASE}.
	 */
	public boolean phraseAddDigit   = false;

	/**
	 * When true, add a random special character.
	 * Applies to {@link #MODE_PASSPHRASE}.
	 */
	public boolean phraseAddSpecial = false;

	/**
	 * Custom word list.  {@code null} means use a bundled list
	 * (identified by {@link #bundledWordlist}).
	 */
	public String[] customWordlist = null;

	/**
	 * Identifier for one of the bundled word lists.  Use one of the
	 * {@code WORDLIST_*} constants.
	 */
	public int bundledWordlist = WORDLIST_EFF;

	// Bundled word lists
	public static final int WORDLIST_EFF       = 0;
	/**
	 * bundledWordlist holds these numbers, so renumbering them changes which list a given value
	 * selects.
	 */
	public static final int WORDLIST_CN_WORDS  = 1;
	public static final int WORDLIST_CN_IDIOMS = 2;
	public static final int WORDLIST_AR_WORDS  = 3;
	public static final int WORDLIST_DE_WORDS  = 4;
	public static final int WORDLIST_FR_WORDS  = 5;
	/**
	 * A separate identifier from WORDLIST_AR_WORDS, not an alias for it.
	 */
	public static final int WORDLIST_AR_WORDS_2701 = 6;

	/**
	 * How the chosen script word list is rendered in the output.
	 */
	public int scriptRender = RENDER_HANZI;

	/**
	 * The example glyphs and syllables after each constant show the output form each setting
	 * produces.
	 */
	public static final int RENDER_HANZI         = 0; // 券商
	public static final int RENDER_PINYIN        = 1; // quan3shang1
	public static final int RENDER_PINYIN_TONED  = 2; // quàn shāng

	// ------------------------------------------------------------------ pronounceable mode settings

	/**
	 * Number of syllables per generated word.
	 * Applies to {@link #MODE_PRONOUNCEABLE}.
	 */
	public int syllableCount = 4;

	/**
	 * When true, add digits to the password.
	 * Applies to {@link #MODE_PRONOUNCEABLE}.
	 */
	public boolean proAddDigits = true;

	/**
	 * When true, capitalize one random letter.
	 * Applies to {@link #MODE_PRONOUNCEABLE}.
	 */
	public boolean proCapitalizeOne = true;

	/**
	 * Separator placed between syllables.  May be an empty string.
	 * Applies to {@link #MODE_PRONOUNCEABLE}.
	 */
	public String proSeparator = "";

	// ------------------------------------------------------------------ pin mode settings

	/**
	 * Number of digits in the PIN.
	 * Applies to {@link #MODE_PIN}.
	 */
	public int pinLength = 6;

	// ------------------------------------------------------------------ pattern mode settings

	/**
	 * Pattern string.
	 * Applies to {@link #MODE_PATTERN}.
	 */
	public String pattern = "";
}
