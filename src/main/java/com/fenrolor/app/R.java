package com.fenrolor.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131886109;
    public static int native_download_cancel = 2131886392;
    public static int native_download_channel_description = 2131886393;
    public static int native_download_channel_name = 2131886394;
    public static int native_download_dismiss = 2131886395;
    public static int native_download_pause = 2131886396;
    public static int native_download_pause_active = 2131886397;
    public static int native_download_paused_title = 2131886398;
    public static int native_download_preparing = 2131886399;
    public static int native_download_progress = 2131886400;
    public static int native_download_resume = 2131886401;
    public static int native_download_resume_all = 2131886402;
    public static int native_download_title = 2131886403;
    public static int native_notification_action_got_it = 2131886404;
    public static int native_notification_action_library = 2131886405;
    public static int native_notification_action_open_downloads = 2131886406;
    public static int native_notification_action_open_library = 2131886407;
    public static int native_notification_action_play = 2131886408;
    public static int native_notification_action_retry_all = 2131886409;
    public static int native_notification_action_review = 2131886410;
    public static int native_notification_action_settings = 2131886411;
    public static int native_notification_action_share = 2131886412;
    public static int native_notification_action_try_again = 2131886413;
    public static int native_notification_active_title = 2131886414;
    public static int native_notification_complete_many = 2131886415;
    public static int native_notification_complete_title = 2131886416;
    public static int native_notification_eta_hours = 2131886417;
    public static int native_notification_eta_minutes = 2131886418;
    public static int native_notification_eta_seconds = 2131886419;
    public static int native_notification_failed_many = 2131886420;
    public static int native_notification_failed_title = 2131886421;
    public static int native_notification_failure_expired = 2131886422;
    public static int native_notification_failure_forbidden = 2131886423;
    public static int native_notification_failure_network = 2131886424;
    public static int native_notification_failure_not_found = 2131886425;
    public static int native_notification_failure_rate_limited = 2131886426;
    public static int native_notification_failure_server = 2131886427;
    public static int native_notification_failure_storage = 2131886428;
    public static int native_notification_line = 2131886429;
    public static int native_notification_mixed_title = 2131886430;
    public static int native_notification_more = 2131886431;
    public static int native_notification_paused_at = 2131886432;
    public static int native_notification_paused_at_bytes = 2131886433;
    public static int native_notification_percent = 2131886434;
    public static int native_notification_queued = 2131886435;
    public static int native_notification_reason_count = 2131886436;
    public static int native_notification_speed = 2131886437;
    public static int native_notification_untitled = 2131886438;
    public static int native_outcome_complete = 2131886439;
    public static int native_outcome_failed = 2131886440;
    public static int native_processing_body = 2131886441;
    public static int native_processing_channel_description = 2131886442;
    public static int native_processing_channel_name = 2131886443;
    public static int native_processing_title = 2131886444;
    public static int native_test_body = 2131886445;
    public static int native_test_title = 2131886446;
    public static int shortcut_downloads_long = 2131886472;
    public static int shortcut_downloads_short = 2131886473;
    public static int shortcut_library_long = 2131886474;
    public static int shortcut_library_short = 2131886475;
    public static int shortcut_paste_long = 2131886476;
    public static int shortcut_paste_short = 2131886477;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886161;

    public static int com_google_firebase_crashlytics_version_control_info = 2131886162;

    public static int gcm_defaultSenderId = 2131886267;

    public static int google_api_key = 2131886268;

    public static int google_app_id = 2131886269;

    public static int google_crash_reporting_api_key = 2131886270;

    public static int google_storage_bucket = 2131886271;

    public static int project_id = 2131886458;

    public static int react_native_dev_server_ip = 2131886462;
  }

  public static final class plurals {
    private plurals() {}

    public static int native_download_active_count = 2131755011;
    public static int native_download_paused_count = 2131755012;
  }

  public static final class xml {
    private xml() {}

    public static int shortcuts = 2132082694;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131820548;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427397;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;
  }

  public static final class color {

    public static int ic_launcher_background = 2131099763;

    private color() {}
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_9xbuddy = 2131230977;
    public static int node_modules_reactnativeelementdropdown_src_assets_close = 2131231114;
    public static int node_modules_reactnativeelementdropdown_src_assets_down = 2131231115;
    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131231116;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131231117;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231118;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231119;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231120;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231121;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231122;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231123;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231124;
    public static int rn_edit_text_material = 2131231142;
    public static int src_assets_9xchat = 2131231144;
    public static int src_assets_9xconvert = 2131231145;
    public static int src_assets_icons_googlelogo = 2131231146;
    public static int src_assets_icons_logo = 2131231147;
    public static int src_assets_icons_logoicon = 2131231148;
    public static int src_assets_icons_offmp3 = 2131231149;
    public static int src_assets_icons_savegif = 2131231150;
    public static int src_assets_icons_savesubs = 2131231151;
    public static int src_assets_icons_xbuddy = 2131231152;
    public static int src_assets_logo = 2131231153;
    public static int src_assets_logolarge = 2131231154;
    public static int src_assets_nothumbnail = 2131231155;
  }
}
