package com.velnelia.mecontacts;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int cycle_x10=0x7f040000;
        public static final int shake=0x7f040001;
    }
    public static final class array {
        public static final int cell_actions=0x7f060000;
        public static final int cell_edit_options=0x7f060001;
        public static final int cell_actions_empty=0x7f060002;
        public static final int column_sizes=0x7f060003;
        public static final int grid_styles=0x7f060004;
        public static final int colours=0x7f060005;
        public static final int widget_styles=0x7f060006;
        public static final int widget_actions=0x7f060007;
        public static final int default_actions=0x7f060008;
        public static final int entries_pref_gen_default_action=0x7f060009;
        public static final int entryvalues_pref_gen_default_action=0x7f06000a;
        public static final int widget_types=0x7f06000b;
        public static final int widget_cell_conf_actions=0x7f06000c;
        public static final int entryvalues_pref_adv_phone_seperator_char=0x7f06000d;
        public static final int entries_pref_adv_phone_seperator_char=0x7f06000e;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f02000b;
        public static final int blank_button=0x7f020003;
        public static final int group=0x7f02000a;
        public static final int frame_landscape_black=0x7f020007;
        public static final int frame_landscape=0x7f020006;
        public static final int call_icon=0x7f020005;
        public static final int launcher_button=0x7f02000c;
        public static final int frame_portrait_black=0x7f020009;
        public static final int launcher_pressed_darkbg=0x7f020013;
        public static final int bluering=0x7f020004;
        public static final int sms_icon=0x7f020014;
        public static final int android_pic2=0x7f020001;
        public static final int android_pic1=0x7f020000;
        public static final int launcher_focused_darkbg=0x7f02000f;
        public static final int launcher_focused=0x7f02000e;
        public static final int launcher_button_darkbg=0x7f02000d;
        public static final int android_pic3=0x7f020002;
        public static final int launcher_pressed=0x7f020012;
        public static final int frame_portrait=0x7f020008;
        public static final int launcher_normal_darkbg=0x7f020011;
        public static final int launcher_normal=0x7f020010;
    }
    public static final class id {
        public static final int WidgetConfStyle=0x7f080003;
        public static final int SpinnerText=0x7f08001c;
        public static final int WidgetConfButton02=0x7f080005;
        public static final int ButtonDone=0x7f080029;
        public static final int back=0x7f080024;
        public static final int WidgetConfButton04=0x7f080007;
        public static final int name=0x7f08002a;
        public static final int ButtonSearch=0x7f080028;
        public static final int next=0x7f080025;
        public static final int ViewFlipper01=0x7f08002f;
        public static final int WidgetConfButton01=0x7f080004;
        public static final int help_layout_root=0x7f080030;
        public static final int ImageView03=0x7f08000f;
        public static final int line_1=0x7f080017;
        public static final int cell_action_opt3=0x7f080022;
        public static final int celleditor_01=0x7f080014;
        public static final int SpinnerWidgetAction=0x7f080002;
        public static final int SpinnerBgColour=0x7f08001b;
        public static final int CellEditorViewFlipper=0x7f080013;
        public static final int contact_photo=0x7f080027;
        public static final int ImageView02=0x7f08000e;
        public static final int ImageView01=0x7f08000d;
        public static final int cell_preview=0x7f080016;
        public static final int cell_action_opt1=0x7f080020;
        public static final int ImageView05=0x7f080011;
        public static final int CheckBox01=0x7f080018;
        public static final int cell_action=0x7f08001f;
        public static final int InfoText=0x7f08000b;
        public static final int celleditor_02=0x7f08001e;
        public static final int CheckBox02=0x7f08001a;
        public static final int text1=0x7f08002d;
        public static final int line_2=0x7f080019;
        public static final int confirm=0x7f080009;
        public static final int CheckBoxUseAndroidPhoto=0x7f080015;
        public static final int WidgetConfButton03=0x7f080006;
        public static final int ImageView04=0x7f080010;
        public static final int container=0x7f08002e;
        public static final int WidgetConfButton05=0x7f080008;
        public static final int cell_action_opt2=0x7f080021;
        public static final int cell_action_opt4=0x7f080023;
        public static final int SpinnerPhone=0x7f08001d;
        public static final int CellEditor=0x7f080012;
        public static final int SpinnerWidgetType=0x7f080000;
        public static final int SpinnerWidgetStyle=0x7f080001;
        public static final int SpinnerGridStyle=0x7f08002c;
        public static final int contact_line=0x7f080026;
        public static final int SpinnerGridSize=0x7f08002b;
        public static final int help_text=0x7f080031;
        public static final int TextView01=0x7f08000a;
        public static final int widget_container=0x7f08000c;
    }
    public static final class layout {
        public static final int main_help=0x7f03000b;
        public static final int appwidget_configure=0x7f030000;
        public static final int cell=0x7f030003;
        public static final int grids_list=0x7f030008;
        public static final int cell_editor=0x7f030004;
        public static final int contact_list=0x7f030006;
        public static final int contact_line=0x7f030005;
        public static final int appwidget_provider=0x7f030001;
        public static final int grids_row=0x7f030009;
        public static final int main=0x7f03000a;
        public static final int selected_cell=0x7f03000c;
        public static final int grid_edit=0x7f030007;
        public static final int appwidget_provider_black=0x7f030002;
    }
    public static final class string {
        public static final int add_grid=0x7f070004;
        public static final int delete_grid=0x7f070008;
        public static final int save_grid=0x7f07000c;
        public static final int no_grids=0x7f070003;
        public static final int label_1=0x7f07000d;
        public static final int whats_new=0x7f070002;
        public static final int use_android_photo=0x7f07000f;
        public static final int colour=0x7f070010;
        public static final int phone=0x7f070011;
        public static final int done=0x7f070012;
        public static final int group_sms=0x7f070014;
        public static final int type=0x7f070013;
        public static final int size=0x7f07000a;
        public static final int edit_grid=0x7f070005;
        public static final int add_contacts_to_grid=0x7f070015;
        public static final int edit_grids=0x7f070017;
        public static final int exit=0x7f07001d;
        public static final int label_2=0x7f07000e;
        public static final int recent=0x7f070021;
        public static final int pref_adv_fix_widget_title=0x7f070044;
        public static final int help=0x7f07001b;
        public static final int pref_cat_general=0x7f070023;
        public static final int pref_gen_action_auto_close_summary=0x7f07002d;
        public static final int pref_adv_export_message=0x7f070040;
        public static final int pref_adv_call_using_phoneno_summary=0x7f07004b;
        public static final int back=0x7f07001e;
        public static final int pref_adv_phone_seperator_char_summary=0x7f07004d;
        public static final int next=0x7f07001f;
        public static final int pref_adv_fix_widget_summary=0x7f070045;
        public static final int pref_cat_advanced=0x7f070025;
        public static final int pref_adv_reset_title=0x7f070038;
        public static final int contact=0x7f070022;
        public static final int pref_ui_cell_animations_title=0x7f070030;
        public static final int pref_gen_default_action_summary=0x7f07002b;
        public static final int app_name=0x7f070000;
        public static final int pref_ui_grid_slide_animation_summary=0x7f070033;
        public static final int pref_gen_inactivity_auto_close_summary=0x7f07002f;
        public static final int ok=0x7f070019;
        public static final int pref_gen_action_auto_close_title=0x7f07002c;
        public static final int msg_after_crash_reset=0x7f070053;
        public static final int finish=0x7f070020;
        public static final int help_grids=0x7f07005b;
        public static final int preferences=0x7f070018;
        public static final int pref_ui_cell_animations_summary=0x7f070031;
        public static final int pref_ui_cell_spacing_title=0x7f070036;
        public static final int style=0x7f07000b;
        public static final int pref_adv_call_using_phoneno_title=0x7f07004a;
        public static final int pref_cat_advanced_prefs_summary=0x7f070029;
        public static final int pref_cat_advanced_operations_title=0x7f070026;
        public static final int name=0x7f070009;
        public static final int pref_adv_export_title=0x7f07003e;
        public static final int cancel=0x7f07001a;
        public static final int pref_adv_fix_widget_message=0x7f070046;
        public static final int pref_adv_android_contact_picker_summary=0x7f07004f;
        public static final int pref_ui_hide_background_wallpaper_summary=0x7f070035;
        public static final int help_main=0x7f07005a;
        public static final int msg_setup_contacts=0x7f070054;
        public static final int pref_cat_advanced_operations_summary=0x7f070027;
        public static final int app_version=0x7f070001;
        public static final int move_grid_up=0x7f070006;
        public static final int move_grid_down=0x7f070007;
        public static final int manage_grids=0x7f070016;
        public static final int sms_contacts=0x7f07001c;
        public static final int pref_cat_ui=0x7f070024;
        public static final int pref_cat_advanced_prefs_title=0x7f070028;
        public static final int pref_gen_default_action_title=0x7f07002a;
        public static final int pref_gen_inactivity_auto_close_title=0x7f07002e;
        public static final int pref_ui_grid_slide_animation_title=0x7f070032;
        public static final int pref_ui_hide_background_wallpaper_title=0x7f070034;
        public static final int pref_ui_cell_spacing_summary=0x7f070037;
        public static final int pref_adv_reset_summary=0x7f070039;
        public static final int pref_adv_reset_message=0x7f07003a;
        public static final int pref_adv_refresh_photos_title=0x7f07003b;
        public static final int pref_adv_refresh_photos_summary=0x7f07003c;
        public static final int pref_adv_refresh_photos_message=0x7f07003d;
        public static final int pref_adv_export_summary=0x7f07003f;
        public static final int pref_adv_import_title=0x7f070041;
        public static final int pref_adv_import_summary=0x7f070042;
        public static final int pref_adv_import_message=0x7f070043;
        public static final int pref_adv_resync_contacts_title=0x7f070047;
        public static final int pref_adv_resync_contacts_summary=0x7f070048;
        public static final int pref_adv_resync_contacts_message=0x7f070049;
        public static final int pref_adv_phone_seperator_char_title=0x7f07004c;
        public static final int pref_adv_android_contact_picker_title=0x7f07004e;
        public static final int msg_you_are_in_edit_mode=0x7f070050;
        public static final int msg_outdated_version=0x7f070051;
        public static final int msg_phoneless_contacts=0x7f070052;
        public static final int msg_use_android_contact_picker=0x7f070055;
        public static final int msg_press_on_target=0x7f070056;
        public static final int msg_=0x7f070057;
        public static final int info_standard_widget=0x7f070058;
        public static final int info_custom_widget=0x7f070059;
    }
    public static final class xml {
        public static final int preferences=0x7f050001;
        public static final int appwidget_provider=0x7f050000;
    }
}
