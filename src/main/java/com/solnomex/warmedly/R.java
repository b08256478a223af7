package com.solnomex.warmedly;

public final class R {
    private R() {}

    public static final class color {
        public static int amber_deep = 0x7f05001b;
        public static int amber_gold = 0x7f05001c;
        public static int cream_muted = 0x7f05002d;
        public static int cream_text = 0x7f05002e;
        public static int earth_cocoa = 0x7f050033;
        public static int earth_deep = 0x7f050034;
        public static int earth_recessed = 0x7f050035;
        public static int frost_accent = 0x7f05003a;
        public static int hot_coral = 0x7f05003d;
        public static int pill_text_dark = 0x7f05004c;
        public static int stone_text = 0x7f05005b;
        public static int stone_text_dark = 0x7f05005c;
        public static int terracotta = 0x7f050063;
        public static int white = 0x7f050066;

        private color() {}
    }

    public static final class drawable {
        public static int bg_btn_amber = 0x7f07004f;
        public static int bg_btn_terracotta = 0x7f070050;
        public static int bg_dialog_card = 0x7f070051;
        public static int bg_header_plaque = 0x7f070052;
        public static int bg_mode_active = 0x7f070053;
        public static int bg_mode_inactive = 0x7f070054;
        public static int bg_status_chip = 0x7f070055;
        public static int bg_stone_circle_btn = 0x7f070056;
        public static int bg_telemetry_pill = 0x7f070057;
        public static int ic_ember_coin = 0x7f070066;
        public static int ic_flame_dim = 0x7f070067;
        public static int ic_flame_gold = 0x7f070068;
        public static int ic_flame_notif = 0x7f070069;
        public static int ic_info_stone = 0x7f07006a;
        public static int ic_launcher_foreground = 0x7f07006b;
        public static int ic_plaque_moss_accent = 0x7f07006c;
        public static int ic_settings_stone = 0x7f07006d;
        public static int stage_cold = 0x7f07007b;
        public static int stage_hot = 0x7f07007c;
        public static int stage_warm = 0x7f07007d;

        private drawable() {}
    }

    public static final class font {
        public static int baloo_extrabold = 0x7f080000;
        public static int nunito_bold = 0x7f080001;
        public static int nunito_extrabold = 0x7f080002;

        private font() {}
    }

    public static final class id {
        public static int activeControlsRow = 0x7f090042;
        public static int atmosphereOverlay = 0x7f09004f;
        public static int btnInfo = 0x7f090061;
        public static int btnInfoClose = 0x7f090062;
        public static int btnModeMax = 0x7f090063;
        public static int btnModeModerate = 0x7f090064;
        public static int btnPauseResume = 0x7f090065;
        public static int btnSettings = 0x7f090066;
        public static int btnSettingsClose = 0x7f090067;
        public static int btnStart = 0x7f090068;
        public static int btnStop = 0x7f090069;
        public static int btnTimerCycle = 0x7f09006a;
        public static int controlDeck = 0x7f09007e;
        public static int gpuHeaterView = 0x7f0900a6;
        public static int headerPlaqueWrap = 0x7f0900ac;
        public static int heatMeter = 0x7f0900ad;
        public static int hudRoot = 0x7f0900b4;
        public static int imgStageCold = 0x7f0900bb;
        public static int imgStageHot = 0x7f0900bc;
        public static int imgStageWarm = 0x7f0900bd;
        public static int ivMaxFlame1 = 0x7f0900c3;
        public static int ivMaxFlame2 = 0x7f0900c4;
        public static int ivMaxFlame3 = 0x7f0900c5;
        public static int ivModFlame1 = 0x7f0900c6;
        public static int ivModFlame2 = 0x7f0900c7;
        public static int rootContainer = 0x7f0900f9;
        public static int seekCeiling = 0x7f090109;
        public static int sparklineView = 0x7f090115;
        public static int stageContainer = 0x7f090120;
        public static int switchFahrenheit = 0x7f09012b;
        public static int switchLowBattery = 0x7f09012c;
        public static int switchScreenBoost = 0x7f09012d;
        public static int telemetryPill = 0x7f09013c;
        public static int topBar = 0x7f090147;
        public static int tvBrandTitle = 0x7f09014c;
        public static int tvCeilingLabel = 0x7f09014d;
        public static int tvInfoMetrics = 0x7f09014e;
        public static int tvLiveTemp = 0x7f09014f;
        public static int tvModeMaxSub = 0x7f090150;
        public static int tvModeMaxTitle = 0x7f090151;
        public static int tvModeModerateSub = 0x7f090152;
        public static int tvModeModerateTitle = 0x7f090153;
        public static int tvNoticeBanner = 0x7f090154;
        public static int tvProgressCaption = 0x7f090155;
        public static int tvStatusChip = 0x7f090156;
        public static int tvTelemetryPill = 0x7f090157;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int dialog_info = 0x7f0c001e;
        public static int dialog_settings = 0x7f0c001f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int brand_domain = 0x7f0e001d;
        public static int btn_pause = 0x7f0e001e;
        public static int btn_resume = 0x7f0e001f;
        public static int btn_start = 0x7f0e0020;
        public static int btn_stop = 0x7f0e0021;
        public static int mode_max = 0x7f0e0029;
        public static int mode_moderate = 0x7f0e002a;

        private string() {}
    }

    public static final class style {
        public static int Theme_Warmedly = 0x7f0f010a;
        public static int WarmedlyDialog = 0x7f0f0114;

        private style() {}
    }
}
