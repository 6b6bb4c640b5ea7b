package today.ipublish.crossstitchsaga;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class style {
        public static final int SplashTheme=0x7f060000;
        public static final int MyTheme=0x7f060001;
        public static final int CustomAlertDialogStyle=0x7f060002;
        public static final int SagaTheme=0x7f060003;
        public static final int ActivityTheme=0x7f060004;
    }
    public static final class color {
        public static final int custom_back_color=0x7f050000;
        public static final int custom_blue_color=0x7f050001;
        public static final int custom_red_color=0x7f050002;
        public static final int saga_back_color=0x7f050003;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int more_list_view=0x7f070000;
        public static final int custom_message=0x7f070001;
        public static final int custom_text_input=0x7f070002;
        public static final int name=0x7f070003;
        public static final int author=0x7f070004;
        public static final int annotation=0x7f070005;
        public static final int customer1=0x7f070006;
        public static final int customer2=0x7f070007;
        public static final int customer3=0x7f070008;
        public static final int customer4=0x7f070009;
        public static final int customer5=0x7f07000a;
    }
    public static final class layout {
        public static final int activity_splash=0x7f030000;
        public static final int list_view_dialog=0x7f030001;
        public static final int main=0x7f030002;
        public static final int message_text_edit=0x7f030003;
        public static final int multi_text_edit_dialog=0x7f030004;
        public static final int no_message_text_edit=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int license_failed_title_en=0x7f040001;
        public static final int license_failed_title_ru=0x7f040002;
        public static final int license_failed_message_en=0x7f040003;
        public static final int license_failed_message_ru=0x7f040004;
        public static final int license_failed_message_en_old=0x7f040005;
        public static final int license_failed_message_ru_old=0x7f040006;
        public static final int license_failed_button_en=0x7f040007;
        public static final int license_failed_button_ru=0x7f040008;
        public static final int unpack_resources_title_en=0x7f040009;
        public static final int unpack_resources_title_ru=0x7f04000a;
        public static final int unpack_resources_message_en=0x7f04000b;
        public static final int unpack_resources_message_ru=0x7f04000c;
    }
}
