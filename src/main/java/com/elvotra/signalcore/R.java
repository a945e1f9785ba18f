package com.elvotra.signalcore;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_n_core = 0x7F040008;
        public static int ic_n_entry = 0x7F040009;
        public static int ic_n_exit = 0x7F04000A;
        public static int ic_n_stop = 0x7F04000F;
        public static int ic_n_claude = 0x7F040007;
        public static int ic_n_problem = 0x7F04000D;
        public static int ic_n_approve = 0x7F040006;
        public static int ic_n_info = 0x7F04000B;
        public static int ic_n_setup = 0x7F04000E;
        public static int ic_n_price = 0x7F04000C;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int snd_startup = 0x7F090007;
        public static int snd_entry = 0x7F090002;
        public static int snd_exit = 0x7F090003;
        public static int snd_claude = 0x7F090001;
        public static int snd_stop = 0x7F090008;
        public static int snd_price = 0x7F090004;
        public static int snd_problem = 0x7F090005;
        public static int snd_approve = 0x7F090000;
        public static int snd_setup = 0x7F090006;

        private raw() {
        }
    }

    public static final class style {
        public static int Theme_SignalCore = 0x7F0B0005;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7F0D0000;

        private xml() {
        }
    }
}
