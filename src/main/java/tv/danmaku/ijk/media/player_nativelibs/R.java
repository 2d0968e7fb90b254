package tv.danmaku.ijk.media.player_nativelibs;

public final class R {
    private R() {
    }

    public final static class string {
        private string() {
        }

        public static final int ijkplayer_dummy = 2131296260;
    }
}
