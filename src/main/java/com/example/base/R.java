package com.example.base;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_color = 2131034138;
        public static int achievement_almost_progress = 2131034141;
        public static int achievement_almost_text = 2131034142;
        public static int achievement_completed_bg = 2131034143;
        public static int achievement_completed_progress = 2131034144;
        public static int achievement_completed_text = 2131034145;
        public static int achievement_uncompleted_bg = 2131034146;
        public static int achievement_uncompleted_progress = 2131034147;
        public static int achievement_uncompleted_text = 2131034148;
        public static int background = 2131034151;
        public static int background_color = 2131034152;
        public static int background_light = 2131034155;
        public static int black = 2131034158;
        public static int bottom_nav_color = 2131034159;
        public static int card_background = 2131034170;
        public static int chart_blue = 2131034175;
        public static int chart_green = 2131034176;
        public static int chart_light_blue = 2131034177;
        public static int chart_orange = 2131034178;
        public static int chart_purple = 2131034179;
        public static int chart_red = 2131034180;
        public static int chart_teal = 2131034181;
        public static int divider = 2131034224;
        public static int error = 2131034225;
        public static int primary = 2131034888;
        public static int primary_color = 2131034889;
        public static int primary_color_light = 2131034890;
        public static int primary_dark = 2131034891;
        public static int primary_light = 2131034894;
        public static int progress_background = 2131034901;
        public static int success = 2131034908;
        public static int success_color = 2131034909;
        public static int text_hint = 2131034916;
        public static int text_primary = 2131034917;
        public static int text_secondary = 2131034918;
        public static int warning = 2131034921;
        public static int white = 2131034922;

        private color() {}
    }

    public static final class drawable {
        public static int badge_completed = 2131165306;
        public static int bg_avatar = 2131165307;
        public static int bg_button_outline = 2131165308;
        public static int bg_button_primary = 2131165309;
        public static int bg_card = 2131165310;
        public static int bg_circle = 2131165311;
        public static int bg_day_normal = 2131165312;
        public static int bg_day_selected = 2131165313;
        public static int bg_edit_text = 2131165314;
        public static int bg_input = 2131165315;
        public static int bg_loading_dialog = 2131165316;
        public static int bg_message_ai = 2131165317;
        public static int bg_message_user = 2131165318;
        public static int bg_spinner = 2131165319;
        public static int bg_status = 2131165320;
        public static int bg_status_badge = 2131165321;
        public static int bg_status_success = 2131165322;
        public static int bg_subject_tag = 2131165323;
        public static int border_bottom = 2131165324;
        public static int button_outline = 2131165333;
        public static int circle_background = 2131165334;
        public static int circle_placeholder = 2131165335;
        public static int edit_text_background = 2131165341;
        public static int ic_achievement_accuracy = 2131165342;
        public static int ic_achievement_default = 2131165343;
        public static int ic_achievement_early_bird = 2131165344;
        public static int ic_achievement_expert = 2131165345;
        public static int ic_achievement_explorer = 2131165346;
        public static int ic_achievement_first_goal = 2131165347;
        public static int ic_achievement_goals = 2131165348;
        public static int ic_achievement_goals_3 = 2131165349;
        public static int ic_achievement_night_owl = 2131165350;
        public static int ic_achievement_perfect = 2131165351;
        public static int ic_achievement_quick = 2131165352;
        public static int ic_achievement_speed = 2131165353;
        public static int ic_achievement_streak = 2131165354;
        public static int ic_achievement_study_30min = 2131165355;
        public static int ic_achievement_time = 2131165356;
        public static int ic_achievement_weekend = 2131165357;
        public static int ic_arrow_back = 2131165358;
        public static int ic_arrow_forward = 2131165360;
        public static int ic_check_circle = 2131165367;
        public static int ic_default_avatar = 2131165370;
        public static int ic_history = 2131165371;
        public static int ic_launcher_background = 2131165373;
        public static int ic_launcher_foreground = 2131165374;
        public static int ic_notification = 2131165382;
        public static int ic_person = 2131165383;
        public static int ic_study = 2131165385;
        public static int tag_background = 2131165459;

        private drawable() {}
    }

    public static final class id {
        public static int actvGrade = 2131230791;
        public static int answer_container = 2131230800;
        public static int bottomNavigation = 2131230819;
        public static int btnAddGoal = 2131230824;
        public static int btnBack = 2131230825;
        public static int btnBackToChat = 2131230826;
        public static int btnCancel = 2131230827;
        public static int btnChangeAvatar = 2131230828;
        public static int btnClearHistory = 2131230829;
        public static int btnContinueStudy = 2131230830;
        public static int btnContinueStudy2 = 2131230831;
        public static int btnEdit = 2131230832;
        public static int btnExpandMore = 2131230833;
        public static int btnFriday = 2131230834;
        public static int btnHelpCenter = 2131230835;
        public static int btnLogin = 2131230836;
        public static int btnLogout = 2131230837;
        public static int btnMonday = 2131230838;
        public static int btnNextWeek = 2131230839;
        public static int btnPersonalCenter = 2131230840;
        public static int btnPrevWeek = 2131230841;
        public static int btnRegister = 2131230842;
        public static int btnSaturday = 2131230843;
        public static int btnSave = 2131230844;
        public static int btnSelectReminderTime = 2131230845;
        public static int btnSendMessage = 2131230846;
        public static int btnSetGoal = 2131230847;
        public static int btnShowAll = 2131230848;
        public static int btnShowAllWeekGoals = 2131230849;
        public static int btnStudyCenter = 2131230850;
        public static int btnSunday = 2131230851;
        public static int btnTestReminder = 2131230852;
        public static int btnThemeToggle = 2131230853;
        public static int btnThursday = 2131230854;
        public static int btnTuesday = 2131230855;
        public static int btnViewAll = 2131230856;
        public static int btnWednesday = 2131230857;
        public static int btn_back = 2131230858;
        public static int btn_save_answers = 2131230859;
        public static int btn_submit_answers = 2131230860;
        public static int cardAchievement = 2131230864;
        public static int cardGoalDistribution = 2131230865;
        public static int cardHelp = 2131230866;
        public static int cardLogout = 2131230867;
        public static int cardPersonalInfo = 2131230868;
        public static int cardStudyReport = 2131230869;
        public static int cardStudySettings = 2131230870;
        public static int card_question = 2131230871;
        public static int chartContainer = 2131230881;
        public static int chatContainer = 2131230882;
        public static int chatScrollView = 2131230883;
        public static int etGoalDescription = 2131230953;
        public static int etGrade = 2131230954;
        public static int etMessage = 2131230955;
        public static int etPassword = 2131230956;
        public static int etTimeLimit = 2131230957;
        public static int etUsername = 2131230958;
        public static int et_answer = 2131230959;
        public static int expandedGoalsContainer = 2131230962;
        public static int goalCard1 = 2131230984;
        public static int goalCard2 = 2131230985;
        public static int goalLegendContainer = 2131230986;
        public static int ivAvatar = 2131231015;
        public static int ivBack = 2131231016;
        public static int iv_achievement_icon = 2131231017;
        public static int iv_arrow = 2131231018;
        public static int iv_completed_badge = 2131231019;
        public static int layoutReminderTime = 2131231024;
        public static int layoutTimeLimit = 2131231025;
        public static int layout_answer_records = 2131231026;
        public static int layout_empty = 2131231027;
        public static int layout_loading = 2131231028;
        public static int layout_progress = 2131231029;
        public static int llAiMessage = 2131231038;
        public static int llAnswerRecords = 2131231039;
        public static int llDayGoals = 2131231040;
        public static int llEmptyState = 2131231041;
        public static int llTodayGoals = 2131231042;
        public static int llUserMessage = 2131231043;
        public static int llWeekGoals = 2131231044;
        public static int loadingOverlay = 2131231045;
        public static int loading_layout = 2131231046;
        public static int main = 2131231048;
        public static int navGoals = 2131231108;
        public static int navHistory = 2131231109;
        public static int navHistoryText = 2131231110;
        public static int navHome = 2131231111;
        public static int navProfile = 2131231112;
        public static int nav_achievement = 2131231113;
        public static int nav_goals = 2131231114;
        public static int nav_history = 2131231115;
        public static int nav_home = 2131231116;
        public static int nav_profile = 2131231117;
        public static int pieChartContainer = 2131231167;
        public static int pie_chart_difficulty = 2131231168;
        public static int pie_chart_knowledge = 2131231169;
        public static int progressBar = 2131231174;
        public static int progressBar1 = 2131231175;
        public static int progressBar2 = 2131231176;
        public static int progress_achievement = 2131231177;
        public static int progress_overall = 2131231180;
        public static int radioGroupDifficulty = 2131231182;
        public static int radio_group_options = 2131231183;
        public static int rbEasy = 2131231185;
        public static int rbHard = 2131231186;
        public static int rbMedium = 2131231187;
        public static int recycler_achievements = 2131231189;
        public static int recycler_view_questions = 2131231190;
        public static int rvChatHistory = 2131231199;
        public static int rv_reports = 2131231200;
        public static int seekBarQuestionCount = 2131231221;
        public static int spinnerGoalType = 2131231242;
        public static int spinnerTimeUnit = 2131231243;
        public static int switchDataSync = 2131231265;
        public static int switchFocusMode = 2131231266;
        public static int switchPrivacy = 2131231267;
        public static int switchStudyReminder = 2131231268;
        public static int switchTimed = 2131231269;
        public static int tab_layout = 2131231271;
        public static int tvAiMessage = 2131231320;
        public static int tvCompletedGoals = 2131231321;
        public static int tvCompletedGoalsCount = 2131231322;
        public static int tvCompletionRate = 2131231323;
        public static int tvDateFilter = 2131231324;
        public static int tvEstimatedTime1 = 2131231325;
        public static int tvEstimatedTime2 = 2131231326;
        public static int tvFilter3DaysAgo = 2131231327;
        public static int tvFilter4DaysAgo = 2131231328;
        public static int tvFilter5DaysAgo = 2131231329;
        public static int tvFilter6DaysAgo = 2131231330;
        public static int tvFilter7DaysAgo = 2131231331;
        public static int tvFilterDayBefore = 2131231332;
        public static int tvFilterToday = 2131231333;
        public static int tvFilterYesterday = 2131231334;
        public static int tvGoToLogin = 2131231335;
        public static int tvGoToRegister = 2131231336;
        public static int tvGoalDeadline = 2131231337;
        public static int tvGoalStatus = 2131231338;
        public static int tvGoalTitle = 2131231339;
        public static int tvGoalTitle1 = 2131231340;
        public static int tvGoalTitle2 = 2131231341;
        public static int tvGrade = 2131231342;
        public static int tvNoGoals = 2131231343;
        public static int tvNoGoalsMessage = 2131231344;
        public static int tvNoRecords = 2131231345;
        public static int tvProgress = 2131231346;
        public static int tvProgress1 = 2131231347;
        public static int tvProgress2 = 2131231348;
        public static int tvQuestionCount = 2131231349;
        public static int tvRemainingTime1 = 2131231350;
        public static int tvRemainingTime2 = 2131231351;
        public static int tvStreakDays = 2131231352;
        public static int tvThemeStatus = 2131231353;
        public static int tvTimestamp = 2131231354;
        public static int tvTodayGoalStatus = 2131231355;
        public static int tvTotalGoals = 2131231356;
        public static int tvUserMessage = 2131231357;
        public static int tvUsername = 2131231358;
        public static int tvViewAllStudyTime = 2131231359;
        public static int tvViewHistory = 2131231360;
        public static int tvWeekTitle = 2131231361;
        public static int tvWeeklyStudyTime = 2131231362;
        public static int tv_accuracy = 2131231363;
        public static int tv_accuracy_value = 2131231364;
        public static int tv_achieve_date = 2131231365;
        public static int tv_achieved_date = 2131231366;
        public static int tv_achievement_description = 2131231367;
        public static int tv_achievement_name = 2131231368;
        public static int tv_achievement_progress = 2131231369;
        public static int tv_achievement_status = 2131231370;
        public static int tv_completed_achievements = 2131231371;
        public static int tv_completion_rate = 2131231372;
        public static int tv_correct_answer = 2131231373;
        public static int tv_difficulty = 2131231374;
        public static int tv_duration = 2131231375;
        public static int tv_generate_time = 2131231376;
        public static int tv_goal_title = 2131231377;
        public static int tv_knowledge_point = 2131231378;
        public static int tv_no_questions = 2131231379;
        public static int tv_progress_percentage = 2131231380;
        public static int tv_progress_text = 2131231381;
        public static int tv_question_content = 2131231382;
        public static int tv_question_number = 2131231383;
        public static int tv_question_type = 2131231384;
        public static int tv_report_time = 2131231385;
        public static int tv_report_title = 2131231386;
        public static int tv_status_badge = 2131231387;
        public static int tv_total_achievements = 2131231388;
        public static int tv_total_questions = 2131231389;
        public static int tv_total_time = 2131231390;
        public static int tv_total_time_value = 2131231391;

        private id() {}
    }

    public static final class layout {
        public static int activity_achievement = 2131427356;
        public static int activity_add_goal = 2131427357;
        public static int activity_chat_history = 2131427358;
        public static int activity_edit_profile = 2131427359;
        public static int activity_goal_distribution = 2131427360;
        public static int activity_goals = 2131427361;
        public static int activity_history = 2131427362;
        public static int activity_login = 2131427363;
        public static int activity_main = 2131427364;
        public static int activity_profile = 2131427365;
        public static int activity_question = 2131427366;
        public static int activity_register = 2131427367;
        public static int activity_report_detail = 2131427368;
        public static int activity_report_list = 2131427369;
        public static int item_achievement = 2131427388;
        public static int item_chat_message = 2131427389;
        public static int item_goal_card = 2131427390;
        public static int item_question = 2131427391;
        public static int item_report = 2131427392;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_navigation = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int field_required = 2131755060;
        public static int go_to_login = 2131755061;
        public static int go_to_register = 2131755062;
        public static int grade = 2131755063;
        public static int grade_hint = 2131755064;
        public static int login_button = 2131755068;
        public static int login_failed = 2131755069;
        public static int login_success = 2131755070;
        public static int login_title = 2131755071;
        public static int network_error = 2131755172;
        public static int password = 2131755173;
        public static int password_hint = 2131755174;
        public static int register_button = 2131755180;
        public static int register_failed = 2131755181;
        public static int register_success = 2131755182;
        public static int register_title = 2131755183;
        public static int username = 2131755191;
        public static int username_hint = 2131755192;

        private string() {}
    }

    public static final class style {
        public static int AchievementCardStyle = 2131820544;
        public static int AchievementIconBackground = 2131820545;
        public static int Base_Theme_Base = 2131820635;
        public static int TabTextStyle = 2131820950;
        public static int Theme_Base = 2131821093;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951618;

        private xml() {}
    }
}
