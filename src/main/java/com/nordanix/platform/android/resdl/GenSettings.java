/*
 * Holds fixed tables for sixteen device variants, where position i in each non-null array
 * describes the same variant. The two key arrays name a lookup key per variant, and
 * NATIVE_BUILD_VARIANTS gives each variant one of three build numbers. The three two-dimensional
 * arrays list the resource files each variant needs, with their byte sizes and checksums, matched
 * row for row and column for column. The class holds only these static final references and has no
 * methods, so readers index the arrays directly by variant position.
 */
package com.nordanix.platform.android.resdl;

/**
 * Only static fields. It declares no constructor, so Java supplies a public no-argument one, and
 * as a final class it cannot be subclassed.
 */
public final class GenSettings
{

	/**
	 * Sixteen keys in four blocks of four. The first block has no suffix after the resolution
	 * part, and the later blocks add -ATITC, -DXTC and -PVRTC. Within a block the resolution parts
	 * run HVGA, WVGA, DVGA, QXGA, so index 4 * block + resolution picks a key; for example, index
	 * 9 is the WVGA key of the -DXTC block.
	 */
	public static final String[] SPECIAL_FILE_URL_KEYS = new String[]{ "Glu-Special-File-URL-HVGA",
	                                                                  "Glu-Special-File-URL-WVGA",
	                                                                  "Glu-Special-File-URL-DVGA",
	                                                                  "Glu-Special-File-URL-QXGA",
	                                                                  "Glu-Special-File-URL-HVGA-ATITC",
	                                                                  "Glu-Special-File-URL-WVGA-ATITC",
	                                                                  "Glu-Special-File-URL-DVGA-ATITC",
	                                                                  "Glu-Special-File-URL-QXGA-ATITC",
	                                                                  "Glu-Special-File-URL-HVGA-DXTC",
	                                                                  "Glu-Special-File-URL-WVGA-DXTC",
	                                                                  "Glu-Special-File-URL-DVGA-DXTC",
	                                                                  "Glu-Special-File-URL-QXGA-DXTC",
	                                                                  "Glu-Special-File-URL-HVGA-PVRTC",
	                                                                  "Glu-Special-File-URL-WVGA-PVRTC",
	                                                                  "Glu-Special-File-URL-DVGA-PVRTC",
	                                                                  "Glu-Special-File-URL-QXGA-PVRTC" };
	/**
	 * Same order as SPECIAL_FILE_URL_KEYS with the Primary prefix, so equal indexes name the same
	 * variant in both arrays.
	 */
	public static final String[] SPECIAL_PRIMARY_URL_KEYS  = new String[]{ "Glu-Primary-File-URL-HVGA",
	                                                                  "Glu-Primary-File-URL-WVGA",
	                                                                  "Glu-Primary-File-URL-DVGA",
	                                                                  "Glu-Primary-File-URL-QXGA",
	                                                                  "Glu-Primary-File-URL-HVGA-ATITC",
	                                                                  "Glu-Primary-File-URL-WVGA-ATITC",
	                                                                  "Glu-Primary-File-URL-DVGA-ATITC",
	                                                                  "Glu-Primary-File-URL-QXGA-ATITC",
	                                                                  "Glu-Primary-File-URL-HVGA-DXTC",
	                                                                  "Glu-Primary-File-URL-WVGA-DXTC",
	                                                                  "Glu-Primary-File-URL-DVGA-DXTC",
	                                                                  "Glu-Primary-File-URL-QXGA-DXTC",
	                                                                  "Glu-Primary-File-URL-HVGA-PVRTC",
	                                                                  "Glu-Primary-File-URL-WVGA-PVRTC",
	                                                                  "Glu-Primary-File-URL-DVGA-PVRTC",
	                                                                  "Glu-Primary-File-URL-QXGA-PVRTC" };
	/**
	 * Repeats 0, 1, 2, 0 in each block of four, so only the resolution position decides the value
	 * and the compression suffix does not. Rows with value 1 list three resource files including
	 * wvga.big, rows with value 2 list three including vga.big, and rows with value 0 list one
	 * file.
	 */
	public static final int[]  NATIVE_BUILD_VARIANTS       = new int[]{ 0, 1, 2, 0,
	                                                               0, 1, 2, 0,
	                                                               0, 1, 2, 0,
	                                                               0, 1, 2, 0 };

	/**
	 * Null rather than an array, so any code must check for null before indexing it or reading its
	 * length.
	 */
	public static final long[] SPECIAL_PRIMARY_CHECKSUMS = null;

	/**
	 * Also null, so the same null check applies here as for SPECIAL_PRIMARY_CHECKSUMS.
	 */
	public static final long[] SPECIAL_PRIMARY_LENGTHS   = null;

	// Required resource files
	public static final String[][] SPECIAL_RES_FILENAME_ARRAY = new String[][]{
		{ "zombsniper_noblood.big" },
		{ "zombsniper_noblood.big", "wvga.big", "CK_Zombie800Android_noblood.3gp" },
		{ "zombsniper_noblood.big", "vga.big", "CK_Zombie1024Android_noblood.3gp" },
		{ "zombsniper_noblood.big" },
		{ "zombsniper_noblood.big" },
		{ "zombsniper_noblood.big", "wvga.big", "CK_Zombie800Android_noblood.3gp" },
		{ "zombsniper_noblood.big", "vga.big", "CK_Zombie1024Android_noblood.3gp" },
		{ "zombsniper_noblood.big" },
		{ "zombsniper_noblood.big" },
		{ "zombsniper_noblood.big", "wvga.big", "CK_Zombie800Android_noblood.3gp" },
		{ "zombsniper_noblood.big", "vga.big", "CK_Zombie1024Android_noblood.3gp" },
		{ "zombsniper_noblood.big" },
		{ "zombsniper_noblood.big" },
		{ "zombsniper_noblood.big", "wvga.big", "CK_Zombie800Android_noblood.3gp" },
		{ "zombsniper_noblood.big", "vga.big", "CK_Zombie1024Android_noblood.3gp" },
		{ "zombsniper_noblood.big" } };

	/**
	 * Byte sizes matched to SPECIAL_RES_FILENAME_ARRAY by row and column. For example, row 1 gives
	 * 283623597, 11420489 and 7311032, totalling 302355118 bytes, and row 2 totals 309236342. Each
	 * value fits below Integer.MAX_VALUE (2147483647), but adding several of them in int can
	 * overflow: eight copies of 283623597 make 2268988776.
	 */
	public static final int[][]    SPECIAL_RES_FILESIZE_ARRAY = new int[][]{ { 283623597 },
	                                                                    { 283623597, 11420489,  7311032 },
	                                                                    { 283623597, 18302030,  7310715 },
	                                                                    { 283623597 },
	                                                                    { 283623597 },
	                                                                    { 283623597, 11420489,  7311032 },
	                                                                    { 283623597, 18302030,  7310715 },
	                                                                    { 283623597 },
	                                                                    { 283623597 },
	                                                                    { 283623597, 11420489,  7311032 },
	                                                                    { 283623597, 18302030,  7310715 },
	                                                                    { 283623597 },
	                                                                    { 283623597 },
	                                                                    { 283623597, 11420489,  7311032 },
	                                                                    { 283623597, 18302030,  7310715 },
	                                                                    { 283623597 } };

	/**
	 * Checksums in the same row and column layout as the names and sizes. They are long because
	 * values such as 1180347688478 exceed the int range. The shared first file has the same
	 * checksum in every row, and rows 1 and 2 differ only in their second and third entries,
	 * matching their different second and third file names.
	 */
	public static final long[][]   SPECIAL_RES_CHECKSUM_ARRAY = new long[][]{ { 1180347688478L },
	                                                                     { 1180347688478L, 46689894301L, 32713791862L },
	                                                                     { 1180347688478L, 75053143395L, 32928251768L },
	                                                                     { 1180347688478L },
	                                                                     { 1180347688478L },
	                                                                     { 1180347688478L, 46689894301L, 32713791862L },
	                                                                     { 1180347688478L, 75053143395L, 32928251768L },
	                                                                     { 1180347688478L },
	                                                                     { 1180347688478L },
	                                                                     { 1180347688478L, 46689894301L, 32713791862L },
	                                                                     { 1180347688478L, 75053143395L, 32928251768L },
	                                                                     { 1180347688478L },
	                                                                     { 1180347688478L },
	                                                                     { 1180347688478L, 46689894301L, 32713791862L },
	                                                                     { 1180347688478L, 75053143395L, 32928251768L },
	                                                                     { 1180347688478L } };
}
