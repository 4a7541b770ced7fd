package com.renletra.tronsmart;

/**
 * View ids under the names the screens use; each is the R.id of the same name. A Java class, because
 * SettingSpunkyFragment star-imports its fields (Kotlin cannot star-import from an object).
 */
public final class ViewIds {
    public static final int btn_settings = R.id.btn_settings;
    public static final int btn_update = R.id.btn_update;
    public static final int cl_update = R.id.cl_update;
    public static final int iv_call = R.id.iv_call;
    public static final int iv_call_icon = R.id.iv_call_icon;
    public static final int iv_content = R.id.iv_content;
    public static final int iv_next = R.id.iv_next;
    public static final int iv_next_icon = R.id.iv_next_icon;
    public static final int iv_play = R.id.iv_play;
    public static final int iv_play_icon = R.id.iv_play_icon;
    public static final int iv_previous = R.id.iv_previous;
    public static final int iv_previous_icon = R.id.iv_previous_icon;
    public static final int iv_switch = R.id.iv_switch;
    public static final int iv_trigger = R.id.iv_trigger;
    public static final int iv_trigger_icon = R.id.iv_trigger_icon;
    public static final int iv_voice = R.id.iv_voice;
    public static final int iv_voice_icon = R.id.iv_voice_icon;
    public static final int iv_volume_down = R.id.iv_volume_down;
    public static final int iv_volume_down_icon = R.id.iv_volume_down_icon;
    public static final int iv_volume_up = R.id.iv_volume_up;
    public static final int iv_volume_up_icon = R.id.iv_volume_up_icon;
    public static final int ll_earbud = R.id.ll_earbud;
    public static final int ll_net_error = R.id.ll_net_error;
    public static final int progress = R.id.progress;
    public static final int recycle = R.id.recycle;
    public static final int sv_old_apollo = R.id.sv_old_apollo;
    public static final int sv_select = R.id.sv_select;
    public static final int tab_layout = R.id.tab_layout;
    public static final int tv_call = R.id.tv_call;
    public static final int tv_content = R.id.tv_content;
    public static final int tv_double_l = R.id.tv_double_l;
    public static final int tv_double_r = R.id.tv_double_r;
    public static final int tv_double_tip_l = R.id.tv_double_tip_l;
    public static final int tv_double_tip_r = R.id.tv_double_tip_r;
    public static final int tv_ear_icon = R.id.tv_ear_icon;
    public static final int tv_hold_l = R.id.tv_hold_l;
    public static final int tv_hold_r = R.id.tv_hold_r;
    public static final int tv_hold_tip_l = R.id.tv_hold_tip_l;
    public static final int tv_hold_tip_r = R.id.tv_hold_tip_r;
    public static final int tv_model = R.id.tv_model;
    public static final int tv_msg = R.id.tv_msg;
    public static final int tv_next = R.id.tv_next;
    public static final int tv_once_and_l = R.id.tv_once_and_l;
    public static final int tv_once_and_r = R.id.tv_once_and_r;
    public static final int tv_once_and_tip_l = R.id.tv_once_and_tip_l;
    public static final int tv_once_and_tip_r = R.id.tv_once_and_tip_r;
    public static final int tv_once_l = R.id.tv_once_l;
    public static final int tv_once_r = R.id.tv_once_r;
    public static final int tv_once_tip_l = R.id.tv_once_tip_l;
    public static final int tv_once_tip_r = R.id.tv_once_tip_r;
    public static final int tv_play = R.id.tv_play;
    public static final int tv_previous = R.id.tv_previous;
    public static final int tv_privacy_policy = R.id.tv_privacy_policy;
    public static final int tv_question_content = R.id.tv_question_content;
    public static final int tv_question_title = R.id.tv_question_title;
    public static final int tv_size = R.id.tv_size;
    public static final int tv_terms_use = R.id.tv_terms_use;
    public static final int tv_three_l = R.id.tv_three_l;
    public static final int tv_three_r = R.id.tv_three_r;
    public static final int tv_three_tip_l = R.id.tv_three_tip_l;
    public static final int tv_three_tip_r = R.id.tv_three_tip_r;
    public static final int tv_title = R.id.tv_title;
    public static final int tv_trigger = R.id.tv_trigger;
    public static final int tv_version = R.id.tv_version;
    public static final int tv_voice = R.id.tv_voice;
    public static final int tv_volume_down = R.id.tv_volume_down;
    public static final int tv_volume_up = R.id.tv_volume_up;
    public static final int view_pager = R.id.view_pager;

    private ViewIds() {
    }
}
