/*
 * Declares integer codes for extended-profile fields: spoken languages, a UTC offset default,
 * After and Relationship choices, sex, and date-of-birth privacy and defaults. Most fields pair a
 * zero default with positive codes, while the UTC offset, date-of-birth parts and spoken language
 * default to negative values.
 */
package com.melmelia.norverex.constants;

public final class ExtendedProfileConstants {
	
	/**
	 *  Spoken Languages
	 */
	public static final int LANGUAGE_ENGLISH				= 1;
	/**
	 * Language codes are neither alphabetical nor consecutive: 2, 5, 7, 8, 9, 23, 26, 38 and 40
	 * are skipped, so a value from 1 to 45 isn't always a defined language.
	 */
	public static final int LANGUAGE_SPANISH				= 4;
	public static final int LANGUAGE_GERMAN					= 3;
	public static final int LANGUAGE_FRENCH					= 6;
	public static final int LANGUAGE_POLISH					= 10;
	public static final int LANGUAGE_CHINESE_SIMPLIFIED 	= 11;
	public static final int LANGUAGE_RUSSIAN				= 12;
	public static final int LANGUAGE_ITALIAN				= 13;
	public static final int LANGUAGE_ARABIC					= 14;
	public static final int LANGUAGE_PERSIAN_FARSI			= 15;
	public static final int LANGUAGE_GREEK					= 16;
	public static final int LANGUAGE_PORTUGUESE				= 17;
	public static final int LANGUAGE_HINDI					= 18;
	public static final int LANGUAGE_JAPANESE				= 19;
	/**
	 * Latin American Spanish (20) has a code apart from Spanish (4), as Brazilian Portuguese (37)
	 * does from Portuguese (17).
	 */
	public static final int LANGUAGE_LATAM_SPANISH			= 20;
	public static final int LANGUAGE_SLOVAK					= 21;
	public static final int LANGUAGE_CZECH					= 22;
	public static final int LANGUAGE_DANISH					= 24;
	public static final int LANGUAGE_FINNISH				= 25;
	public static final int LANGUAGE_HUNGARIAN				= 27;
	public static final int LANGUAGE_BAHASA_INDONESIA		= 28;
	public static final int LANGUAGE_MALAY					= 29;
	public static final int LANGUAGE_DUTCH					= 30;
	public static final int LANGUAGE_NORWEGIAN				= 31;
	public static final int LANGUAGE_SWEDISH				= 32;
	public static final int LANGUAGE_THAI					= 33;
	public static final int LANGUAGE_TURKISH				= 34;
	public static final int LANGUAGE_VIETNAMESE				= 35;
	public static final int LANGUAGE_KOREAN					= 36;
	public static final int LANGUAGE_BRAZILIAN_PORTUGUESE	= 37;
	public static final int LANGUAGE_ESTONIAN				= 39;
	public static final int LANGUAGE_KAZAKH					= 41;
	public static final int LANGUAGE_LATVIAN				= 42;
	public static final int LANGUAGE_LITHUANIAN				= 43;
	public static final int LANGUAGE_UKRAINIAN				= 44;
	public static final int LANGUAGE_BULGARIAN				= 45;
	
	/** One past the highest language value. */
	public static final int LANGUAGE_END 					= 46;
	
	/** UTC Offsets */
	public static final int	UTC_OFFSET_DEFAULT 	= -100;
	
	/** After Values */
	public static final int AFTER_DEFAULT 		= 0;
	/**
	 * Each After value is its own power of two, so they sit in separate bits; 1 | 4 gives 5, which
	 * no single value uses.
	 */
	public static final int AFTER_FRIENDSHIP 	= 1;
	public static final int AFTER_DATING 		= 2;
	public static final int AFTER_RELATIONSHIP 	= 4;
	public static final int AFTER_NETWORKING 	= 8;
	
	/** Relationship Values */
	public static final int REL_DEFAULT 				= 0;
	/**
	 * Relationship values run from 1 to 6 without gaps, so they don't sit in separate bits: 3
	 * equals 1 | 2.
	 */
	public static final int REL_SINGLE 					= 1;
	public static final int REL_IN_RELATIONSHIP 		= 2;
	public static final int REL_ENGAGED 				= 3;
	public static final int REL_MARRIED 				= 4;
	public static final int REL_ITS_COMPLICATED 		= 5;
	public static final int REL_IN_OPEN_RELATIONSHIP	= 6;

	public static final int SEX_DEFAULT		= 0;
	public static final int SEX_MALE		= 1;
	public static final int SEX_FEMALE		= 2;

	public static final int DOB_PRIVACY_DEFAULT	= 0;
	public static final int DOB_PRIVACY_HIDE_AGE= 1;
	public static final int DOB_PRIVACY_HIDE_DOB= 2;
	/**
	 * These defaults of -2 lie below any real day, month, year or language code.
	 */
	public static final int DOB_DAY_DEFAULT	= -2;
	public static final int DOB_MONTH_DEFAULT	= -2;
	public static final int DOB_YEAR_DEFAULT	= -2;
	public static final int	SPOKEN_LANGUAGE_DEFAULT = -2;
	
}
