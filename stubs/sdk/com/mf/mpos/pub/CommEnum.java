// Stand-in for the Mofang M60A/M60B reader SDK: the enums its calls take and answer with.
package com.mf.mpos.pub;

public class CommEnum {
    public enum COMMRET {
        NOERROR("成功"), CANCEL("已取消"), TIMEOUT("超时"), OTHERERR("其他错误"), CONNFAIL("连接失败"), CONNDISCONNECT("连接已断开");

        private final String displayName;

        COMMRET(String displayName) {
            this.displayName = displayName;
        }

        public String toDisplayName() {
            return displayName;
        }
    }

    /** The ordinal is stored in the app's settings: keep the order. */
    public enum CONNECTMODE { AUDIO, BLUETOOTH }

    public enum OPENCARDTYPE { COMBINED }

    public enum SWIPECARDTYPE {
        MAGCARD("磁条卡"), ICCARD("IC卡");

        private final String displayName;

        SWIPECARDTYPE(String displayName) {
            this.displayName = displayName;
        }

        public String toDisplayName() {
            return displayName;
        }
    }

    public enum READCARDTRACK { COMBINED_N, COMBINED }

    public enum PANMASK { NOMASK }

    public enum TRANSTYPE { FUNC_SALE }

    public enum ECASHPERMIT { FORBIT }

    public enum EMVEXECTYPE { FULL }

    public enum FORCEONLINE { YES }

    public enum STARTEMVRESULT { SUCC, ONLINE, ACCEPT, REJECT, FAIL }

    public enum MACALG { UCB, EBC }

    public enum KEYINDEX { INDEX0 }

    /** DOUBLEMAG: PIN, MAC and track key, each 16 bytes plus a 4-byte check value; SIGNALE: PIN and MAC key, 8 + 4 bytes each. */
    public enum WORKKEYTYPE { DOUBLEMAG, SIGNALE }

    public enum POSKEYTYPE { OK }

    public enum ICAIDACTION { CLEAR, ADD }

    public enum ICPUBLICKEYACTION { CLEAR, ADD }

    public enum EMVDEALONLINERSP { SUCC, DECLINE }
}
