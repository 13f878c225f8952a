package cc.k2.game;

public final class R {
    private R() {
    }
}
