package com.lorvavex.app.bsai;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int dialog_enter = 0x7f01001d;
        public static final int dialog_exit = 0x7f01001e;

        private anim() {
        }
    }

    public static final class attr {
        public static final int image = 0x7f0301b0;
        public static final int imagecheck = 0x7f0301b2;
        public static final int textcolor = 0x7f03038f;
        public static final int textcolorcheck = 0x7f030390;
        public static final int textcontent = 0x7f030391;

        private attr() {
        }
    }

    public static final class color {
        public static final int alblack = 0x7f05001b;
        public static final int alpha = 0x7f05001c;
        public static final int bgcolor = 0x7f050025;
        public static final int black = 0x7f050026;
        public static final int blackFont = 0x7f050027;
        public static final int blackto = 0x7f050028;
        public static final int btnunablecolor = 0x7f05002f;
        public static final int colorPrimary = 0x7f050037;
        public static final int divider_line = 0x7f050063;
        public static final int gravy = 0x7f050068;
        public static final int gravy1 = 0x7f050069;
        public static final int grayblack = 0x7f05006b;
        public static final int grayblack1 = 0x7f05006c;
        public static final int picitem = 0x7f0500d0;
        public static final int purple_200 = 0x7f0500da;
        public static final int purple_500 = 0x7f0500db;
        public static final int purple_700 = 0x7f0500dc;
        public static final int tabbackground = 0x7f0500ef;
        public static final int tabbage = 0x7f0500f0;
        public static final int tabline = 0x7f0500f1;
        public static final int teal_200 = 0x7f0500f2;
        public static final int teal_700 = 0x7f0500f3;
        public static final int toptool = 0x7f0500f8;
        public static final int white = 0x7f0500f9;

        private color() {
        }
    }

    public static final class dimen {
        public static final int bottomtool = 0x7f060055;
        public static final int divider = 0x7f060094;
        public static final int doublespinnerheight = 0x7f060096;
        public static final int edgespace = 0x7f060097;
        public static final int imagepaddingleft = 0x7f0600a2;
        public static final int scaleoffsetx = 0x7f0601be;
        public static final int scrollwidth = 0x7f0601bf;
        public static final int spinnerheight = 0x7f0601c2;
        public static final int thumpic = 0x7f0601d3;
        public static final int thumpicsize = 0x7f0601d4;
        public static final int willupload = 0x7f0601e0;
        public static final int willuploadspace = 0x7f0601e1;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int anim_loading = 0x7f070058;
        public static final int arrowbottom = 0x7f070059;
        public static final int arrowbottom2 = 0x7f07005a;
        public static final int arrowr = 0x7f07005b;
        public static final int arrowright = 0x7f07005c;
        public static final int backimg = 0x7f070061;
        public static final int camera = 0x7f07006f;
        public static final int cameraimg = 0x7f070070;
        public static final int cameras = 0x7f070072;
        public static final int circleprogress = 0x7f070075;
        public static final int ckyt = 0x7f070076;
        public static final int closedefault = 0x7f07007b;
        public static final int cloud = 0x7f07007d;
        public static final int cloudcheck = 0x7f07007e;
        public static final int dialog_bg = 0x7f070086;
        public static final int down = 0x7f070089;
        public static final int folder = 0x7f07008b;
        public static final int goback = 0x7f07008c;
        public static final int gou = 0x7f07008d;
        public static final int gouxuan = 0x7f07008e;
        public static final int gouxuan1 = 0x7f07008f;
        public static final int gouxuan_pressed = 0x7f070090;
        public static final int gouxuan_pressed1 = 0x7f070091;
        public static final int griddivder = 0x7f070093;
        public static final int griditembg = 0x7f070094;
        public static final int henggang = 0x7f070095;
        public static final int history = 0x7f070096;
        public static final int historydel = 0x7f070097;
        public static final int home = 0x7f070098;
        public static final int home2 = 0x7f070099;
        public static final int ic_arrow_scrollbar = 0x7f07009b;
        public static final int ic_defaultpic = 0x7f07009d;
        public static final int ic_gray_close = 0x7f07009e;
        public static final int ic_launcher_background = 0x7f0700a0;
        public static final int ic_launcher_foreground = 0x7f0700a1;
        public static final int imgtool = 0x7f0700a7;
        public static final int logot = 0x7f0700a9;
        public static final int more = 0x7f0700c6;
        public static final int nationlogo = 0x7f0700d2;
        public static final int newflag = 0x7f0700d4;
        public static final int photo = 0x7f0700e2;
        public static final int photoimg = 0x7f0700e3;
        public static final int photoimgs = 0x7f0700e4;
        public static final int photolib = 0x7f0700e5;
        public static final int photolib2 = 0x7f0700e6;
        public static final int picture = 0x7f0700e8;
        public static final int plus = 0x7f0700ec;
        public static final int querybg = 0x7f0700ef;
        public static final int remove = 0x7f0700f4;
        public static final int scrollbar = 0x7f0700f6;
        public static final int search = 0x7f0700f7;
        public static final int search_bg = 0x7f0700f8;
        public static final int uploadicon = 0x7f070101;
        public static final int user = 0x7f070102;
        public static final int user2 = 0x7f070103;
        public static final int vertical_scrollbar = 0x7f070104;
        public static final int vertical_scrollbar_bg = 0x7f070105;

        private drawable() {
        }
    }

    public static final class id {
        public static final int addwheelgroup = 0x7f080046;
        public static final int agree = 0x7f080048;
        public static final int agreeline = 0x7f080049;
        public static final int alltitle = 0x7f08004d;
        public static final int back = 0x7f080058;
        public static final int bottomline = 0x7f080063;
        public static final int bottomtool = 0x7f080064;
        public static final int brrtool = 0x7f080066;
        public static final int btntool = 0x7f080067;
        public static final int camera = 0x7f08006e;
        public static final int cancel = 0x7f080070;
        public static final int cancelall = 0x7f080073;
        public static final int checkimg = 0x7f08007b;
        public static final int chooseflag = 0x7f080081;
        public static final int containerly = 0x7f08008f;
        public static final int contentlayout = 0x7f080095;
        public static final int datetitle = 0x7f0800a1;
        public static final int devider = 0x7f0800b1;
        public static final int exit = 0x7f0800cc;
        public static final int filename = 0x7f0800d2;
        public static final int firstwheelview = 0x7f0800d7;
        public static final int flag = 0x7f0800da;
        public static final int framwork_contentPager = 0x7f0800e2;
        public static final int goback = 0x7f0800e6;
        public static final int gridview = 0x7f0800eb;
        public static final int history = 0x7f0800f7;
        public static final int historyedit = 0x7f0800f8;
        public static final int icon = 0x7f0800fd;
        public static final int iconone = 0x7f080100;
        public static final int imageview = 0x7f08010c;
        public static final int item_title = 0x7f080111;
        public static final int line = 0x7f08011e;
        public static final int listview = 0x7f080126;
        public static final int masklayout = 0x7f08012a;
        public static final int masktextview = 0x7f08012b;
        public static final int masktv = 0x7f08012c;
        public static final int mediatoolbar = 0x7f080141;
        public static final int minicamera = 0x7f080146;
        public static final int my = 0x7f080172;
        public static final int myfenlei = 0x7f080173;
        public static final int mywebview = 0x7f080174;
        public static final int name = 0x7f080175;
        public static final int newflag = 0x7f08017d;
        public static final int no = 0x7f08017e;
        public static final int number = 0x7f080186;
        public static final int ok = 0x7f080188;
        public static final int okall = 0x7f080189;
        public static final int photo = 0x7f080198;
        public static final int picbig = 0x7f080199;
        public static final int poplayout = 0x7f08019c;
        public static final int progress = 0x7f0801a0;
        public static final int progresstv = 0x7f0801a3;
        public static final int querybg = 0x7f0801a4;
        public static final int querybtn = 0x7f0801a5;
        public static final int querycontent = 0x7f0801a6;
        public static final int querylayout = 0x7f0801a7;
        public static final int recyclerView = 0x7f0801ac;
        public static final int recycler_view = 0x7f0801ad;
        public static final int roolayout = 0x7f0801b9;
        public static final int rootdir = 0x7f0801bb;
        public static final int rootline = 0x7f0801bc;
        public static final int search = 0x7f0801cb;
        public static final int searchimg = 0x7f0801d6;
        public static final int searchstate = 0x7f0801d7;
        public static final int secondwheelview = 0x7f0801d8;
        public static final int showpic = 0x7f0801e1;
        public static final int subdir = 0x7f0801ff;
        public static final int subteam = 0x7f080202;
        public static final int swipefresh = 0x7f080203;
        public static final int tab_imageview = 0x7f080205;
        public static final int tab_layout = 0x7f080206;
        public static final int tab_textview = 0x7f080207;
        public static final int tablayout = 0x7f080208;
        public static final int tablayoutwithpager = 0x7f080209;
        public static final int team = 0x7f080217;
        public static final int teamparent = 0x7f080218;
        public static final int thirdwheelview = 0x7f08022f;
        public static final int title = 0x7f080231;
        public static final int tocapture = 0x7f08023c;
        public static final int tomediachoose = 0x7f08023e;
        public static final int toptool = 0x7f080241;
        public static final int tuku = 0x7f08024b;
        public static final int tukufenlei = 0x7f08024c;
        public static final int tv_grid_item_bottom = 0x7f08024d;
        public static final int tv_grid_item_title = 0x7f08024e;
        public static final int updatenote = 0x7f080256;
        public static final int uploadcount = 0x7f080257;
        public static final int uploadinghs = 0x7f080258;
        public static final int viewpage = 0x7f08025f;
        public static final int webview = 0x7f080262;
        public static final int yes = 0x7f080268;
        public static final int zhihui = 0x7f08026a;
        public static final int zhihuifenlei = 0x7f08026b;
        public static final int zhwebview = 0x7f08026c;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_aisearch = 0x7f0b001c;
        public static final int activity_gallery = 0x7f0b0021;
        public static final int activity_gallery_master = 0x7f0b0022;
        public static final int activity_main = 0x7f0b0024;
        public static final int activity_multiple_preview = 0x7f0b0026;
        public static final int activity_new = 0x7f0b0027;
        public static final int activity_preview_picture = 0x7f0b0028;
        public static final int activity_search_center = 0x7f0b002a;
        public static final int activity_search_center2 = 0x7f0b002b;
        public static final int activity_smart_list = 0x7f0b002d;
        public static final int activity_upload_manager = 0x7f0b002f;
        public static final int activity_wechat_service = 0x7f0b0030;
        public static final int dialog_download = 0x7f0b0041;
        public static final int fragment_gallery = 0x7f0b0043;
        public static final int fragment_gallery2 = 0x7f0b0044;
        public static final int fragment_gallery3 = 0x7f0b0045;
        public static final int fragment_photolib = 0x7f0b0046;
        public static final int fragment_smart_type = 0x7f0b0047;
        public static final int galleryitem = 0x7f0b0048;
        public static final int galleryitem2 = 0x7f0b0049;
        public static final int inputpic = 0x7f0b004e;
        public static final int item_grid_bottom = 0x7f0b004f;
        public static final int item_grid_management = 0x7f0b0050;
        public static final int item_grid_title = 0x7f0b0051;
        public static final int item_grid_upload = 0x7f0b0052;
        public static final int my_dialog = 0x7f0b0092;
        public static final int photoitem = 0x7f0b00a3;
        public static final int pop_list = 0x7f0b00a4;
        public static final int poplistitem = 0x7f0b00a5;
        public static final int search_lable_tv = 0x7f0b00a7;
        public static final int spinner_item = 0x7f0b00ab;
        public static final int tabcontent = 0x7f0b00ad;
        public static final int tabitem = 0x7f0b00ae;
        public static final int tablayoutnoscroll = 0x7f0b00b0;
        public static final int tablayoutofbottomnoscroll = 0x7f0b00b2;
        public static final int uploadimageview = 0x7f0b00c4;
        public static final int uploadimageviewone = 0x7f0b00c5;
        public static final int viewpage_item = 0x7f0b00c6;
        public static final int wheelviewgroup = 0x7f0b00c7;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int basi = 0x7f0c0000;
        public static final int ic_launcher = 0x7f0c0001;
        public static final int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int backmusic = 0x7f0e0000;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0f001b;
        public static final int first_name = 0x7f0f002a;
        public static final int hello_blank_fragment = 0x7f0f002b;
        public static final int mymoudle_name = 0x7f0f0066;
        public static final int photolib_name = 0x7f0f006c;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 0x7f10000b;
        public static final int AppTheme_NoActionBar = 0x7f10000c;
        public static final int MyDialog = 0x7f1000fd;
        public static final int Theme_BSAI = 0x7f1001ac;
        public static final int dialog_animation = 0x7f1002ec;

        private style() {
        }
    }

    public static final class styleable {
        public static final int TabItemself_image = 0x00000000;
        public static final int TabItemself_imagecheck = 0x00000001;
        public static final int TabItemself_textcolor = 0x00000002;
        public static final int TabItemself_textcolorcheck = 0x00000003;
        public static final int TabItemself_textcontent = 0x00000004;
        public static final int[] TabItemself = {
                0x7f0301b0, 0x7f0301b2, 0x7f03038f, 0x7f030390, 0x7f030391
        };

        private styleable() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f120001;
        public static final int sunfilepaths = 0x7f120007;

        private xml() {
        }
    }
}
