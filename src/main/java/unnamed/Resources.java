/*
 * Holds compile-time integer identifiers in two nested groups, Layout and Id, each field a public
 * static final int with a literal value. Nothing here runs; other code reads the values by name.
 * Because each value is a constant expression, the compiler copies it into every class that uses
 * it, so editing a number here only takes effect in callers that are recompiled. Within each group
 * the fields are listed in name order by character code, and their values rise in that same order.
 * No value appears twice, either within a group or across the two groups.
 */
package unnamed;

/**
 * It declares no fields or methods of its own and only acts as a namespace. Both nested classes
 * are static, so their constants are reached as Resources.Layout.name or Resources.Id.name without
 * creating any instance.
 */
public final class Resources {

    /**
     * Its 48 values form two runs of consecutive integers: 2131296256 to 2131296283, which is 28
     * fields, and 2131296293 to 2131296312, which is 20 fields. To keep every value distinct, a
     * new constant needs a number outside both runs and outside the range used by Id.
     */
    public static final class Layout {
        /**
         * This is the lowest value in Layout. It is 130879 above Id's highest value, 2131165377,
         * so the ranges of the two groups do not overlap.
         */
        public static final int abc_action_bar_title_item=2131296256;
        public static final int abc_action_bar_up_container=2131296257;
        public static final int abc_action_menu_item_layout=2131296258;
        public static final int abc_action_menu_layout=2131296259;
        public static final int abc_action_mode_bar=2131296260;
        public static final int abc_action_mode_close_item_material=2131296261;
        public static final int abc_activity_chooser_view=2131296262;
        public static final int abc_activity_chooser_view_list_item=2131296263;
        public static final int abc_alert_dialog_button_bar_material=2131296264;
        public static final int abc_alert_dialog_material=2131296265;
        public static final int abc_alert_dialog_title_material=2131296266;
        public static final int abc_cascading_menu_item_layout=2131296267;
        public static final int abc_dialog_title_material=2131296268;
        public static final int abc_expanded_menu_layout=2131296269;
        public static final int abc_list_menu_item_checkbox=2131296270;
        public static final int abc_list_menu_item_icon=2131296271;
        public static final int abc_list_menu_item_layout=2131296272;
        public static final int abc_list_menu_item_radio=2131296273;
        public static final int abc_popup_menu_header_item_layout=2131296274;
        public static final int abc_popup_menu_item_layout=2131296275;
        public static final int abc_screen_content_include=2131296276;
        public static final int abc_screen_simple=2131296277;
        public static final int abc_screen_simple_overlay_action_mode=2131296278;
        public static final int abc_screen_toolbar=2131296279;
        public static final int abc_search_dropdown_item_icons_2line=2131296280;
        public static final int abc_search_view=2131296281;
        public static final int abc_select_dialog_material=2131296282;
        public static final int abc_tooltip=2131296283;
        /**
         * The step from the previous field is ten, from 2131296283 to 2131296293, and it is the
         * only gap in Layout. No field in this class holds any of the nine values in between.
         */
        public static final int interstitial_ad_layout = 2131296293;
        public static final int notification_action=2131296294;
        public static final int notification_action_tombstone=2131296295;
        public static final int notification_media_action=2131296296;
        public static final int notification_media_cancel_action=2131296297;
        public static final int notification_template_big_media=2131296298;
        public static final int notification_template_big_media_custom=2131296299;
        public static final int notification_template_big_media_narrow=2131296300;
        public static final int notification_template_big_media_narrow_custom=2131296301;
        public static final int notification_template_custom_big=2131296302;
        public static final int notification_template_icon_group=2131296303;
        public static final int notification_template_lines_media=2131296304;
        public static final int notification_template_media=2131296305;
        public static final int notification_template_media_custom=2131296306;
        public static final int notification_template_part_chronometer=2131296307;
        public static final int notification_template_part_time=2131296308;
        public static final int select_dialog_item_material=2131296309;
        public static final int select_dialog_multichoice_material=2131296310;
        public static final int select_dialog_singlechoice_material=2131296311;
        /**
         * This is the highest value in Layout. The next integer, 2131296313, is held by no field
         * in either group.
         */
        public static final int support_simple_spinner_dropdown_item=2131296312;
    }

    /**
     * Its 148 fields have values rising from 2131165184 to 2131165377. That range spans 194
     * integers, and 46 of them are skipped in fifteen separate gaps. Because of the gaps, a
     * field's value cannot be computed from its position in the list.
     */
    public static final class Id {
        /**
         * The six upper-case names come first because name order here is by character code, which
         * puts capitals before lower-case letters. Their values still rise with that order,
         * running from 2131165184 to 2131165192.
         */
        public static final int ALT = 2131165184;
        public static final int CTRL = 2131165185;
        /**
         * Two values, 2131165186 and 2131165187, are skipped before this field. Gaps of one to ten
         * numbers recur further down the list.
         */
        public static final int FUNCTION = 2131165188;
        public static final int META = 2131165190;
        public static final int SHIFT = 2131165191;
        public static final int SYM = 2131165192;
        public static final int action0=2131165193;
        public static final int action_bar=2131165194;
        public static final int action_bar_activity_content=2131165195;
        public static final int action_bar_container=2131165196;
        public static final int action_bar_root=2131165197;
        public static final int action_bar_spinner=2131165198;
        public static final int action_bar_subtitle=2131165199;
        public static final int action_bar_title=2131165200;
        public static final int action_container=2131165201;
        public static final int action_context_bar=2131165202;
        public static final int action_divider=2131165203;
        public static final int action_image=2131165204;
        public static final int action_menu_divider=2131165205;
        public static final int action_menu_presenter=2131165206;
        public static final int action_mode_bar=2131165207;
        public static final int action_mode_bar_stub=2131165208;
        public static final int action_mode_close_button=2131165209;
        /**
         * The single value 2131165210 is skipped here, between action_mode_close_button and
         * action_text.
         */
        public static final int action_text=2131165211;
        public static final int actions=2131165212;
        public static final int activity_chooser_view_content=2131165213;
        public static final int add=2131165214;
        public static final int adjust_height=2131165215;
        public static final int adjust_width=2131165216;
        public static final int alertTitle=2131165217;
        public static final int all=2131165218;
        public static final int always=2131165219;
        public static final int async=2131165220;
        public static final int auto=2131165221;
        public static final int beginning=2131165222;
        public static final int blocking=2131165223;
        public static final int bottom=2131165224;
        public static final int buttonPanel=2131165230;
        public static final int cancel_action=2131165231;
        public static final int center=2131165232;
        public static final int center_horizontal=2131165235;
        public static final int center_vertical=2131165236;
        public static final int checkbox=2131165237;
        public static final int chronometer=2131165240;
        public static final int clip_horizontal=2131165241;
        public static final int clip_vertical=2131165242;
        public static final int collapseActionView=2131165243;
        public static final int content=2131165244;
        public static final int contentPanel=2131165245;
        /**
         * This is the widest step in Id, eleven up from contentPanel (2131165245 to 2131165256),
         * which leaves ten values unused.
         */
        public static final int custom=2131165256;
        public static final int customPanel=2131165257;
        public static final int dark=2131165258;
        public static final int decor_content_parent=2131165259;
        public static final int default_activity_button=2131165260;
        public static final int disableHome=2131165261;
        public static final int edit_query=2131165264;
        public static final int end=2131165265;
        public static final int end_padder=2131165266;
        public static final int expand_activities_button=2131165268;
        public static final int expanded_menu=2131165269;
        public static final int fill=2131165275;
        public static final int fill_horizontal=2131165276;
        public static final int fill_vertical=2131165277;
        public static final int forever=2131165279;
        public static final int group_divider=2131165280;
        public static final int home=2131165281;
        public static final int homeAsUp=2131165282;
        public static final int icon=2131165283;
        public static final int icon_group=2131165284;
        public static final int icon_only=2131165285;
        public static final int ifRoom=2131165286;
        public static final int image=2131165287;
        public static final int info=2131165288;
        public static final int interstitial_ad_close_btn = 2131165289;
        public static final int interstitial_ad_webview = 2131165290;
        public static final int italic=2131165291;
        public static final int left=2131165292;
        public static final int light=2131165293;
        public static final int line1=2131165294;
        public static final int line3=2131165295;
        public static final int listMode=2131165296;
        public static final int list_item=2131165297;
        public static final int media_actions=2131165298;
        public static final int message=2131165299;
        public static final int middle=2131165300;
        public static final int multiply=2131165301;
        public static final int never=2131165302;
        public static final int none=2131165306;
        public static final int normal=2131165307;
        public static final int notification_background=2131165308;
        public static final int notification_main_column=2131165309;
        public static final int notification_main_column_container=2131165310;
        public static final int parentPanel=2131165315;
        public static final int progress_circular=2131165316;
        public static final int progress_horizontal=2131165317;
        public static final int radio=2131165318;
        public static final int right=2131165325;
        public static final int right_icon=2131165326;
        public static final int right_side=2131165327;
        public static final int screen=2131165328;
        public static final int scrollIndicatorDown=2131165329;
        public static final int scrollIndicatorUp=2131165330;
        public static final int scrollView=2131165331;
        public static final int search_badge=2131165332;
        public static final int search_bar=2131165333;
        public static final int search_button=2131165334;
        public static final int search_close_btn=2131165335;
        public static final int search_edit_frame=2131165336;
        public static final int search_go_btn=2131165337;
        public static final int search_mag_icon=2131165338;
        public static final int search_plate=2131165339;
        public static final int search_src_text=2131165340;
        public static final int search_voice_btn=2131165341;
        public static final int select_dialog_listview=2131165342;
        public static final int shortcut=2131165343;
        public static final int showCustom=2131165344;
        public static final int showHome=2131165345;
        public static final int showTitle=2131165346;
        public static final int spacer=2131165347;
        public static final int split_action_bar=2131165348;
        public static final int src_atop=2131165349;
        public static final int src_in=2131165350;
        public static final int src_over=2131165351;
        public static final int standard=2131165352;
        public static final int start=2131165353;
        public static final int status_bar_latest_event_content=2131165354;
        public static final int submenuarrow=2131165355;
        public static final int submit_area=2131165356;
        public static final int tabMode=2131165357;
        public static final int tag_transition_group=2131165358;
        public static final int tag_unhandled_key_event_manager=2131165359;
        public static final int tag_unhandled_key_listeners=2131165360;
        public static final int text=2131165361;
        public static final int text2=2131165362;
        public static final int textSpacerNoButtons=2131165363;
        public static final int textSpacerNoTitle=2131165364;
        public static final int time=2131165365;
        public static final int title=2131165366;
        public static final int titleDividerNoCustom=2131165367;
        public static final int title_template=2131165368;
        public static final int top=2131165370;
        public static final int topPanel=2131165371;
        public static final int uniform=2131165372;
        public static final int up=2131165373;
        public static final int useLogo=2131165374;
        public static final int wide=2131165375;
        public static final int withText=2131165376;
        /**
         * This is the highest value in Id. Subtracting the 148 fields from the 194 integers
         * between 2131165184 and this value gives the 46 skipped numbers.
         */
        public static final int wrap_content=2131165377;
    }
}
