package app.shopping;

/**
 * Resource ids.
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f09000d;

        public static int set_sync = 0x7f09007d;
        public static int set_sync_note = 0x7f09007e;
        public static int sync_not_set = 0x7f0900ad;
        public static int sync_status_on = 0x7f0900b2;
        public static int sync_status_off = 0x7f0900b1;
        public static int sync_last = 0x7f0900ac;
        public static int sync_now = 0x7f0900ae;
        public static int sync_syncing = 0x7f0900b3;
        public static int sync_forget = 0x7f0900a9;
        public static int sync_forget_q = 0x7f0900aa;
        public static int sync_paste_code = 0x7f0900b0;
        public static int sync_copy_code = 0x7f0900a0;
        public static int sync_copy_note = 0x7f0900a1;
        public static int sync_enter_manual = 0x7f0900a2;
        public static int sync_code_title = 0x7f09009f;
        public static int sync_code_hint = 0x7f09009d;
        public static int sync_code_other_app = 0x7f09009e;
        public static int sync_code_bad = 0x7f09009b;
        public static int sync_code_copied = 0x7f09009c;
        public static int sync_address = 0x7f090099;
        public static int sync_key = 0x7f0900ab;
        public static int sync_ok = 0x7f0900af;
        public static int sync_auto = 0x7f09009a;

        public static int set_people = 0x7f09007a;
        public static int set_people_note = 0x7f09007b;
        public static int person_new = 0x7f090051;
        public static int person_edit = 0x7f090050;
        public static int name_hint = 0x7f090041;
        public static int person_delete_q = 0x7f09004f;
        public static int person_colour = 0x7f09004e;
        public static int person_add = 0x7f09004d;
        public static int who_this_phone = 0x7f0900d8;
        public static int set_groups = 0x7f090077;
        public static int set_groups_note = 0x7f090078;
        public static int group_add = 0x7f09002a;
        public static int group_new = 0x7f09002f;
        public static int group_edit = 0x7f09002c;
        public static int group_name_hint = 0x7f09002d;
        public static int group_who = 0x7f090030;
        public static int group_need = 0x7f09002e;
        public static int group_delete_q = 0x7f09002b;
        public static int set_alarm = 0x7f090074;
        public static int set_alarm_note = 0x7f090076;
        public static int filter_everyone = 0x7f090029;
        public static int set_morning = 0x7f090079;
        public static int set_ring_stores = 0x7f09007c;
        public static int on = 0x7f09004a;
        public static int off = 0x7f090048;
        public static int set_alarm_battery = 0x7f090075;
        public static int alarm_test_note = 0x7f090009;
        public static int alarm_test_loud = 0x7f090008;
        public static int screen_title = 0x7f09006c;
        public static int screen_note = 0x7f090069;
        public static int screen_auto = 0x7f090068;
        public static int screen_phone = 0x7f09006a;
        public static int screen_tablet = 0x7f09006b;
        public static int about = 0x7f090000;
        public static int filter_all = 0x7f090028;

        public static int terms = 0x7f0900ce;
        public static int set_update_title = 0x7f090080;
        public static int set_update_note = 0x7f09007f;
        public static int tab_todo = 0x7f0900b7;
        public static int sec_week = 0x7f090073;
        public static int sec_none = 0x7f090070;
        public static int sec_today = 0x7f090071;
        public static int sec_tomorrow = 0x7f090072;
        public static int sec_late = 0x7f09006e;
        public static int sec_later = 0x7f09006f;
        public static int sec_done = 0x7f09006d;
        public static int todo_empty = 0x7f0900d0;
        public static int task_new = 0x7f0900c1;
        public static int task_edit = 0x7f0900bb;
        public static int task_kind = 0x7f0900bd;
        public static int kind_todo = 0x7f09003f;
        public static int kind_send = 0x7f09003e;
        public static int kind_fetch = 0x7f09003d;
        public static int task_every = 0x7f0900bc;
        public static int task_name_hint = 0x7f0900c0;
        public static int task_place_hint = 0x7f0900c6;
        public static int task_when = 0x7f0900cc;
        public static int task_no_time = 0x7f0900c4;
        public static int task_no_date = 0x7f0900c2;
        public static int rem_none = 0x7f09005c;
        public static int rem_min = 0x7f09005b;
        public static int rem_hours = 0x7f09005a;
        public static int rem_days = 0x7f090059;
        public static int task_reminder = 0x7f0900c7;
        public static int alarm_stop = 0x7f090007;
        public static int note_hint = 0x7f090044;
        public static int note_dismiss = 0x7f090043;
        public static int note_snooze = 0x7f090045;
        public static int rem_at = 0x7f090058;
        public static int task_repeat = 0x7f0900c8;
        public static int rep_none = 0x7f090064;
        public static int rep_daily = 0x7f09005e;
        public static int rep_weekly = 0x7f090065;
        public static int rep_monthly = 0x7f090063;
        public static int rep_yearly = 0x7f090066;
        public static int rep_every_d = 0x7f09005f;
        public static int rep_every_w = 0x7f090061;
        public static int rep_every_m = 0x7f090060;
        public static int rep_every_y = 0x7f090062;
        public static int task_weekdays = 0x7f0900cb;
        public static int aud_title = 0x7f090012;
        public static int aud_note = 0x7f090010;
        public static int aud_everybody = 0x7f09000e;
        public static int aud_warn = 0x7f090013;
        public static int task_loud = 0x7f0900be;
        public static int task_loud_note = 0x7f0900bf;
        public static int remember_check = 0x7f09005d;
        public static int who_title = 0x7f0900d9;
        public static int who_new = 0x7f0900d7;
        public static int shared_label = 0x7f090083;
        public static int shared_added = 0x7f090082;
        public static int shared_none = 0x7f090084;

        public static int help = 0x7f090031;
        public static int help_title = 0x7f090033;
        public static int help_text = 0x7f090032;
        public static int aud_only_me = 0x7f090011;
        public static int aud_everyone = 0x7f09000f;

        public static int tab_shopping = 0x7f0900b4;
        public static int list_empty = 0x7f090040;
        public static int item_new = 0x7f090038;
        public static int item_edit = 0x7f090036;
        public static int item_prices = 0x7f09003a;
        public static int qty_hint = 0x7f090054;
        public static int item_store = 0x7f09003b;
        public static int task_store = 0x7f0900c9;
        public static int task_who = 0x7f0900cd;
        public static int item_type = 0x7f09003c;
        public static int item_delete_q = 0x7f090035;
        public static int done_shopping = 0x7f090027;
        public static int all_on = 0x7f09000b;
        public static int all_off = 0x7f09000a;
        public static int clear_done = 0x7f090023;
        public static int stores_all = 0x7f090097;
        public static int quick_none = 0x7f090056;
        public static int paste_clip = 0x7f09004c;

        public static int quick_title = 0x7f090057;
        public static int quick_new = 0x7f090055;
        public static int add_hint = 0x7f090002;
        public static int add_quick = 0x7f090003;
        public static int item_preset = 0x7f090039;
        public static int again_forget = 0x7f090004;
        public static int again_forget_q = 0x7f090005;
        public static int again_title = 0x7f090006;

        public static int bad_price = 0x7f090014;
        public static int things_none = 0x7f0900cf;
        public static int cheaper_move = 0x7f090021;
        public static int cheaper_move_q = 0x7f090022;
        public static int price_hint = 0x7f090052;
        public static int hint_cheaper = 0x7f090034;
        public static int put_on_list = 0x7f090053;

        public static int store_new = 0x7f09008b;
        public static int store_edit = 0x7f090088;
        public static int store_usual = 0x7f090095;
        public static int store_usual_flag = 0x7f090096;
        public static int store_colour = 0x7f090086;
        public static int delete = 0x7f090026;
        public static int store_delete_q = 0x7f090087;
        public static int stores_note = 0x7f090098;
        public static int store_remind_flag = 0x7f09008f;
        public static int store_remind_note = 0x7f090090;
        public static int store_rt_none = 0x7f090092;
        public static int store_rt_clear = 0x7f090091;
        public static int store_rt_note = 0x7f090093;
        public static int store_main_note = 0x7f09008a;
        public static int save = 0x7f090067;
        public static int cancel = 0x7f09001c;

        public static int store_tip_hint = 0x7f090094;
        public static int store_note_title = 0x7f09008d;
        public static int store_last = 0x7f090089;
        public static int store_rd_note = 0x7f09008e;
        public static int store_note_none = 0x7f09008c;

        // Notifications.
        public static int chan_note = 0x7f09001f;
        public static int chan_note_desc = 0x7f090020;

        public static int chan_alarm = 0x7f09001d;
        public static int chan_alarm_desc = 0x7f09001e;

        public static int about_tagline = 0x7f090001;
        public static int close = 0x7f090024;
        public static int contact_email = 0x7f090025;
        public static int item_menu = 0x7f090037;
        public static int need_name = 0x7f090042;
        public static int note_test = 0x7f090046;
        public static int note_title = 0x7f090047;
        public static int ok = 0x7f090049;
        public static int on_list = 0x7f09004b;
        public static int settings = 0x7f090081;
        public static int sync_err_answer = 0x7f0900a3;
        public static int sync_err_big = 0x7f0900a4;
        public static int sync_err_http = 0x7f0900a5;
        public static int sync_err_key = 0x7f0900a6;
        public static int sync_err_many = 0x7f0900a7;
        public static int sync_err_net = 0x7f0900a8;
        public static int tab_stores = 0x7f0900b5;
        public static int tab_things = 0x7f0900b6;
        public static int tag_menu = 0x7f0900b8;
        public static int tag_preset = 0x7f0900b9;
        public static int task_delete_q = 0x7f0900ba;
        public static int task_no_store = 0x7f0900c3;
        public static int task_normal = 0x7f0900c5;
        public static int task_store_note = 0x7f0900ca;
        public static int type_f = 0x7f0900d1;
        public static int type_f_note = 0x7f0900d2;
        public static int type_r = 0x7f0900d3;
        public static int type_r_note = 0x7f0900d4;
        public static int type_t = 0x7f0900d5;
        public static int type_t_note = 0x7f0900d6;
    }

    public static final class color {
        private color() {
        }

        public static int ic_bg = 0x7f020004;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_bell = 0x7f040001;
        public static int ic_settings = 0x7f040009;
        public static int ic_back_arrow = 0x7f040000;

        public static int ic_fg = 0x7f040008;
    }
}
