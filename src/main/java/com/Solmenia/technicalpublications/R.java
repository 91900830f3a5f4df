package com.Solmenia.technicalpublications;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130968576;
        public static final int activity_vertical_margin = 2130968577;
    }

    public static final class drawable {
        public static final int aircraftbackground = 2130837504;
        public static final int androidicon144 = 2130837505;
        public static final int androidicon96 = 2130837506;
        public static final int backbutton = 2130837507;
        public static final int background_popover = 2130837508;
        public static final int beechtransparent = 2130837509;
        public static final int downloadbutton = 2130837510;
        public static final int graylight = 2130837511;
        public static final int ic_launcher = 2130837512;
        public static final int icon_popover_arrow_down = 2130837513;
        public static final int icon_popover_arrow_left = 2130837514;
        public static final int icon_popover_arrow_right = 2130837515;
        public static final int icon_popover_arrow_up = 2130837516;
        public static final int left_arrow = 2130837517;
        public static final int noaircraft = 2130837518;
        public static final int redlight = 2130837519;
        public static final int right_arrow = 2130837520;
        public static final int settingsbutton = 2130837521;
        public static final int signinbutton = 2130837522;
        public static final int subscriptionbackground = 2130837523;
        public static final int updatebackground = 2130837524;
        public static final int whitetop = 2130837525;
        public static final int zoom_in = 2130837526;
        public static final int zoom_out = 2130837527;
    }

    public static final class id {
        public static final int action_settings = 2131230806;
        public static final int aircraftImage = 2131230722;
        public static final int allbooksButton = 2131230732;
        public static final int autosignin = 2131230764;
        public static final int backgroundView = 2131230729;
        public static final int beechImage = 2131230777;
        public static final int solmeniaImage = 2131230769;
        public static final int booksmainLayout = 2131230791;
        public static final int booktypeTextView = 2131230730;
        public static final int buttonDay = 2131230803;
        public static final int buttonDelete = 2131230799;
        public static final int buttonMonth = 2131230801;
        public static final int buttonSign = 2131230797;
        public static final int buttonWeek = 2131230802;
        public static final int checkboxSelect = 2131230749;
        public static final int checkboxUpdate = 2131230795;
        public static final int clearsearchButton = 2131230737;
        public static final int collectionTitle = 2131230724;
        public static final int currentlysearchingTextView = 2131230742;
        public static final int descriptionTextView = 2131230744;
        public static final int downloadMultipleButton = 2131230735;
        public static final int downloadTextView = 2131230782;
        public static final int downloadbookButton = 2131230748;
        public static final int downloadbooksListView = 2131230728;
        public static final int downloadedBooksListView = 2131230787;
        public static final int downloadedSectionsListView = 2131230789;
        public static final int downloadedSupportfilesListView = 2131230792;
        public static final int editInstalledBooksButton = 2131230786;
        public static final int emailsupportButton = 2131230754;
        public static final int expiredUpView = 2131230757;
        public static final int flightButton = 2131230776;
        public static final int forgotButton = 2131230767;
        public static final int helpcloseButton = 2131230756;
        public static final int helpsettingsButton = 2131230804;
        public static final int imageView1 = 2131230768;
        public static final int imageView2 = 2131230770;
        public static final int imageView3 = 2131230772;
        public static final int imageView4 = 2131230773;
        public static final int imlBackgroundView = 2131230774;
        public static final int imlButton = 2131230783;
        public static final int infoImage = 2131230723;
        public static final int infoTextView = 2131230725;
        public static final int infobooksTextView = 2131230731;
        public static final int installedbookdescriptiontextView = 2131230760;
        public static final int installedbookedit = 2131230758;
        public static final int installedbookpartnumberTextView = 2131230759;
        public static final int installedbookrevtextView = 2131230762;
        public static final int installedbooksizetextView = 2131230761;
        public static final int lastrefreshTextView = 2131230741;
        public static final int lightBottom = 2131230780;
        public static final int lightTop = 2131230781;
        public static final int loginButton = 2131230763;
        public static final int mainLayout = 2131230793;
        public static final int mainScrollView = 2131230784;
        public static final int mainTable = 2131230779;
        public static final int maindownloadButton = 2131230778;
        public static final int modelListView = 2131230794;
        public static final int partnumberTextView = 2131230743;
        public static final int pdfrootlayout = 2131230788;
        public static final int percentagetextView = 2131230746;
        public static final int popoverSuppButton = 2131230790;
        public static final int refreshButton = 2131230733;
        public static final int revdateTextView = 2131230747;
        public static final int rootlayout = 2131230726;
        public static final int searchButton = 2131230740;
        public static final int searchnumberEditText = 2131230739;
        public static final int selectmodelButton = 2131230738;
        public static final int settingsButton = 2131230775;
        public static final int signupButton = 2131230766;
        public static final int sizetextView = 2131230745;
        public static final int startdownloadButton = 2131230736;
        public static final int test = 2131230785;
        public static final int textSample = 2131230805;
        public static final int textView1 = 2131230752;
        public static final int textView2 = 2131230755;
        public static final int textView3 = 2131230753;
        public static final int textView4 = 2131230751;
        public static final int textView5 = 2131230750;
        public static final int textView6 = 2131230796;
        public static final int textViewMBDownloaded = 2131230800;
        public static final int textViewUser = 2131230798;
        public static final int titles = 2131230720;
        public static final int topDark = 2131230727;
        public static final int txt_Password = 2131230765;
        public static final int txt_Username = 2131230771;
        public static final int updatesButton = 2131230734;
        public static final int viewers = 2131230721;
    }

    public static final class layout {
        public static final int activity_detail = 2130903040;
        public static final int book_list = 2130903041;
        public static final int collectionslistitem = 2130903042;
        public static final int detail_screen = 2130903043;
        public static final int download_screen = 2130903044;
        public static final int downloadbookitem = 2130903045;
        public static final int help_screen = 2130903046;
        public static final int installedbookitem = 2130903047;
        public static final int login_screen = 2130903048;
        public static final int main_activity = 2130903049;
        public static final int pdfviewer_screen = 2130903050;
        public static final int popover_books = 2130903051;
        public static final int popover_showed_view = 2130903052;
        public static final int settings_screen = 2130903053;
        public static final int viewer = 2130903054;
    }

    public static final class menu {
        public static final int book_list = 2131165184;
        public static final int detail = 2131165185;
        public static final int download_screen = 2131165186;
        public static final int first = 2131165187;
        public static final int help = 2131165188;
        public static final int installed_books_list_adapter = 2131165189;
        public static final int login_screen = 2131165190;
        public static final int main = 2131165191;
        public static final int pdfviewer_screen = 2131165192;
        public static final int second = 2131165193;
        public static final int settings_screen = 2131165194;
    }

    public static final class string {
        public static final int action_settings = 2131034113;
        public static final int app_name = 2131034112;
        public static final int hello_world = 2131034114;
        public static final int title_activity_book_list = 2131034121;
        public static final int title_activity_detail = 2131034122;
        public static final int title_activity_download_screen = 2131034118;
        public static final int title_activity_first = 2131034119;
        public static final int title_activity_help = 2131034124;
        public static final int title_activity_installed_books_list_adapter = 2131034123;
        public static final int title_activity_main = 2131034115;
        public static final int title_activity_pdfviewer_screen = 2131034117;
        public static final int title_activity_second = 2131034120;
        public static final int title_activity_settings_screen = 2131034116;
        public static final int service_url = 2131034125;
        public static final int service_namespace = 2131034126;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 2131099649;
    }
}
