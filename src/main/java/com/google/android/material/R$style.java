package com.google.android.material;

/**
 * Style resource IDs for the library's packaged styles, one constant per style. Each value is a
 * resource ID assigned at build time, so code should refer to these names rather than copy the
 * numbers.
 */
public abstract class R$style {

    /**
     * The IDs are not contiguous. Each constant stands alone and is compared only by equality,
     * never used as an index or range.
     */
    public static final int MaterialAlertDialog_MaterialComponents = 2132017449;

    public static final int TextAppearance_AppCompat_Caption = 2132017595;

    public static final int Theme_Design_Light_BottomSheetDialog = 2132017742;

    public static final int Widget_AppCompat_AutoCompleteTextView = 2132017948;

    public static final int Widget_Design_BottomSheet_Modal = 2132018015;

    public static final int Widget_Design_FloatingActionButton = 2132018017;

    public static final int Widget_Design_TextInputEditText = 2132018022;

    public static final int Widget_Design_TextInputLayout = 2132018023;

    public static final int Widget_Material3_SideSheet = 2132018157;

    public static final int Widget_MaterialComponents_BottomAppBar = 2132018196;

    public static final int Widget_MaterialComponents_Button = 2132018204;

    public static final int Widget_MaterialComponents_Chip_Action = 2132018218;

    public static final int Widget_MaterialComponents_CircularProgressIndicator = 2132018223;

    public static final int Widget_MaterialComponents_CompoundButton_CheckBox = 2132018228;

    public static final int Widget_MaterialComponents_CompoundButton_RadioButton = 2132018229;

    public static final int Widget_MaterialComponents_MaterialButtonToggleGroup = 2132018236;

    public static final int Widget_MaterialComponents_MaterialCalendar = 2132018237;

    public static final int Widget_MaterialComponents_ProgressIndicator = 2132018272;

    public static final int Widget_MaterialComponents_TimePicker_Clock = 2132018296;

    public static final int Widget_MaterialComponents_Toolbar = 2132018304;
}
