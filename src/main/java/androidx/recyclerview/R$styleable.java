/*
 * Groups attribute ids into int arrays, one array per styleable name. Index constants exist only
 * for the RecyclerView array, and each one names the position of one entry within it.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    /**
     * ColorStateListItem and GradientColorItem both begin with the same id, 16843173, so one id
     * can appear in several arrays.
     */
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903086, 2130903733};
    public static int[] FontFamily = {2130903604, 2130903605, 2130903606, 2130903607, 2130903608, 2130903609, 2130903610, 2130903611};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903602, 2130903612, 2130903613, 2130903614, 2130904402};
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};
    /**
     * This array has twelve entries at positions 0 to 11, and the twelve RecyclerView_ constants
     * below cover each position exactly once.
     */
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903746, 2130904068, 2130904138, 2130904149};
    /**
     * Each constant is an index into RecyclerView, so reverseLayout 9 reads RecyclerView[9];
     * array and indices must change together.
     */
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    /**
     * android_orientation is 0 even though it is declared after 1 and 2, so declaration order does
     * not follow index order.
     */
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
}
