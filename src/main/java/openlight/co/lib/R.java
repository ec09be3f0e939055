package openlight.co.lib;

public final class R {
    private R() {}
    public static final class layout {
        public static final int ftu_edit_layout = 2131427383, ftu_screen = 2131427388, quality_ftu = 2131427423;
        private layout() {}
    }
    public static final class id {
        public static final int button2 = 2131296307, button1 = 2131296306, image = 2131296455, title = 2131296621, subTitle = 2131296591, body = 2131296299, button_skip = 2131296314, anim_circle = 2131296291, screensContainer = 2131296545, done = 2131296358;
        public static final int tag_text = 2131296601, tag_sub_text = 2131296600, ln_text_container = 2131296496;
        private id() {}
    }
    public static final class string {
        public static final int save = 2131624195, confirm = 2131624005, discard = 2131624010, next = 2131624170, back = 2131623993, apply = 2131623991, cancel = 2131624001, overwrite = 2131624174, gotit = 2131624071;
        public static final int remove = 2131624191, short_time_format_24 = 2131624227, short_time_format = 2131624226, camera_mode_preference_key = 2131623999;
        public static final int edit_ftu_edit_sub_text = 2131624011, edit_ftu_wheel_main_text = 2131624012, edit_ftu_wheel_skip = 2131624013;
        public static final int quality_ftu_title1 = 2131624187, quality_ftu_title2 = 2131624188, quality_ftu_title3 = 2131624189;
        public static final int quality_ftu_subTitle1 = 2131624184, quality_ftu_subTitle2 = 2131624185, quality_ftu_subTitle3 = 2131624186;
        public static final int quality_ftu_body1 = 2131624181, quality_ftu_body2 = 2131624182, quality_ftu_body3 = 2131624183;
        public static final int adjustment_presets = 2131623967, app_name = 2131623989;
        private string() {}
    }
    public static final class styleable {
        public static final int[] FtuScreen = {2130968759, 2130968760, 2130968761, 2130968775, 2130968776, 2130968777}, HistogramView = {2130968638, 2130969035}, PressSensitiveTextView = {2130968922};
        public static final int FtuScreen_ftuTitle = 5, FtuScreen_ftuSubTitle = 4, FtuScreen_ftuBody = 0;
        public static final int FtuScreen_ftuImage = 3, FtuScreen_ftuButton1 = 1, FtuScreen_ftuButton2 = 2;
        public static final int HistogramView_borderColor = 0, HistogramView_useIcon = 1, PressSensitiveTextView_scaleFactor = 0;
        private styleable() {}
    }
    public static final class style {
        public static final int ButtonStyle = 2131689645, ButtonStyle_Large = 2131689646, ButtonStyle_Positive = 2131689648, ButtonStyle_Large_Positive = 2131689647;
        private style() {}
    }
    public static final class drawable {
        public static final int gallery_ci_processing = 2131230973, gallery_edit_ftu_bg = 2131230974;
        public static final int processing = 2131231017, process_complete = 2131231015, process_complete_4x = 2131231016;
        public static final int quality_ftu_background = 2131231024, quality_ftu_background_callout = 2131231025;
        public static final int quality_ftu_lumen = 2131231027, quality_ftu_preview = 2131231028, quality_ftu_good = 2131231026;
        public static final int cross_21dp = 2131230948, button2_background = 2131230840, button1_background = 2131230838, button1_background2 = 2131230839;
        public static final int negative_button_bg = 2131230998, positive_button_bg = 2131231012, ftu_animated_circle = 2131230967, presets = 2131231013;
        private drawable() {}
    }
    public static final class dimen {
        public static final int button_height = 2131165290, button_height_large = 2131165291, button1_size = 2131165286, button2_size = 2131165289;
        public static final int button1_padding = 2131165282, button1_padding2 = 2131165283, button1_padding_pressed = 2131165284, button1_padding_pressed2 = 2131165285;
        public static final int button2_padding = 2131165287, button2_padding_pressed = 2131165288, button_padding_lr = 2131165292, button_padding_lr_large = 2131165293, button_text = 2131165294;
        public static final int edit_ftu_anim_circle = 2131165371, edit_ftu_anim_circle_edit_margin_start = 2131165373, edit_ftu_anim_circle_edit_margin_end = 2131165372;
        public static final int edit_ftu_tag_text_size = 2131165377, edit_ftu_tag_sub_text_size = 2131165376, edit_ftu_skip_text_size = 2131165374;
        public static final int edit_ftu_wheel_margin = 2131165378, edit_ftu_tag_sub_text_edit_margin = 2131165375;
        public static final int ftu_container_margin_top = 2131165388, ftu_container_margin_bottom = 2131165387;
        public static final int histogram_width = 2131165416, histogram_height = 2131165411, histogram_icon_height = 2131165412, histogram_icon_width = 2131165413;
        private dimen() {}
    }
    public static final class color {
        public static final int selection = 2131099792, dim_background = 2131099722, disabled_button_bkg = 2131099727;
        public static final int disabled_text = 2131099728, postive_button_background = 2131099775, negative_button_bkg = 2131099767;
        public static final int default_text = 2131099710, button_text = 2131099691, textview_regular = 2131099803, textview_semibold = 2131099804, warning_text = 2131099810;
        private color() {}
    }
    public static final class attr {
        public static final int ftuTitle = 2130968777, ftuSubTitle = 2130968776, ftuBody = 2130968759, ftuImage = 2130968775, ftuButton1 = 2130968760, ftuButton2 = 2130968761;
        public static final int borderColor = 2130968638, useIcon = 2130969035, scaleFactor = 2130968922;
        private attr() {}
    }
}
