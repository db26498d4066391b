package valteza.eval;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int entry_list_view=0x7f050000;
        public static final int entry_text_view=0x7f050001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int msg_item=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int submit_btn_txt=0x7f040001;
    }
}
